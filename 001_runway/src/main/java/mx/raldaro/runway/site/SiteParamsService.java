package mx.raldaro.runway.site;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StoreCache;
import mx.raldaro.runway.storage.YamlStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * The per-site <em>parameters</em> from {@code sites/{siteId}/params.yml}. Runway only loads and
 * exposes the map; it never interprets the keys or values.
 *
 * <h3>Cache discipline</h3>
 * {@link #get} is demand-loaded behind a {@link StoreCache}. {@link #save} invalidates the cache
 * directly; {@link #onSiteChanged} drops it on any site change.
 *
 * <h3>Fail-soft, by design</h3>
 * A missing or corrupt file logs and <em>falls back to empty</em> rather than throwing.
 */
@Service
public class SiteParamsService {

    private static final Logger log = LoggerFactory.getLogger(SiteParamsService.class);

    private static final String FILE = "params.yml";

    private final StorageLayout layout;
    private final YamlStore store;
    private final StoreCache<String, Map<String, String>> cache = new StoreCache<>(512L);

    public SiteParamsService(StorageLayout layout, YamlStore store) {
        this.layout = layout;
        this.store = store;
    }

    /**
     * @param siteId the site
     * @return its parameters (empty when the file is missing or corrupt)
     */
    public Map<String, String> get(String siteId) {
        return cache.get(siteId, this::load);
    }

    /**
     * Persists the site's parameters and refreshes the cache. A null or empty map deletes the file —
     * a site with no parameters stores nothing.
     *
     * @throws IOException if writing fails
     */
    public void save(String siteId, Map<String, String> params) throws IOException {
        // Nested values throw IllegalArgumentException here, before any disk write.
        Map<String, String> clean = sanitize(params);
        Path file = file(siteId);
        // A map holding only null or blank keys sanitizes to empty and deletes the file.
        if (clean.isEmpty()) {
            store.delete(file);
        } else {
            store.write(file, clean);
        }
        // The cache is invalidated only after a successful disk change; a failed write leaves it
        // untouched.
        cache.invalidate(siteId);
    }

    /** Drops the cached parameter map on any site change. */
    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onSiteChanged(SiteChangedEvent event) {
        // This runs for every kind, so any site change forces a reread of params.yml.
        cache.invalidate(event.siteId());
    }

    private Map<String, String> load(String siteId) {
        try {
            // One nested value makes sanitize throw, and the catch below then discards the whole
            // file. For example, a: {b: 1} leaves the site with no params at all.
            return store.read(file(siteId), Map.class).map(raw -> sanitize(raw)).orElseGet(Map::of);
        } catch (IOException | RuntimeException e) {
            log.warn("could not read {} for site '{}' — serving with no params: {}", FILE, siteId, e.toString());
            return Map.of();
        }
    }

    /**
     * Drops null and blank keys, trims keys, and renders every value as a string (null as empty),
     * preserving order. Nested maps or lists are rejected.
     */
    private static Map<String, String> sanitize(Map<?, ?> raw) {
        if (raw == null || raw.isEmpty()) {
            return Map.of();
        }
        Map<String, String> clean = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : raw.entrySet()) {
            Object k = e.getKey();
            if (k == null) {
                continue;
            }
            // Keys are trimmed, so " a" and "a" collapse into one key holding the later value in
            // iteration order.
            String key = String.valueOf(k).trim();
            if (key.isEmpty()) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof Map || v instanceof Iterable) {
                throw new IllegalArgumentException(
                        "parameter '" + key + "' must be a plain value (no nested maps/lists)");
            }
            // A null becomes "", and scalars use String.valueOf. For example, true becomes "true"
            // and 5 becomes "5".
            clean.put(key, v == null ? "" : String.valueOf(v));
        }
        return Collections.unmodifiableMap(clean);
    }

    private Path file(String siteId) {
        return layout.siteDir(siteId).resolve(FILE);
    }
}
