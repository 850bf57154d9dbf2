package mx.raldaro.runway.page;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.storage.PathSafety;

import org.springframework.stereotype.Component;

/**
 * Validates a page before it is saved: a safe slug outside the preview namespace, a safe path, a valid master name,
 * and — for published pages — a path that no other published page of the site claims in the same locale.
 *
 * <p>Every problem is a {@link PageAuthoringException} carrying a stable reason code.</p>
 */
@Component
public class PageAuthoringValidator {

    /** The preview scratch-slug namespace; saving a page under this prefix is rejected. */
    public static final String SCRATCH_SLUG_PREFIX = "rw-preview-";

    private final SiteStore sites;

    private final PageStore pages;

    /**
     * @param sites the tenancy store (the site's locales are read from here)
     * @param pages the page store (sibling slugs and paths are read from here)
     */
    public PageAuthoringValidator(final SiteStore sites, final PageStore pages) {
        this.sites = sites;
        this.pages = pages;
    }

    /**
     * Check a page about to be persisted.
     *
     * @param siteId the tenancy id
     * @param page   the page to check
     * @throws PageAuthoringException on an unsafe slug, master, or path, or a published path collision
     */
    public void validate(final String siteId, final Page page) {
        final var slug = page.slug();
        // The null check comes first so a null slug gets a reason code instead of failing inside
        // isSafeId.
        if (slug == null || !PathSafety.isSafeId(slug)) {
            throw new PageAuthoringException("unsafe-slug", "unsafe page id: " + slug);
        }
        // The preview prefix is reserved so a real page can never collide with a preview scratch page.
        if (slug.startsWith(SCRATCH_SLUG_PREFIX)) {
            throw new PageAuthoringException("reserved-slug",
                    "the id prefix '" + SCRATCH_SLUG_PREFIX + "' is reserved for previews");
        }
        // A null path is allowed; a published page without one claims no URL unless it has a
        // localized override.
        if (page.path() != null && !PathSafety.isSafePagePath(page.path())) {
            throw new PageAuthoringException("unsafe-path", "unsafe page path: " + page.path());
        }
        // The template is used to build a file name, so it must be a bare master-name token.
        if (!MasterTemplates.isMasterName(page.template())) {
            throw new PageAuthoringException("unsafe-master", "unsafe master name: " + page.template());
        }
        // Drafts return before any SiteStore or PageStore lookup, so validating a draft never
        // needs the site to exist.
        if (!page.published()) {
            return; // a draft never routes, so it cannot claim a url
        }
        requireNoRouteCollision(siteId, slug, page);
    }

    /** Reject the page when a published sibling already claims one of its urls in one of the site's locales. */
    private void requireNoRouteCollision(final String siteId, final String slug, final Page page) {
        final Site site = sites.find(siteId).orElseThrow(
                () -> new PageAuthoringException("no-tenancy", "no such tenancy: " + siteId));
        // The default locale is checked first, and the set drops it if site.locales() repeats it.
        final Set<Locale> lookupLocales = new LinkedHashSet<>();
        lookupLocales.add(site.defaultLocale());
        lookupLocales.addAll(site.locales());
        // Excluding the page's own slug keeps a re-save from colliding with its own stored copy.
        final List<Page> siblings = pages.findAll(siteId).stream()
                .filter(Page::published)
                .filter(other -> !slug.equals(other.slug()))
                .toList();
        for (final var locale : lookupLocales) {
            final var path = page.pathFor(locale);
            if (path == null) {
                continue;
            }
            for (final var sibling : siblings) {
                // Paths are compared exactly and case-sensitively; the first clash throws.
                if (path.equals(sibling.pathFor(locale))) {
                    throw new PageAuthoringException("path-collision", "path '" + path
                            + "' (locale " + locale.getLanguage() + ") already used by page '"
                            + sibling.slug() + "'");
                }
            }
        }
    }
}
