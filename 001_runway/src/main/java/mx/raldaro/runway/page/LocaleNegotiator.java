package mx.raldaro.runway.page;

import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.site.Site;

/**
 * Stateless locale negotiation for public requests.
 *
 * <p>Cookie names are namespaced per site ({@link #preferenceCookieName}) so
 * two sites on one host never share locale state.
 */
public final class LocaleNegotiator {

    /** Prefix of the per-site preference cookie; the full name is suffixed with the site id. */
    public static final String PREFERENCE_COOKIE_PREFIX = "runway_lang_";

    private LocaleNegotiator() {}

    /** The site-namespaced preference cookie name. */
    public static String preferenceCookieName(String siteId) {
        // The site id is appended as is, so site blog gets cookie runway_lang_blog.
        return PREFERENCE_COOKIE_PREFIX + siteId;
    }

    /**
     * Negotiate the locale for a site-wide (non-page) request: a supported
     * explicit code, else the cookie preference, else the first supported
     * {@code Accept-Language}, else the site default.
     */
    public static Locale forSite(Site site, String langParam, String cookieLocale,
                                 List<Locale> acceptLanguages) {
        Locale explicit = supported(langParam, site);
        if (explicit != null) return explicit;
        Locale cookie = supported(cookieLocale, site);
        if (cookie != null) return cookie;
        if (acceptLanguages != null) {
            for (Locale accepted : acceptLanguages) {
                // Only the language is matched, so fr-CA selects the site's fr locale. Null
                // entries are skipped.
                Locale match = supported(accepted == null ? null : accepted.getLanguage(), site);
                if (match != null) return match;
            }
        }
        return site.defaultLocale();
    }

    /**
     * Negotiate the locale for a public page.
     *
     * <ol>
     *   <li>Cookie preference if supported on the page.</li>
     *   <li>First supported {@code Accept-Language} the page supports.</li>
     *   <li>The site default only if the page serves it; otherwise the page's
     *       primary locale.</li>
     * </ol>
     */
    public static Locale negotiate(Site site, Routable page, String cookieLocale,
                                   List<Locale> acceptLanguages) {
        Locale siteDefault = site.defaultLocale();

        Locale cookie = supported(cookieLocale, site);
        // A cookie locale the page does not serve is ignored, and negotiation continues with
        // Accept-Language.
        if (cookie != null && page.hasLocale(cookie, siteDefault)) return cookie;

        if (acceptLanguages != null) {
            for (Locale accepted : acceptLanguages) {
                Locale match = supported(accepted == null ? null : accepted.getLanguage(), site);
                if (match != null && page.hasLocale(match, siteDefault)) return match;
            }
        }

        // The site default beats the page's primary locale only when the page serves it.
        if (page.hasLocale(siteDefault, siteDefault)) return siteDefault;
        return page.primaryLocale(siteDefault);
    }

    /**
     * Resolve a language code to one of the site's supported {@link Locale}s,
     * or {@code null} when absent, blank, or not served by the site. The
     * trimmed, lower-cased code is compared with each locale's language.
     */
    public static Locale supported(String code, Site site) {
        if (code == null || code.isBlank()) return null;
        // " FR " becomes fr. When the site lists several locales with one language, the first
        // listed wins.
        String language = code.trim().toLowerCase(Locale.ROOT);
        return site.locales().stream()
                .filter(l -> l.getLanguage().equals(language))
                .findFirst()
                .orElse(null);
    }
}
