package mx.raldaro.runway.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import mx.raldaro.runway.endpoint.EndpointContributorRegistry;
import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.page.ContentUrls;
import mx.raldaro.runway.page.LocaleUrls;
import mx.raldaro.runway.page.PageChangedEvent;
import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.plugin.SitePluginConfigChangedEvent;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.spi.ContentSource;
import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.web.ReservedPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * The in-memory index of every {@link RoutableContent} a site's sources currently
 * list. It is never persisted: {@link ContentSourceRegistry} is the source of truth
 * and this is recomputed from it on demand.
 *
 * <p>Listings are cached per site behind a {@value #CACHE_TTL_MILLIS} ms TTL and
 * evicted synchronously, from listeners ordered at {@link #CATALOG_EVICT_ORDER}, on
 * a {@link PageChangedEvent}, a {@link ContentChangedEvent}, a
 * {@link SiteChangedEvent}, a {@link SitePluginConfigChangedEvent}, or an explicit
 * {@link #evict} call.
 *
 * <p>Every ref is re-validated at listing time (published, id free of {@code :},
 * every locale path passes {@link PathSafety} and is not reserved): a source bug
 * must never be able to shadow a reserved path.
 */
@Component
public class ContentCatalog {

    private static final Logger log = LoggerFactory.getLogger(ContentCatalog.class);

    /** Listing cache TTL; evictions take effect immediately regardless. */
    private static final long CACHE_TTL_MILLIS = 30_000L;

    /**
     * Items and entries come from one enumeration, so enumerate and entries always agree. The
     * field at is wall-clock millis at build time, compared against the TTL.
     */
    private record CachedList(List<RoutableContent> items, List<CatalogEntry> entries, long at) {}

    /** site id → composite id → the locale URLs last seen for that ref on a listing.
     *  Rebuilt on every listing, so at worst up to the TTL stale. */
    private final ConcurrentMap<String, Map<String, List<LocalizedUrl>>> lastSeen =
            new ConcurrentHashMap<>();

    private final ContentSourceRegistry registry;
    private final ObjectProvider<EndpointContributorRegistry> endpoints;
    private final ConcurrentMap<String, CachedList> cache = new ConcurrentHashMap<>();
    /** siteId → eviction epoch. A miss caches its rebuild only if the epoch was
     *  unchanged, so an eviction landing mid-rebuild cannot be overwritten by the
     *  stale listing. */
    private final ConcurrentMap<String, Long> evictionEpoch = new ConcurrentHashMap<>();

    @Autowired
    public ContentCatalog(
            ContentSourceRegistry registry, ObjectProvider<EndpointContributorRegistry> endpoints) {
        this.registry = registry;
        this.endpoints = endpoints;
    }

    /** Without an endpoint registry: no endpoint routes count as reserved. */
    public ContentCatalog(ContentSourceRegistry registry) {
        this.registry = registry;
        // Only getIfAvailable is used here, so it returns null and reserved checks fall back to
        // the static reserved paths alone.
        this.endpoints = new ObjectProvider<>() {
            @Override public EndpointContributorRegistry getObject() {
                throw new IllegalStateException("none");
            }
            @Override public EndpointContributorRegistry getIfAvailable() {
                return null;
            }
        };
    }

    /** The admissible refs a site currently lists. */
    public List<RoutableContent> enumerate(SiteView site) {
        return listing(site).items();
    }

    /** {@link #enumerate} converted for the SPI view — same cached snapshot. */
    public List<CatalogEntry> entries(SiteView site) {
        return listing(site).entries();
    }

    /** The locale URLs last listed for a ref (empty before its site's first
     *  listing, or if the ref was not listed). */
    public List<LocalizedUrl> lastSeenUrls(String siteId, String compositeId) {
        Map<String, List<LocalizedUrl>> index = lastSeen.get(siteId);
        if (index == null) return List.of();
        List<LocalizedUrl> urls = index.get(compositeId);
        return urls == null ? List.of() : urls;
    }

    private CachedList listing(SiteView site) {
        CachedList cached = cache.get(site.id());
        // A backward clock step makes the difference negative, which keeps an entry fresh until it
        // is evicted.
        if (cached != null && System.currentTimeMillis() - cached.at() < CACHE_TTL_MILLIS) {
            return cached;
        }
        // The epoch is read before enumerating. If an eviction lands during the rebuild (for
        // example, 3 read, then bumped to 4), the check below fails. This caller still gets the
        // rebuild, but it is not cached.
        long epoch = evictionEpoch.getOrDefault(site.id(), 0L);
        List<RoutableContent> items = enumerateUncached(site);
        List<CatalogEntry> entries = new ArrayList<>(items.size());
        // A capacity of twice the item count keeps the map under the default 0.75 load factor, so
        // it never resizes while filling.
        Map<String, List<LocalizedUrl>> index = new HashMap<>(items.size() * 2);
        for (RoutableContent item : items) {
            CatalogEntry entry = item.toCatalogEntry(site);
            entries.add(entry);
            // If two entries share a composite id, the later one replaces the earlier.
            index.put(entry.compositeId(), entry.urls());
        }
        CachedList fresh = new CachedList(
                items, List.copyOf(entries), System.currentTimeMillis());
        // The last-seen index is replaced even when the fresh listing is not cached, so it always
        // reflects the most recent rebuild.
        lastSeen.put(site.id(), Map.copyOf(index));
        if (evictionEpoch.getOrDefault(site.id(), 0L) == epoch) {
            // Two concurrent misses may both rebuild; whichever puts last wins.
            cache.put(site.id(), fresh);
        }
        return fresh;
    }

    private List<RoutableContent> enumerateUncached(SiteView site) {
        EndpointContributorRegistry routes = endpoints.getIfAvailable();
        List<RoutableContent> out = new ArrayList<>();
        for (ContentSource source : registry.sources()) {
            List<ContentRef> refs = enumerate(source, site);
            if (refs == null) continue;
            for (ContentRef ref : refs) {
                if (ref == null) continue;
                if (admissible(source, ref, site, routes)) {
                    out.add(new RoutableContent(source.key(), ref));
                }
            }
        }
        // The result is immutable. Nulls are already filtered out above, so List.copyOf cannot
        // throw on an element.
        return List.copyOf(out);
    }

    // --- cache eviction -----------------------------------------------------

    /**
     * Order of the catalogue's eviction listeners: close to the highest precedence,
     * so listeners ordered after them already see the evicted listing.
     */
    public static final int CATALOG_EVICT_ORDER = KernelEventOrder.CATALOG;

    @EventListener
    @Order(CATALOG_EVICT_ORDER)
    public void onPageChanged(PageChangedEvent event) {
        evict(event.siteId());
    }

    @EventListener
    @Order(CATALOG_EVICT_ORDER)
    public void onContentChanged(ContentChangedEvent event) {
        evict(event.siteId());
    }

    @EventListener
    @Order(CATALOG_EVICT_ORDER)
    public void onSiteChanged(SiteChangedEvent event) {
        evict(event.siteId());
        // Only deletion drops last-seen URLs. Other kinds keep them until the next listing
        // replaces them.
        if (event.kind() == SiteChangedEvent.Kind.DELETED) {
            lastSeen.remove(event.siteId());
        }
    }

    @EventListener
    @Order(CATALOG_EVICT_ORDER)
    public void onSitePluginConfigChanged(SitePluginConfigChangedEvent event) {
        evict(event.siteId());
    }

    /** Drops a site's cached listing and bumps its epoch; the next read rebuilds. */
    public void evict(String siteId) {
        // Bumping before removing closes the race. A rebuild that checks the epoch before this
        // line puts a listing that the remove then drops. A rebuild that checks after it sees a
        // changed epoch and does not cache. An unseen site goes from 0 to 1.
        evictionEpoch.merge(siteId, 1L, Long::sum);
        cache.remove(siteId);
    }

    // --- projections --------------------------------------------------------

    /** The site's admissible refs from every source except {@code pages}. */
    public List<RoutableContent> enumerateContributed(SiteView site) {
        EndpointContributorRegistry routes = endpoints.getIfAvailable();
        List<RoutableContent> out = new ArrayList<>();
        for (ContentSource source : registry.sources()) {
            // This bypasses the listing cache and calls every source again. Unlike enumerate, it
            // returns a mutable list.
            if ("pages".equals(source.key())) continue;
            List<ContentRef> refs = enumerate(source, site);
            if (refs == null) continue;
            for (ContentRef ref : refs) {
                if (ref == null) continue;
                if (admissible(source, ref, site, routes)) {
                    out.add(new RoutableContent(source.key(), ref));
                }
            }
        }
        return out;
    }

    /** This site's admissible non-page refs → their URL in {@code locale}, falling
     *  back to the ref's primary locale where it lacks {@code locale}. */
    public Map<String, String> urlMap(SiteView site, java.util.Locale locale) {
        java.util.Locale siteDefault = site.defaultLocale();
        EndpointContributorRegistry routes = endpoints.getIfAvailable();
        Map<String, String> urls = new HashMap<>();
        for (ContentSource source : registry.sources()) {
            if ("pages".equals(source.key())) continue;
            List<ContentRef> refs = enumerate(source, site);
            if (refs == null) continue;
            for (ContentRef ref : refs) {
                if (ref == null || !admissible(source, ref, site, routes)) continue;
                RoutableContent item = new RoutableContent(source.key(), ref);
                // A ref lacking the requested locale is mapped in its primary locale instead.
                java.util.Locale target = item.hasLocale(locale, siteDefault)
                        ? locale : item.primaryLocale(siteDefault);
                // If composite ids collide, the later source in registry order wins.
                urls.put(item.compositeId(), LocaleUrls.urlFor(item, target, siteDefault));
            }
        }
        return urls;
    }

    /** Raw, unvalidated non-page refs by source key. {@link #urlMap} is the
     *  validated projection. */
    public Map<String, List<ContentRef>> urlMapInputs(SiteView site) {
        // LinkedHashMap keeps the registry's source order.
        Map<String, List<ContentRef>> inputs = new LinkedHashMap<>();
        for (ContentSource source : registry.sources()) {
            if (!"pages".equals(source.key())) {
                // Values come from the guarded call and are never null, but elements are
                // unfiltered and may include null or inadmissible refs.
                inputs.put(source.key(), enumerate(source, site));
            }
        }
        return inputs;
    }

    /** Routes an item's indexable text through its source — only for sources
     *  declaring {@code content.indexable-text}; the call goes through the
     *  contribution guard, so one failing source degrades to "". */
    public String indexableText(SiteView site, RoutableContent item, java.util.Locale locale) {
        // An unknown source key, or a source without the capability, yields "".
        return registry.byKey(item.sourceKey())
                .filter(source -> source.capabilities().has("content.indexable-text"))
                .map(source -> {
                    String text = registry.guard().call(
                            source, ContributionGuard.Axis.CONTENT_SOURCE, source.key(),
                            () -> source.indexableText(site, item.ref().id(), locale), () -> "");
                    return text == null ? "" : text;
                })
                .orElse("");
    }

    // --- guarded source calls -----------------------------------------------

    /** Enumerate under the guard; a failing source is treated as empty rather than
     *  aborting the listing. */
    private List<ContentRef> enumerate(ContentSource source, SiteView site) {
        List<ContentRef> refs = registry.guard().call(
                source, ContributionGuard.Axis.CONTENT_SOURCE, source.key(),
                () -> source.enumerate(site), List::of);
        // A source returning null is treated as listing nothing.
        return refs == null ? List.of() : refs;
    }

    /**
     * The listing-time validation: published, id free of {@code :} (the composite
     * separator), no locale path failing {@link PathSafety}, and no locale path
     * colliding with the reserved surface. A dropped ref is logged, never thrown.
     */
    private boolean admissible(ContentSource source, ContentRef ref, SiteView site,
                               EndpointContributorRegistry routes) {
        if (!ref.published()) {
            log.warn("content source '{}' enumerated an UNPUBLISHED ref '{}' (site '{}') — dropped", source.key(), ref.id(), site.id());
            return false;
        }
        // The composite id is sourceKey:id. Id "a:b" under source "x" would read "x:a:b",
        // indistinguishable from id "b" under source "x:a".
        if (ref.id().indexOf(':') >= 0) {
            log.warn("content source '{}' ref id '{}' contains ':' — dropped (the composite <sourceKey>:<id> identity must stay unambiguous)", source.key(), ref.id());
            return false;
        }
        RoutableContent content = new RoutableContent(source.key(), ref);
        // Every available locale must pass, so one bad locale path drops the whole ref.
        for (java.util.Locale locale : ContentUrls.availableLocales(content, site)) {
            String path = ref.pathFor(locale);
            if (!PathSafety.isSafePagePath(path)) {
                log.warn("content source '{}' ref '{}' has an unsafe path '{}' — dropped", source.key(), ref.id(), path);
                return false;
            }
            if (reserved(path, routes)) {
                // A collision with a reserved path is expected configuration, so it logs at info,
                // while source faults above log at warn.
                log.info("content source '{}' ref '{}' path '{}' collides with the reserved surface — not listed", source.key(), ref.id(), path);
                return false;
            }
        }
        return true;
    }

    /** Shared reserved-surface + safe-path check for a concrete request path. */
    public boolean servablePath(String path) {
        // A null path is never servable.
        return path != null
                && PathSafety.isSafePagePath(path)
                && !reserved(path, endpoints.getIfAvailable());
    }

    private static boolean reserved(String path, EndpointContributorRegistry routes) {
        if (ReservedPaths.atEnumerationTime(path)) return true;
        // Only GET routes of contributed endpoints count as reserved.
        return routes != null && routes.match("GET", path).isPresent();
    }
}
