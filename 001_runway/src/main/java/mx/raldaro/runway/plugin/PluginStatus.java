package mx.raldaro.runway.plugin;

/**
 * A plugin's state as seen by the kernel.
 */
public enum PluginStatus {

	/** Loaded. */
	LOADED,
	/** Not yet loaded. */
	PENDING,
	/** Blocked from loading. */
	BLOCKED,
	/** Disabled. */
	DISABLED,
	/** Its descriptor is malformed. */
	MALFORMED
}
