package mx.raldaro.runway.spi.service;

import java.util.Optional;

import mx.raldaro.runway.spi.model.SettingsView;

/** Service interface by which a plugin may read per-site operator settings and secrets. */
public interface PluginSettings {

	/**
	 * The settings a site's operator saved for this plugin.
	 *
	 * @param siteId site id
	 * @return the site's settings
	 */
	SettingsView site(String siteId);

	/** The secret stored for the named setting of a site, or empty when none is stored. */
	Optional<String> secret(String siteId, String name);

	/** An install-wide secret of the plugin; empty unless provided. */
	default Optional<String> appSecret(String key) {
		// Until an implementation overrides this, every key reads as absent, so callers must
		// handle empty.
		return Optional.empty();
	}

	/** The plugin's saved install-wide settings; empty unless provided. */
	default Optional<String> savedApp(String key) {
		// Until an implementation overrides this, every key reads as absent, so callers must
		// handle empty.
		return Optional.empty();
	}

}
