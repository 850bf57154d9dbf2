package mx.raldaro.runway.plugin;

/**
 * Signals that a plugin's settings for a site changed. Carries the affected site
 * and plugin id.
 */
public record SitePluginConfigChangedEvent(String siteId, String pluginId) {
}
