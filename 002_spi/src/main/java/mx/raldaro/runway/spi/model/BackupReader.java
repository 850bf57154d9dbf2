package mx.raldaro.runway.spi.model;

import java.io.IOException;
import java.io.InputStream;

/**
 * Read side of the backup format, confined to one participant's namespace.
 */
public interface BackupReader {

	/**
	 * Lets a participant skip optional entries instead of opening them.
	 */
	boolean has(String key);

	InputStream open(String key) throws IOException;

}
