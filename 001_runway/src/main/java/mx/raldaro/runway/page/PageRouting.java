package mx.raldaro.runway.page;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import mx.raldaro.runway.site.Site;

import org.springframework.stereotype.Component;

/**
 * URL-level routing over a site's published pages.
 */
@Component
public class PageRouting {

    private final PageStore pages;

    /**
     * @param pages the page store
     */
    public PageRouting(final PageStore pages) {
        this.pages = Objects.requireNonNull(pages, "pages");
    }

    /**
     * The page matching {@code path} for the site's default locale.
     *
     * @param site the current tenancy
     * @param path the requested path
     * @return the matching page
     */
    public Optional<Page> find(final Site site, final String path) {
        return find(site, path, site.defaultLocale());
    }

    /**
     * {@link #find(Site, String)} for an explicit locale. Matching is delegated to the page store — see
     * {@link PageStore#findByPath}.
     *
     * @param site   the current tenancy
     * @param path   the requested path
     * @param locale the locale of the request
     * @return the matching page
     */
    public Optional<Page> find(final Site site, final String path, final Locale locale) {
        // The locale is passed through, so matching uses each page's path for that locale.
        return pages.findByPath(site.id(), path, locale);
    }

    /**
     * Slug → URL map of the site's published pages for {@code locale}: each page's URL in that locale when the page
     * has it, otherwise in the page's primary locale.
     *
     * @param site   the current tenancy
     * @param locale the active request locale
     * @return the slug → URL map
     */
    public Map<String, String> urlMap(final Site site, final Locale locale) {
        final var siteDefault = site.defaultLocale();
        // The HashMap has no defined order. If two pages share a slug, the one iterated later
        // overwrites the other.
        final Map<String, String> urls = new HashMap<>();
        for (final var page : pages.findAll(site.id())) {
            if (!page.published()) {
                continue;
            }
            // For example, with site default en, a page declaring only [fr] requested for en is
            // linked at its fr URL.
            final var target = page.hasLocale(locale, siteDefault) ? locale : page.primaryLocale(siteDefault);
            urls.put(page.slug(), LocaleUrls.urlFor(page, target, siteDefault));
        }
        return urls;
    }

    /**
     * The path a request should be redirected to, or empty when none is warranted. A request whose path equals a
     * published page's path for {@code locale} exactly needs no redirect; one that matches it only after
     * {@link #normalize normalization} (case, trailing slashes) is redirected to the exact path.
     *
     * @param site        the current tenancy
     * @param requestPath the requested page path
     * @param locale      the active request locale
     * @return the canonical path to redirect to, or empty when no redirect is warranted
     */
    public Optional<String> canonicalPathFor(final Site site, final String requestPath, final Locale locale) {
        // Blank or null paths never redirect.
        if (requestPath == null || requestPath.isBlank()) {
            return Optional.empty();
        }
        final var wanted = normalize(requestPath);
        if (wanted.isEmpty()) {
            return Optional.empty();
        }
        for (final var page : pages.findAll(site.id())) {
            if (!page.published()) {
                continue;
            }
            final var actual = page.pathFor(locale);
            if (actual == null) {
                continue;
            }
            // Already exactly on a page's path — no redirect, which also prevents redirect loops.
            if (requestPath.equals(actual)) {
                return Optional.empty();
            }
            // For example, "/About/" normalizes to "/about" and redirects to a page whose path is
            // "/about".
            if (wanted.equals(normalize(actual))) {
                return Optional.of(actual);
            }
        }
        return Optional.empty();
    }

    /**
     * Case- and trailing-slash-insensitive path comparison key.
     *
     * @param path the path to key on
     * @return the lowercased path with any trailing slashes dropped ("/" itself is kept)
     */
    private static String normalize(final String path) {
        var p = path.toLowerCase(Locale.ROOT);
        // "/" and "///" both normalize to "/", so the root never becomes empty.
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * Whether {@code requestPath} belongs, for {@code locale}, to an unpublished page marked {@code gone} — a request
     * to answer 410 Gone instead of 404.
     *
     * @param site        the current tenancy
     * @param requestPath the requested page path
     * @param locale      the active request locale
     * @return {@code true} when the path is gone
     */
    public boolean isGone(final Site site, final String requestPath, final Locale locale) {
        if (requestPath == null || requestPath.isBlank()) {
            return false;
        }
        for (final var page : pages.findAll(site.id())) {
            // Only unpublished pages marked gone count, and the match is exact with no
            // normalization.
            if (page.gone() && !page.published() && requestPath.equals(page.pathFor(locale))) {
                return true;
            }
        }
        return false;
    }

}
