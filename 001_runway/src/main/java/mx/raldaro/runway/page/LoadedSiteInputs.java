/*
 * Builds string tokens for each input that site rendering depends on, so that a caller comparing
 * tokens can tell when a rendered result is out of date. Loaded values are digested through
 * CanonicalFingerprint and memoized by object identity in a weak-keyed Caffeine cache, so repeat
 * calls on the same loaded instance skip recomputation. Any collaborator may be null: each method
 * checks its own service and returns a fixed token ("-", "" or null) instead.
 * replacedDeclaredInputs names the files these tokens cover, and it follows the same null checks
 * as the digest methods so the two stay in step.
 */
package mx.raldaro.runway.page;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mx.raldaro.runway.content.ContentCatalog;
import mx.raldaro.runway.i18n.SiteAwareMessageSource;
import mx.raldaro.runway.icon.SiteIconService;
import mx.raldaro.runway.icon.SiteManifestService;
import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.RunningPlugins;
import mx.raldaro.runway.plugin.SitePluginConfigService;
import mx.raldaro.runway.seo.SeoConfigService;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteContactService;
import mx.raldaro.runway.site.SiteParamsService;
import mx.raldaro.runway.site.SiteViews;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.widget.WidgetInstanceConfigService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.source.ConfigurationProperty;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.boot.context.properties.source.IterableConfigurationPropertySource;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Derives digests of the loaded inputs a site's rendering depends on:
 * site record, params, contact, widget instances, URL-map inputs, message
 * bundles, head state (SEO, icons, manifest), plugin site settings and
 * application-level plugin settings. Every collaborator is optional; an
 * absent one contributes a constant token.
 */
@Component
public class LoadedSiteInputs {

    private final SiteAwareMessageSource messages;
    private final SeoConfigService seoConfig;
    private final SiteIconService iconService;
    private final SiteManifestService manifestService;
    private final SitePluginConfigService pluginConfig;
    private final RunningPlugins runningPlugins;
    private final Environment environment;
    private final SiteParamsService siteParams;
    private final WidgetInstanceConfigService widgetConfig;
    private final PageStore pageStore;
    private final ContentCatalog contentCatalog;
    private final SiteContactService contact;

    /** Digest memo keyed by the loaded value's identity. */
    private final Cache<Object, String> digests = Caffeine.newBuilder().weakKeys().maximumSize(16384).build();
    /** Per-{@link Page} digest of the facet {@link #urlMapInputs} reads. */
    private final Cache<Page, String> urlFacets = Caffeine.newBuilder().weakKeys().maximumSize(16384).build();
    /** Computed once on first use. */
    private volatile String appSettings;
    /**
     * Shorter constructors pass null for the services they lack, which every digest method treats
     * as an absent input.
     */
    public LoadedSiteInputs(SiteAwareMessageSource messages,
                            SeoConfigService seoConfig,
                            SiteIconService iconService,
                            SiteManifestService manifestService,
                            SitePluginConfigService pluginConfig,
                            RunningPlugins runningPlugins,
                            Environment environment) {
        this(messages, seoConfig, iconService, manifestService, pluginConfig,
                runningPlugins, environment, null, null, null, null);
    }

    public LoadedSiteInputs(SiteAwareMessageSource messages,
                            SeoConfigService seoConfig,
                            SiteIconService iconService,
                            SiteManifestService manifestService,
                            SitePluginConfigService pluginConfig,
                            RunningPlugins runningPlugins,
                            Environment environment,
                            SiteParamsService siteParams,
                            WidgetInstanceConfigService widgetConfig,
                            PageStore pageStore,
                            ContentCatalog contentCatalog) {
        this(messages, seoConfig, iconService, manifestService, pluginConfig,
                runningPlugins, environment, siteParams, widgetConfig, pageStore, contentCatalog, null);
    }

    public LoadedSiteInputs(SiteAwareMessageSource messages,
                            SeoConfigService seoConfig,
                            SiteIconService iconService,
                            SiteManifestService manifestService,
                            SitePluginConfigService pluginConfig,
                            RunningPlugins runningPlugins,
                            Environment environment,
                            SiteParamsService siteParams,
                            WidgetInstanceConfigService widgetConfig,
                            PageStore pageStore,
                            ContentCatalog contentCatalog,
                            SiteContactService contact) {
        this.contact = contact;
        this.messages = messages;
        this.seoConfig = seoConfig;
        this.iconService = iconService;
        this.manifestService = manifestService;
        this.pluginConfig = pluginConfig;
        this.runningPlugins = runningPlugins;
        this.environment = environment;
        this.siteParams = siteParams;
        this.widgetConfig = widgetConfig;
        this.pageStore = pageStore;
        this.contentCatalog = contentCatalog;
    }

