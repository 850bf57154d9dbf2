package mx.raldaro.runway.spi.model;

import java.util.Objects;

/** Fact that plugin operator settings changed. */
public record SettingsChange(String siteId, String pluginId, boolean local) {

	/**
	 * Only nullness is checked, so empty ids are accepted.
	 */
	public SettingsChange {
		Objects.requireNonNull(siteId, "siteId");
		Objects.requireNonNull(pluginId, "pluginId");
	}

}
