package mx.raldaro.runway.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.page.ContentUrls;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.spi.model.SiteView;

import org.springframework.stereotype.Component;

/**
 * Path ownership across a site's pages and contributed content items.
 *
 * <p>Answers which page owns a URL, which content items claim it, and lists every URL that
 * is contested: a published page shadowing content items, or several content items
 * claiming the same URL.
 */
@Component
public class PathOwnership {

    /** Why a URL is contested. */
    public enum Kind {
        /** A first-party page owns the URL and shadows a content item routed there. */
        PAGE_SHADOWS_CONTENT,
        /** Two or more content items contend for the URL, with no page in between. */
        CONTENT_CLASH
    }

    /**
     * One contested site URL and everything that wants it.
     *
     * @param path      the contested URL path
     * @param localeTag the language tag the conflict holds for
     * @param pageSlug  the owning pages' slugs when a page shadows content, else {@code null}
     * @param claims    every claimant's composite id ({@code <source>:<id>}), sorted
     * @param kind      how the conflict arises
     */
    public record Conflict(String path, String localeTag, String pageSlug, List<String> claims, Kind kind) {}

    private final PageStore pages;
    private final ContentCatalog catalog;

    public PathOwnership(PageStore pages, ContentCatalog catalog) {
        this.pages = pages;
        this.catalog = catalog;
    }

    /**
     * The composite ids of the content items claiming {@code path} for {@code locale}.
     */
    public List<String> contentClaims(SiteView site, String path, Locale locale) {
        // Sized for the usual single claimant.
        List<String> claims = new ArrayList<>(1);
        for (RoutableContent item : catalog.enumerateContributed(site)) {
            // Both a locale check and an exact path match are needed; an item can be routed to the
            // path in another locale.
            if (item.hasLocale(locale, site.defaultLocale())
                    && path.equals(item.pathFor(locale))) {
                claims.add(item.compositeId());
            }
        }
        return claims;
    }

    /**
     * Every content item's claims onto the site's URL space, as composite ids grouped by
     * {@code language|path}.
     */
    public Map<String, List<String>> claimsByPath(SiteView site) {
        Map<String, List<String>> claims = new HashMap<>();
        for (RoutableContent item : catalog.enumerateContributed(site)) {
            for (Locale locale : ContentUrls.availableLocales(item, site)) {
                // Grouped by language only, so fr-CA and fr land in the same "fr|/path" key,
                // whereas conflicts groups by full language tag.
                claims.computeIfAbsent(locale.getLanguage() + '|' + item.pathFor(locale),
                        k -> new ArrayList<>(1)).add(item.compositeId());
            }
        }
        return claims;
    }

    /**
     * The slug of the page that owns {@code path} for {@code locale}, if any.
     */
    public Optional<String> owningPage(SiteView site, String path, Locale locale) {
        // Publication is not checked here.
        return pages.findByPath(site.id(), path, locale).map(Page::slug);
    }

    /**
     * Detects every contested URL on the site: overlap among content items, and content items a
     * published page shadows. Ordered by path, then locale.
     *
     * <p>Scans every page of the site.
     */
    public List<Conflict> conflicts(SiteView site) {
        // Contributed items, by locale|path.
        Map<String, List<RoutableContent>> claims = new HashMap<>();
        // Keys are "languageTag|path", for example "en-US|/about".
        for (RoutableContent item : catalog.enumerateContributed(site)) {
            for (Locale locale : ContentUrls.availableLocales(item, site)) {
                claims.computeIfAbsent(locale.toLanguageTag() + '|' + item.pathFor(locale),
                        k -> new ArrayList<>(1)).add(item);
            }
        }

        // Published pages, by locale|path — a page always wins.
        Map<String, List<String>> pagePaths = new HashMap<>();
        // Unpublished pages own nothing and shadow nothing.
        for (Page page : pages.findAll(site.id())) {
            if (!page.published()) {
                continue;
            }
            for (Locale locale : ContentUrls.availableLocales(page, site)) {
                pagePaths.computeIfAbsent(locale.toLanguageTag() + '|' + page.pathFor(locale),
                        k -> new ArrayList<>(1)).add(page.slug());
            }
        }

        List<Conflict> conflicts = new ArrayList<>();
        claims.forEach((key, items) -> {
            // Language tags hold no '|', so splitting at the first one keeps any '|' inside the
            // path.
            int sep = key.indexOf('|');
            String localeTag = key.substring(0, sep);
            String path = key.substring(sep + 1);
            List<String> composites = items.stream().map(RoutableContent::compositeId).sorted().toList();
            // Checked before the clash case: a page over two items gives one PAGE_SHADOWS_CONTENT
            // entry, not a CONTENT_CLASH. Pages colliding only with each other are never reported.
            List<String> owners = pagePaths.get(key);
            if (owners != null && !owners.isEmpty()) {
                conflicts.add(new Conflict(path, localeTag, String.join(", ", owners),
                        composites, Kind.PAGE_SHADOWS_CONTENT));
            } else if (items.size() > 1) {
                conflicts.add(new Conflict(path, localeTag, null, composites, Kind.CONTENT_CLASH));
            }
        });

        // HashMap order is unspecified; this sort gives the documented path-then-locale order.
        conflicts.sort((a, b) -> {
            int byPath = a.path().compareTo(b.path());
            return byPath != 0 ? byPath : a.localeTag().compareTo(b.localeTag());
        });
        return conflicts;
    }
}
