package mx.raldaro.runway.spi.service;

import mx.raldaro.runway.spi.model.PluginInfo;

/** Optional plugin-owned lifecycle hook. */
public interface PluginLifecycle {

	/** Called when the plugin has started. */
	default void started(PluginInfo self) {
	}

	/** Called before the plugin stops. */
	default void stopping() {
	}

}
