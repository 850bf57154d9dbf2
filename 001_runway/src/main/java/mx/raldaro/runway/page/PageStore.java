package mx.raldaro.runway.page;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.storage.FileStamp;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StoreCache;
import mx.raldaro.runway.storage.YamlStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Per-site page catalogue, one metadata entry per {@code templates/<slug>.meta.yml} in the site directory. Loads
 * through {@link YamlStore} and keeps a stat-validated cache so a hand-edit on disk is picked up without a restart.
 */
@Component
public class PageStore {

    /**
     * Logs unsafe page paths only; missing files are skipped without a log line.
     */
    private static final Logger log = LoggerFactory.getLogger(PageStore.class);

    private static final String TEMPLATES_DIR = "templates";
    private static final String META_SUFFIX = ".meta.yml";

    private final StorageLayout layout;
    private final YamlStore store;

    // Cache of decoded-and-validated pages keyed by PathSafety#compoundKey(siteId, slug), each entry stamped with the
    // file state it was read at; a disk hand-edit is picked up on the next find().
    private record Stamped(Page page, FileStamp stamp) {}
    /**
     * One cache serves every site, because the key carries the site id as well as the slug.
     */
    private final StoreCache<String, Stamped> cache = new StoreCache<>(4096L);

    public PageStore(StorageLayout layout, YamlStore store) {
        this.layout = Objects.requireNonNull(layout, "layout");
        this.store = Objects.requireNonNull(store, "store");
    }

    /**
     * Resolves the page with the given {@code slug} in the given site, or empty when no such page exists.
     * Bad-path entries are skipped, not fatal.
     *
     * @param siteId site identifier; must be a safe {@link PathSafety#isSafeId id}, else empty
     */
    // A present entry is stat-validated, so a disk hand-edit/delete drops and re-loads rather than serving a stale value.
    public Optional<Page> find(String siteId, String slug) {
        // Unsafe ids are answered Optional.empty(), the same "no such page" as a missing slug.
        if (!PathSafety.isSafeId(siteId) || !PathSafety.isSafeId(slug)) {
            return Optional.empty();
        }
        String key = PathSafety.compoundKey(siteId, slug);
        // The stale entry is dropped before get(), so get() re-runs load() instead of handing back
        // the entry it already holds.
        Stamped hit = cache.peek(key);
        if (hit != null && !hit.stamp().isCurrent()) {
            cache.invalidate(key);
        }
        // load() yields null for a missing file or an unsafe page path, and ofNullable turns that
        // into empty().
        Stamped entry = cache.get(key, k -> load(siteId, slug));
        return Optional.ofNullable(entry).map(Stamped::page);
    }

    private Stamped load(String siteId, String slug) {
        // Both ids have passed isSafeId, so the slug is resolved without a confinement check.
        Path file = layout.siteDir(siteId).resolve(TEMPLATES_DIR).resolve(slug + META_SUFFIX);
        // The stamp is taken before the read. If the file changes in between, the stamp is older
        // than the content read, so the next find() re-reads. The reverse order could pair old
        // content with a new stamp and keep it.
        FileStamp stamp = FileStamp.of(file);
        Page page = read(siteId, slug, file);
        return page == null ? null : new Stamped(page, stamp);
    }

