package mx.raldaro.runway.page;

import java.util.Locale;
import java.util.Optional;

import mx.raldaro.runway.site.Site;

/**
 * Locale URL helpers. The default locale keeps the bare path
 * ({@code /<path>}); every other locale is prefixed ({@code /<lang>/<path>}).
 */
public final class LocaleUrls {

    private LocaleUrls() {}

    /**
     * The locale URL prefix of a request path and the in-site remainder it
     * addresses: {@code /fr/about} parses to locale {@code fr}, path
     * {@code /about}. {@code locale} is null — and {@code restPath} the input —
     * when the path carries no supported-locale prefix.
     */
    public record Prefix(Locale locale, String restPath, boolean present) {}

    /**
     * Parse the leading locale segment of {@code path} against the site's
     * supported locales. A first segment that is not a locale this site
     * serves is not a locale prefix.
     */
    public static Prefix parse(String path, Site site) {
        // Null or empty is treated as "/", which is too short to carry a prefix and comes back as
        // is.
        String p = (path == null || path.isEmpty()) ? "/" : path;
        // A path not starting with '/' is never parsed for a prefix.
        if (p.length() < 2 || p.charAt(0) != '/') return new Prefix(null, p, false);
        int slash = p.indexOf('/', 1);
        // /fr gives code fr with no remainder, so the rest becomes "/". /fr/about gives rest
        // /about.
        String code = (slash < 0) ? p.substring(1) : p.substring(1, slash);
        if (!code.isEmpty()) {
            Optional<Locale> locale = site.locales().stream()
                    .filter(l -> l.getLanguage().equalsIgnoreCase(code))
                    .findFirst();
            if (locale.isPresent()) {
                String rest = (slash < 0) ? "" : p.substring(slash);
                return new Prefix(locale.get(), rest.isEmpty() ? "/" : rest, true);
            }
        }
        return new Prefix(null, p, false);
    }

    /**
     * The URL where {@code pagePath} is served in {@code locale}: the bare
     * path for the site default, {@code /<lang><path>} otherwise.
     */
    public static String urlFor(String pagePath, Locale locale, Locale siteDefault) {
        // /about in de becomes /de/about. pagePath is appended directly, so it must start with
        // '/'.
        return locale.equals(siteDefault) ? pagePath : "/" + locale.getLanguage() + pagePath;
    }

    /** The URL for a page in {@code locale}, from the page's per-locale paths. */
    public static String urlFor(Routable routable, Locale locale, Locale siteDefault) {
        return urlFor(routable.pathFor(locale), locale, siteDefault);
    }
}