    /**
     * Spring uses this constructor; getIfAvailable yields null when no bean of that type exists,
     * so optional modules can be left out without failing startup.
     */
    @Autowired
    public LoadedSiteInputs(ObjectProvider<SiteAwareMessageSource> messages,
                            ObjectProvider<SeoConfigService> seoConfig,
                            ObjectProvider<SiteIconService> iconService,
                            ObjectProvider<SiteManifestService> manifestService,
                            ObjectProvider<SitePluginConfigService> pluginConfig,
                            ObjectProvider<RunningPlugins> runningPlugins,
                            Environment environment,
                            ObjectProvider<SiteParamsService> siteParams,
                            ObjectProvider<WidgetInstanceConfigService> widgetConfig,
                            ObjectProvider<PageStore> pageStore,
                            ObjectProvider<ContentCatalog> contentCatalog,
                            ObjectProvider<SiteContactService> contact) {
        this(messages.getIfAvailable(), seoConfig.getIfAvailable(), iconService.getIfAvailable(),
                manifestService.getIfAvailable(), pluginConfig.getIfAvailable(),
                runningPlugins.getIfAvailable(), environment, siteParams.getIfAvailable(),
                widgetConfig.getIfAvailable(), pageStore.getIfAvailable(),
                contentCatalog.getIfAvailable(), contact.getIfAvailable());
    }

    /** Digest of the site's loaded params, or {@code -} without a params service. */
    String siteParams(String siteId) {
        // The params service is asked on every call; only the digesting is memoized, keyed by the
        // returned instance.
        return siteParams == null ? "-" : memoDigest(siteParams.get(siteId));
    }

    /** Digest of the site's loaded contact data, or {@code -} without a contact service. */
    String siteContact(String siteId) {
        return contact == null ? "-" : memoDigest(contact.get(siteId));
    }

    /** Digest of every widget-instance config of the site, or {@code -} without a widget service. */
    String widgetInstances(String siteId) {
        return widgetConfig == null ? "-" : memoDigest(widgetConfig.siteConfigs(siteId));
    }

    /**
     * Digest of the URL-map build inputs: an aggregate of cached per-{@link Page}
     * facet digests, then the content catalog's URL-map inputs per source.
     */
    String urlMapInputs(Site site) {
        // With neither source present the token is a constant empty string rather than a hash.
        if (pageStore == null && contentCatalog == null) return "";
        StringBuilder state = new StringBuilder();
        if (pageStore != null) {
            for (Page page : pageStore.findAll(site.id())) {
                // Each Page's facet is cached against that Page instance, so only pages loaded
                // anew are re-digested; the aggregate follows the order findAll returns.
                state.append(urlFacets.get(page, LoadedSiteInputs::urlFacet)).append(';');
            }
        }
        // The bar always marks where the page facets end and the catalog entries begin, even when
        // one side is missing.
        state.append('|');
        if (contentCatalog != null) {
            for (var source : contentCatalog.urlMapInputs(SiteViews.toView(site)).entrySet()) {
                // Prefixing the key with its length keeps entries apart even when keys contain ':'
                // or '='; a source "blog" becomes "4:blog=<digest>;".
                state.append(source.getKey().length()).append(':').append(source.getKey())
                        .append('=').append(memoDigest(source.getValue())).append(';');
            }
        }
        return CanonicalFingerprint.sha256Hex(state.toString());
    }

    /** The per-{@link Page} facet {@link #urlMapInputs} aggregates. */
    private static String urlFacet(Page page) {
        // Only the fields that affect URL mapping are digested, with a null path normalized to ""
        // so the list can be built.
        return CanonicalFingerprint.digest(List.of(page.slug(), page.published(),
                page.path() == null ? "" : page.path(), page.localizedPaths(), page.locales()));
    }

    /** Digest of the loaded site record itself. */
    String siteRecord(Site site) {
        return memoDigest(site);
    }

    SiteAwareMessageSource.BundleState bundles(String siteId) {
        return messages == null ? null : messages.bundleState(siteId);
    }

    String headState(String siteId) {
        // Null, not a string, signals that no head state is tracked at all.
        if (seoConfig == null && iconService == null) return null;
        StringBuilder state = new StringBuilder();
        state.append("seo=").append(seoConfig == null ? "-" : memoDigest(seoConfig.get(siteId)));
        if (iconService != null) {
            state.append(";icons=").append(memoDigest(iconService.presentSlots(siteId)));
            // The manifest is only digested inside the icons branch, so a manifest service without
            // an icon service adds nothing; replacedDeclaredInputs mirrors this.
            state.append(";manifest=").append(manifestService == null ? "-" : memoDigest(manifestService.get(siteId)));
        }
        return state.toString();
    }

    String pluginSiteSettings(String siteId) {
        // Returns "" without a config service, even when plugins are running.
        if (pluginConfig == null) return "";
        StringBuilder state = new StringBuilder();
        // Only plugins that declare site settings contribute, in sorted id order, so the token
        // does not depend on installation order.
        for (String pluginId : siteSettingsPluginIds()) {
            Map<String, Object> loaded = pluginConfig.config(siteId, pluginId);
            state.append(pluginId.length()).append(':').append(pluginId).append('=')
                    .append(memoDigest(loaded)).append(';');
        }
        return state.toString();
    }

