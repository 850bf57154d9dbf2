package mx.raldaro.runway.spi.model;

import java.nio.file.Path;
import java.util.Objects;

/**
 * A loaded plugin's metadata: its id, version and install directory.
 */
public record PluginInfo(String id, String version, Path installDir) {

	/**
	 * All three are required; installDir is not checked on disk here.
	 */
	public PluginInfo {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(version, "version");
		Objects.requireNonNull(installDir, "installDir");
	}

}
