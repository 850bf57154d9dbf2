/*
 * Serves programmable per-site catalog data from in-memory maps and records refresh requests.
 * Builder methods fill entries, page slugs, indexable text and claimed routes, registering the
 * site on the way, and the ContentCatalogView methods read them back through composite string keys
 * joined by "|". servablePath combines site registration, a path syntax check, claimed routes and
 * two reserved lists, while refresh only appends to refreshed. Every method that takes a site id
 * validates it through safe.
 */
package mx.raldaro.runway.spi.testkit;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.service.ContentCatalogView;

/**
 * In-memory {@link ContentCatalogView}.
 *
 * <p>Entries, indexable text, page resolution, and the servable-public-path predicate are
 * programmable per site; {@link #refresh(String)} records calls. The servable predicate refuses
 * reserved path families and registered routes.
 */
public final class FakeContentCatalog implements ContentCatalogView {

    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    /**
     * These match the whole path only: "/reset" is refused but "/reset/x" is not. The prefixes
     * below use plain startsWith, so "/actuatorX" and "/__x" are refused, while "/apple" passes
     * because "/app/" needs the slash.
     */
    private static final List<String> RESERVED_EXACT =
            List.of("/actuator", "/error", "/login", "/logout", "/forgot-password", "/reset");
    private static final List<String> RESERVED_PREFIXES =
            List.of("/__", "/actuator", "/app/");

    /**
     * Only paths of registered sites can be servable; entry, page and text register their site
     * implicitly.
     */
    private final Set<String> sites = ConcurrentHashMap.newKeySet();
    private final Map<String, List<CatalogEntry>> entries = new ConcurrentHashMap<>();
    /**
     * Keyed siteId|languageTag|path; site "s1", Locale.US and "/about" give "s1|en-US|/about", the
     * same key pageAt builds.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Keyed siteId|compositeId; indexableText returns "" when nothing is programmed.
     */
    private final Map<String, String> texts = new ConcurrentHashMap<>();
    private final Set<String> routes = ConcurrentHashMap.newKeySet();
    private final List<String> refreshed = new CopyOnWriteArrayList<>();

    /** Register a site so its paths can be servable. */
    public FakeContentCatalog site(String siteId) {
        sites.add(safe(siteId));
        return this;
    }

    /** Program a catalog entry for a site (registers the site too). */
    public FakeContentCatalog entry(String siteId, CatalogEntry entry) {
        site(siteId);
        // The site is registered before requireNonNull runs, so a null entry still leaves the site
        // registered.
        entries.computeIfAbsent(siteId, k -> new CopyOnWriteArrayList<>())
                .add(Objects.requireNonNull(entry));
        return this;
    }

    /** Clear a site's entries. */
    public FakeContentCatalog clear(String siteId) {
        entries.remove(safe(siteId));
        return this;
    }

    /** Program the page slug found at a path in a locale. */
    public FakeContentCatalog page(String siteId, String path, Locale locale, String slug) {
        site(siteId);
        pages.put(siteId + "|" + locale.toLanguageTag() + "|" + path, slug);
        return this;
    }

    /** Program the text {@link #indexableText} returns for an entry. */
    public FakeContentCatalog text(String siteId, String compositeId, String text) {
        site(siteId);
        texts.put(siteId + "|" + compositeId, text);
        return this;
    }

    /** Mark a path as claimed by a route (un-servable to plugins). */
    public FakeContentCatalog route(String path) {
        // Compared exactly, so a route "/shop" does not block "/shop/item".
        routes.add(path);
        return this;
    }

    /** Every site id passed to {@link #refresh(String)}, in order. */
    public List<String> refreshed() {
        return List.copyOf(refreshed);
    }

    @Override
    public List<CatalogEntry> entries(String siteId) {
        safe(siteId);
        // An unknown but well-formed site id gives an empty snapshot rather than an error.
        return List.copyOf(entries.getOrDefault(siteId, List.of()));
    }

    @Override
    public String indexableText(String siteId, CatalogEntry entry, Locale locale) {
        safe(siteId);
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(locale, "locale");
        return texts.getOrDefault(siteId + "|" + entry.compositeId(), "");
    }

    @Override
    public Optional<String> pageAt(String siteId, String path, Locale locale) {
        safe(siteId);
        return Optional.ofNullable(pages.get(siteId + "|" + locale.toLanguageTag() + "|" + path));
    }

    @Override
    public boolean servablePath(String siteId, String path) {
        safe(siteId);
        // safePagePath runs before any startsWith call, so a null path returns false instead of
        // throwing.
        if (!sites.contains(siteId) || !safePagePath(path) || routes.contains(path)) {
            return false;
        }
        if (RESERVED_EXACT.contains(path)) {
            return false;
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (path.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void refresh(String siteId) {
        refreshed.add(safe(siteId));
    }

    private static boolean safePagePath(String path) {
        // For example "/a//b", "/a/../b", "a" and "" are all refused.
        if (path == null || path.isEmpty() || path.charAt(0) != '/' || path.indexOf('|') >= 0
                || path.contains("..") || path.contains("//")) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // Rejects control characters below 0x20 and DEL.
            if (c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        // These match on a segment boundary: "/static" and "/static/css" are refused, "/statics"
        // is not.
        for (String reserved : List.of("/actuator", "/static", "/error")) {
            if (path.equals(reserved) || path.startsWith(reserved + "/")) {
                return false;
            }
        }
        return true;
    }

    private static String safe(String siteId) {
        if (siteId == null || !SAFE_ID.matcher(siteId).matches() || siteId.contains("..")) {
            throw new IllegalArgumentException("unsafe site id: " + siteId);
        }
        return siteId;
    }
}