    String pluginAppSettings() {
        // Reading the volatile field once into a local avoids a second read seeing a different
        // value; two threads racing on first use may both compute, and the last write wins.
        String token = appSettings;
        if (token == null) {
            // The token is fixed after the first call, so later changes to the environment or to
            // the running plugins are not reflected.
            token = environment == null ? "" : appSettingsDigest(environment, runningPluginIds());
            appSettings = token;
        }
        return token;
    }

    /** The declared input files whose content this class digests directly. */
    Set<String> replacedDeclaredInputs() {
        // site.yml is always included because siteRecord digests the site without needing any
        // service.
        Set<String> replaced = new HashSet<>();
        replaced.add("site.yml");
        if (seoConfig != null) replaced.add("seo.yml");
        if (contact != null) replaced.add("contact.yml");
        if (iconService != null) {
            // Icons and manifest are listed under the same condition as in headState so that
            // exactly the digested files are reported.
            replaced.add("icons");
            if (manifestService != null) replaced.add("manifest.yml");
        }
        if (pluginConfig != null) {
            // Each plugin with site settings maps to its own file, e.g. plugin "seo" gives
            // "plugins/seo.yml".
            for (String pluginId : siteSettingsPluginIds()) {
                replaced.add("plugins/" + pluginId + ".yml");
            }
        }
        return replaced;
    }

    private List<String> runningPluginIds() {
        return pluginIds(false);
    }

    /** Only plugins that declare site settings. */
    private List<String> siteSettingsPluginIds() {
        return pluginIds(true);
    }

    private List<String> pluginIds(boolean sitePersistedSettingsOnly) {
        // No plugin registry means no plugin ids, which empties both plugin-setting tokens.
        if (runningPlugins == null) return List.of();
        List<String> ids = new ArrayList<>();
        for (LoadedPlugin plugin : runningPlugins.installed()) {
            // Plugins without declared site settings are skipped only for the site-settings list;
            // the app-settings list keeps every installed plugin.
            if (sitePersistedSettingsOnly && plugin.descriptor().siteSettings().isEmpty()) continue;
            ids.add(plugin.id());
        }
        // A null comparator sorts ids by natural String order.
        ids.sort(null);
        return ids;
    }

    private String memoDigest(Object value) {
        // Null values get "-" here because a cache lookup with a null key is not allowed.
        if (value == null) return "-";
        return digests.get(value, CanonicalFingerprint::digest);
    }

    /**
     * Canonical digest of application-level plugin settings: only the
     * properties under {@code runway.plugin.<id>} of the given plugins are
     * considered, sorted by name.
     */
    static String appSettingsDigest(Environment environment, List<String> pluginIds) {
        StringBuilder all = new StringBuilder();
        // The sources come in the environment's precedence order, which the first-wins rule below
        // depends on.
        Iterable<ConfigurationPropertySource> sources = ConfigurationPropertySources.get(environment);
        for (String pluginId : pluginIds) {
            // The id is written length-prefixed even when it cannot be checked, so each plugin
            // always leaves a separate entry.
            all.append(pluginId.length()).append(':').append(pluginId);
            String prefix = APP_SETTINGS_PREFIX + pluginId;
            // An id that does not form a valid property name would make
            // ConfigurationPropertyName.of throw, so it is recorded with a "!" marker instead.
            if (!ConfigurationPropertyName.isValid(prefix)) {
                all.append("!;");
                continue;
            }
            ConfigurationPropertyName root = ConfigurationPropertyName.of(prefix);
            // The TreeMap sorts property names, so the fingerprint is the same whatever order the
            // sources list them in.
            TreeMap<String, String> values = new TreeMap<>();
            for (ConfigurationPropertySource source : sources) {
                // Sources that cannot enumerate their names are skipped, so their values never
                // reach the digest.
                if (source instanceof IterableConfigurationPropertySource iterable) {
                    iterable.filter(root::isAncestorOf).forEach(name -> {
                        // The first source in precedence order wins.
                        if (!values.containsKey(name.toString())) {
                            // A property that resolves to null is still stored, with a null value,
                            // which keeps later sources from filling that name.
                            ConfigurationProperty property = source.getConfigurationProperty(name);
                            values.put(name.toString(),
                                    property == null ? null : String.valueOf(property.getValue()));
                        }
                    });
                }
            }
            all.append(CanonicalFingerprint.of(values)).append(';');
        }
        // Each plugin adds "<len>:<id><fingerprint>;" in the given id order, and the whole string
        // is then hashed once.
        return CanonicalFingerprint.sha256Hex(all.toString());
    }

    private static final String APP_SETTINGS_PREFIX = "runway.plugin.";
}
