/*
 * Assembles two views of one page render: build produces the template model map, and headContext
 * produces the HeadContext for the document head. Both resolve the site default locale first and
 * pass it, with the requested locale, to the page's meta and to ContentUrls for the canonical,
 * alternate and x-default URLs, so the two views agree on those URLs. Every collaborator field may
 * be null. Each use checks for null and either falls back to an empty value (SiteContact.EMPTY,
 * SeoTags.empty(), IconHints.NONE, SiteManifest.EMPTY) or skips the site-params layer, so the
 * builder works with any subset of collaborators wired.
 */
package mx.raldaro.runway.page;

import java.time.Year;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mx.raldaro.runway.icon.SiteIcon;
import mx.raldaro.runway.icon.SiteIconService;
import mx.raldaro.runway.icon.SiteManifest;
import mx.raldaro.runway.icon.SiteManifestService;
import mx.raldaro.runway.seo.SeoConfigService;
import mx.raldaro.runway.site.SiteContact;
import mx.raldaro.runway.site.SiteContactService;
import mx.raldaro.runway.site.SiteParamsService;
import mx.raldaro.runway.spi.model.HeadContext;
import mx.raldaro.runway.spi.model.IconHints;
import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.SeoTags;
import mx.raldaro.runway.spi.model.SiteView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the per-request template model (site, page, locale, SEO, params, year,
 * contact, alternates and locale-switch URLs) and the {@code <head>} context.
 */
@Component
public class RenderModelBuilder {

    /**
     * The convenience constructors leave these collaborators null, so any code that reads them
     * must keep its null check.
     */
    private final SeoConfigService seoConfig;
    private final SiteIconService iconService;
    private final SiteManifestService manifestService;
    private final SiteParamsService siteParams;
    private final SiteContactService contact;

    /** Constructor with no collaborators. */
    public RenderModelBuilder() {
        // Each convenience constructor delegates to the five-argument one, which is the only place
        // the fields are assigned.
        this(null, null, null, null);
    }

    /** Constructor with SEO wiring but no site-params overlay or icons. */
    public RenderModelBuilder(SeoConfigService seoConfig) {
        this(seoConfig, null, null, null);
    }

    /** Constructor with a site-params overlay and no icons. */
    public RenderModelBuilder(SiteParamsService siteParams) {
        this(null, null, null, siteParams);
    }

    /** Constructor without the contact profile. */
    public RenderModelBuilder(SeoConfigService seoConfig, SiteIconService iconService,
                              SiteManifestService manifestService, SiteParamsService siteParams) {
        this(seoConfig, iconService, manifestService, siteParams, null);
    }

    /**
     * With several public constructors, Spring needs this marker to pick the one that receives all
     * five collaborators.
     */
    @Autowired
    public RenderModelBuilder(SeoConfigService seoConfig, SiteIconService iconService,
                              SiteManifestService manifestService, SiteParamsService siteParams,
                              SiteContactService contact) {
        this.seoConfig = seoConfig;
        this.iconService = iconService;
        this.manifestService = manifestService;
        this.siteParams = siteParams;
        this.contact = contact;
    }