    /**
     * Catalogued pages: one per {@code templates/<slug>.meta.yml}, slugs sorted ascending. A missing directory means
     * no pages. Bad-path entries are skipped, not fatal.
     *
     * @param siteId site identifier; must be a safe {@link PathSafety#isSafeId id}, else empty
     */
    public List<Page> findAll(String siteId) {
        if (!PathSafety.isSafeId(siteId)) {
            return List.of();
        }
        Path templates = layout.siteDir(siteId).resolve(TEMPLATES_DIR);
        // A site with no templates directory has no pages; this check keeps Files.list from
        // throwing.
        if (!Files.isDirectory(templates)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(templates)) {
            // Names come straight from disk and are filtered here, since nothing upstream checks
            // them. Slugs are sorted before lookup, so the result is in slug order. Each page goes
            // through find(), so listing shares the cache and its stat check. A file deleted
            // between listing and find() drops out instead of failing.
            return entries
                    .map(p -> p.getFileName().toString())
                    .filter(name -> name.endsWith(META_SUFFIX))
                    .map(name -> name.substring(0, name.length() - META_SUFFIX.length()))
                    // Reserved prefixes `_…` and `rw-preview-…` never render as pages, even if a meta.yml lands under
                    // them; hidden from the catalogue so a stray meta.yml can't mint a route for either.
                    .filter(slug -> !(slug.startsWith("_") || slug.startsWith("rw-preview-")))
                    .filter(PathSafety::isSafeId)
                    .sorted()
                    .map(slug -> find(siteId, slug))
                    .flatMap(Optional::stream)
                    .toList();
        } catch (IOException e) {
            // A failure to list the directory is thrown, unlike a single unreadable or unsafe
            // page, which is skipped.
            throw new UncheckedIOException("listing pages for " + siteId, e);
        }
    }

    /**
     * Resolves a request path to its page across every published page's localised paths: the page whose {@link
     * Page#pathFor(Locale) path for `locale`} equals {@code requestPath}. Unpublished pages never match. Two published
     * pages claiming the same path for a locale is a collision ({@link IllegalStateException}), not a silent first-wins.
     *
     * @param siteId      site identifier
     * @param requestPath request path without context (e.g. {@code "/uslugi"})
     * @param locale      locale whose {@code localizedPaths} are considered
     * @return the page, or empty when no published page claims {@code requestPath} for {@code locale}
     * @throws IllegalStateException more than one published page claims {@code requestPath} for {@code locale}
     */
    public Optional<Page> findByPath(String siteId, String requestPath, Locale locale) {
        // Each call lists and stat-checks every page of the site, so the cost grows with the page
        // count.
        List<Page> matches = findAll(siteId).stream()
                .filter(Page::published)
                .filter(page -> requestPath.equals(page.pathFor(locale)))
                .toList();
        // Every match is collected, not just the first, so a collision is reported instead of
        // depending on slug order.
        if (matches.size() > 1) {
            throw new IllegalStateException("ambiguous route '" + requestPath + "' (locale "
                    + locale.getLanguage() + ") matches pages " + matches.stream().map(Page::slug).toList()
                    + " — two pages claim the same path/localizedPaths; fix the collision");
        }
        return matches.stream().findFirst();
    }

    /**
     * Evicts one cached page (after an overwrite / delete). Costs no re-read syscall.
     */
    public void evict(String siteId, String slug) {
        // Unsafe ids are ignored; find() never caches under them.
        if (PathSafety.isSafeId(siteId) && PathSafety.isSafeId(slug)) {
            cache.invalidate(PathSafety.compoundKey(siteId, slug));
        }
    }

    /**
     * Evicts every cached page, of all sites (e.g. after a wholesale site replacement).
     */
    public void evictSite(String siteId) {
        cache.invalidateAll();
    }

    /** Drops the whole cache when a site is replaced wholesale. */
    @EventListener
    @Order(KernelEventOrder.STORES) // runs early among SiteChangedEvent listeners, so a rebuild reads a fresh store
    public void onSiteChanged(SiteChangedEvent event) {
        // Other site changes rely on the per-entry stat check and on evict().
        if (event.isWholesaleReplacement()) {
            cache.invalidateAll();
        }
    }

    // Reads and decodes one page. A missing metadata file or an unsafe page path yields null (-> empty()), not an
    // exception; the unsafe-path skip is logged.
    private Page read(String siteId, String slug, Path file) {
        try {
            // The slug always comes from the file name, whatever the file itself holds.
            Page page = store.read(file, Page.class)
                    .map(p -> p.withSlug(slug))
                    .orElse(null);
            // An unsafe page path drops the page.
            if (page != null && !PathSafety.isSafePagePath(page.path())) {
                log.warn("skipping page {}/{}: unsafe path '{}'", siteId, slug, page.path());
                return null;
            }
            return page;
        } catch (IOException e) {
            // A read failure is thrown rather than reported as a missing page.
            throw new UncheckedIOException("reading page " + siteId + "/" + slug, e);
        }
    }

}
