package mx.raldaro.runway.storage;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Single source of truth for the external (deployer-owned) folder layout under
 * {@code runway.storage.*}. All paths are absolute and normalized.
 *
 * <p>Layout:
 * <pre>
 * &lt;external&gt;/                              (default ./external)
 *   sites/                                  per-site source of truth (default &lt;external&gt;/sites)
 *   plugins/                                default &lt;external&gt;/plugins
 *   plugin-settings/                        per-plugin admin settings; &lt;plugin-id&gt;.yml
 *   blocklist.yml                           security blocklist custom entries
 *   seed/                                   operator override for site + template seed copies
 * ./backups/                                default backups folder (working directory)
 * </pre>
 */
public final class StorageLayout {

    private final Path external;
    private final Path sites;
    private final Path backups;
    private final Path plugins;

    private StorageLayout(Path external, Path sites, Path backups, Path plugins) {
        this.external = external;
        this.sites = sites;
        this.backups = backups;
        this.plugins = plugins;
    }

    public static StorageLayout from(StorageProperties props) {
        return from(props, null);
    }

    /**
     * Accepts an optional raw plugins-root override ({@code runway.plugins.root}); see
     * {@link #resolvePluginsRoot}.
     */
    public static StorageLayout from(StorageProperties props, String pluginsRoot) {
        Objects.requireNonNull(props, "props");
        Path external = abs(props.getExternal());
        // A sites override is made absolute on its own, against the working directory, not against
        // external.
        Path sites = props.getSites() != null ? abs(props.getSites()) : external.resolve("sites");
        // By default backups live under the working directory, not under external. For example,
        // working dir /srv/app gives /srv/app/backups.
        Path backups = props.getBackups() != null
                ? abs(props.getBackups()) : abs(Path.of("backups"));
        return new StorageLayout(external, sites, backups, resolvePluginsRoot(pluginsRoot, external));
    }

    /**
     * The plugins root: the trimmed explicit override when non-blank, otherwise the
     * {@code plugins/} folder under the external root. Always absolute.
     */
    public static Path resolvePluginsRoot(String explicit, Path external) {
        // A whitespace-only override counts as unset. Only the override is trimmed.
        return explicit != null && !explicit.isBlank()
                ? abs(Path.of(explicit.trim())) : abs(external).resolve("plugins");
    }

    private static Path abs(Path path) {
        // normalize drops "." and ".." textually. It does not resolve symlinks.
        return path.toAbsolutePath().normalize();
    }

    // ---- paths -------------------------------------------------------------

    public Path external() {
        return external;
    }

    public Path sites() {
        return sites;
    }

    public Path backups() {
        return backups;
    }

    /** A site's source-of-truth folder {@code sites/<siteId>/} (siteId is path-validated). */
    public Path siteDir(String siteId) {
        // Every site-scoped path below is derived from this validated folder. Only plugin ids get
        // their own validation.
        return PathSafety.resolveWithin(sites, siteId);
    }

    public Path plugins() {
        return plugins;
    }

    /** An installed plugin's folder {@code plugins/<id>/} (id is path-validated). */
    public Path pluginDir(String pluginId) {
        return PathSafety.resolveWithin(plugins(), pluginId);
    }

    /**
     * The per-plugin settings folder {@code <external>/plugin-settings/}. Per-plugin
     * records are {@link #pluginSettingsFile}.
     */
    public Path pluginSettings() {
        return external.resolve("plugin-settings");
    }

    /** One plugin's settings record {@code plugin-settings/<plugin-id>.yml} (id is path-validated). */
    public Path pluginSettingsFile(String pluginId) {
        // ".yml" is appended before validation, so the checked leaf is the full file name, for
        // example "seo" becomes "seo.yml".
        return PathSafety.resolveWithin(pluginSettings(), pluginId + ".yml");
    }

    /** The security blocklist's custom entries {@code <external>/blocklist.yml}. */
    public Path blocklistFile() {
        return external.resolve("blocklist.yml");
    }

    /** The site-scoped config folder {@code sites/<siteId>/plugins/} (a plugin settings scope). */
    public Path sitePluginConfigDir(String siteId) {
        return siteDir(siteId).resolve("plugins");
    }

    /** One plugin's config in a site scope {@code sites/<siteId>/plugins/<plugin-id>.yml}. */
    public Path sitePluginConfigFile(String siteId, String pluginId) {
        return PathSafety.resolveWithin(sitePluginConfigDir(siteId), pluginId + ".yml");
    }

    /** A site's widget-instance registry {@code sites/<siteId>/widget-instances.yml}. */
    public Path widgetInstancesFile(String siteId) {
        return siteDir(siteId).resolve("widget-instances.yml");
    }

    /** The seed-templates folder {@code <external>/seed/site-templates/}. */
    public Path seedTemplatesDir() {
        return external.resolve("seed").resolve("site-templates");
    }

    /** One seed template folder {@code seed/site-templates/<template-id>/} (id is path-validated). */
    public Path seedTemplateDir(String templateId) {
        return PathSafety.resolveWithin(seedTemplatesDir(), templateId);
    }

    // ---- seed ---------------------------------------------------------------

    /** The operator override for the "create the site" seed, {@code <external>/seed/site/}. */
    public Path seedSiteDir() {
        return external.resolve("seed").resolve("site");
    }

}
