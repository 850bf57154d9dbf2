package mx.raldaro.runway.page;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.spi.model.Alternate;
import mx.raldaro.runway.spi.model.SiteView;

/// Per-content naming of its published URL, its served locales, and its hreflang alternates.
/// Every method composes a locale path with the caller's `baseUrl`.
public final class ContentUrls {

    private ContentUrls() {
    }

    /// The canonical URL. An authored [Routable#canonical()] starting with `/` is prefixed with
    /// `baseUrl`, any other authored value is returned as is; without one, the locale's own URL is
    /// composed with `baseUrl`.
    public static String canonicalUrl(Routable content, Locale locale, Locale siteDefault,
                                      String baseUrl) {
        String override = content.canonical();
        // A blank authored canonical counts as none.
        if (override != null && !override.isBlank()) {
            // The leading `/` is appended verbatim, so `baseUrl` should carry no trailing slash.
            return override.startsWith("/") ? baseUrl + override : override;
        }
        return baseUrl + LocaleUrls.urlFor(content, locale, siteDefault);
    }

    /// The locales a Routable is actually served in: its locales narrowed to what the site serves,
    /// or the site default when that leaves nothing or the content declares none.
    public static List<Locale> availableLocales(Routable content, SiteView site) {
        Locale siteDefault = site.defaultLocale();
        if (content.locales().isEmpty()) {
            // Content declaring no locales is served only in the site default.
            return List.of(siteDefault);
        }
        List<Locale> served = new ArrayList<>(content.locales().size());
        for (Locale l : content.locales()) {
            // Keeps the content's declared order; only locales the site also lists survive.
            if (site.locales().contains(l)) {
                served.add(l);
            }
        }
        // Never returns an empty list, which `xDefault` relies on.
        return served.isEmpty() ? List.of(siteDefault) : List.copyOf(served);
    }

    /// The hreflang set — every available locale, each with its absolute URL.
    public static List<Alternate> alternates(Routable content, SiteView site, String baseUrl) {
        Locale siteDefault = site.defaultLocale();
        // Alternates follow the order of `availableLocales`.
        return availableLocales(content, site).stream()
                .map(l -> new Alternate(l, baseUrl
                        + LocaleUrls.urlFor(content, l, siteDefault)))
                .toList();
    }

    /// The `x-default` URL: the content's primary locale when it's available, else the first available.
    public static String xDefault(Routable content, SiteView site, String baseUrl) {
        Locale siteDefault = site.defaultLocale();
        Locale primary = content.primaryLocale(siteDefault);
        List<Locale> available = availableLocales(content, site);
        // The primary locale may not be one the site serves. Since `available` is never empty,
        // `get(0)` always has a fallback.
        if (!available.contains(primary)) {
            primary = available.get(0);
        }
        return baseUrl + LocaleUrls.urlFor(content, primary, siteDefault);
    }
}
