package mx.raldaro.runway.spi.service;

import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.SettingsChange;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;

/** Listener for site facts. */
public interface SiteEventListener {

	/** The listener's phase; {@link Phase#CONSUMER} by default. */
	default Phase phase() { return Phase.CONSUMER; }

	/** Fired after a site's existence changes. */
	default void onSiteLifecycle(SiteLifecycleEvent event) {
	}

	/** Fired when a plugin's settings change. */
	default void onSettingsChanged(SettingsChange change) {
	}

	/** Fired for a catalog change. */
	default void onCatalogChanged(CatalogChange change) {
	}

	/** Whether the listener is a source or a consumer. */
	enum Phase { SOURCE, CONSUMER }

}