    /**
     * Model for template rendering. {@code requestPath} is the current request
     * path (plus its query string, if any) used to build locale-switch URLs;
     * {@code baseUrl} is the origin for the canonical and alternate URLs.
     */
    public Map<String, Object> build(SiteView site, Routable page, Locale locale,
                                     String masterTemplateName, String requestPath, String baseUrl) {
        // Resolved once and reused, so the page metadata and the canonical URL fall back to the
        // same default locale.
        Locale siteDefault = site.defaultLocale();

        Map<String, Object> model = new HashMap<>();
        model.put("site", site);
        model.put("page", page.meta(locale, siteDefault));
        model.put("locale", locale);
        model.put("master", masterTemplateName);
        model.put("pageTitle", page.titleFor(locale));
        model.put("pageDescription", page.descriptionFor(locale));
        model.put("canonical", ContentUrls.canonicalUrl(page, locale, siteDefault, baseUrl));
        model.put("noindex", page.noindex());
        model.put("activeNav", page.activeNav());
        // Read from the system clock on every call, so the value follows the current date on each
        // render rather than being fixed at startup.
        model.put("year", String.valueOf(Year.now().getValue()));
        model.put("params", mergedParams(site, page));
        // With no contact service wired, templates still receive a non-null contact object.
        model.put("contact", contact == null ? SiteContact.EMPTY : contact.get(site.id()));
        model.put("alternates", ContentUrls.alternates(page, site, baseUrl));
        model.put("xDefault", ContentUrls.xDefault(page, site, baseUrl));
        // One option per site locale holds the language code, the language's name written in that
        // language (Spanish shows as "español"), a URL back to the current request with lang set,
        // and a flag for the locale being rendered. The flag uses Locale.equals, so "es" and
        // "es-MX" do not match.
        model.put("siteLocales", site.locales().stream()
                .map(l -> new LocaleOption(
                        l.getLanguage(),
                        l.getDisplayLanguage(l),
                        switchUrl(requestPath, l.getLanguage()),
                        l.equals(locale)))
                .toList());
        return model;
    }

    public HeadContext headContext(SiteView site, Routable page, Locale locale, String baseUrl, boolean preview) {
        return headContext(site, page, locale, baseUrl, preview, "");
    }

    /** @param origin origin handed to the head context ({@code ""} when unset). */
    public HeadContext headContext(SiteView site, Routable page, Locale locale, String baseUrl,
                                   boolean preview, String origin) {
        Locale siteDefault = site.defaultLocale();
        PageMeta meta = page.meta(locale, siteDefault);
        // Preview rendering forces noindex, whatever the page metadata says.
        boolean noindex = preview || meta.noindex();
        SeoTags seo = seoConfig == null ? SeoTags.empty() : seoConfig.get(site.id()).toTags();
        return new HeadContext(
                site,
                meta,
                locale,
                ContentUrls.canonicalUrl(page, locale, siteDefault, baseUrl),
                ContentUrls.xDefault(page, site, baseUrl),
                ContentUrls.alternates(page, site, baseUrl),
                preview, noindex, seo, iconHints(site.id()), origin);
    }

    /** Site params, then per-page params layered on top, as an immutable copy. */
    private Map<String, String> mergedParams(SiteView site, Routable page) {
        // The later putAll wins on duplicate keys: site {a=1, b=2} with page {b=3} yields {a=1,
        // b=3}. Map.copyOf throws NullPointerException if any key or value is null.
        Map<String, String> merged = new LinkedHashMap<>();
        if (siteParams != null) merged.putAll(siteParams.get(site.id()));
        merged.putAll(page.params());
        return Map.copyOf(merged);
    }

    private IconHints iconHints(String siteId) {
        // Without an icon service, the manifest service is never consulted, even when it is wired.
        if (iconService == null) return IconHints.NONE;
        Set<SiteIcon> present = iconService.presentSlots(siteId);
        SiteManifest manifest = manifestService == null ? SiteManifest.EMPTY : manifestService.get(siteId);
        // hasManifest is true when the manifest has any content, or when at least one of the 192,
        // 512 or SVG favicon slots is present.
        boolean hasManifest = manifest.hasAny()
                || present.stream().anyMatch(RenderModelBuilder::isManifestIcon);
        List<String> keys = present.stream().map(SiteIcon::key).toList();
        return new IconHints(keys, hasManifest, manifest.themeColor());
    }

    private static boolean isManifestIcon(SiteIcon icon) {
        return icon == SiteIcon.ICON_192 || icon == SiteIcon.ICON_512 || icon == SiteIcon.SVG_FAVICON;
    }

    /** Current path (+query) with the {@code lang} param appended, for the switcher. */
    private static String switchUrl(String requestPath, String code) {
        // For example, "/about" with "en" gives "/about?lang=en", "/about?x=1" gives
        // "/about?x=1&lang=en", and null or "" gives "/?lang=en". An existing lang parameter is
        // kept, not replaced.
        String base = (requestPath == null || requestPath.isEmpty()) ? "/" : requestPath;
        return base + (base.indexOf('?') >= 0 ? "&" : "?") + "lang=" + code;
    }
}
