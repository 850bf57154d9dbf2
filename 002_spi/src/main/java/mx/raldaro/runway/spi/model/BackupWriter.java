package mx.raldaro.runway.spi.model;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Write side of the backup format, confined to one participant's namespace.
 */
public interface BackupWriter {

	/**
	 * Each call opens a stream for one entry; the key is relative to this participant's namespace.
	 */
	OutputStream put(String key) throws IOException;

}
