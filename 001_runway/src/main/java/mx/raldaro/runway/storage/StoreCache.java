package mx.raldaro.runway.storage;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A bounded read-through cache for the core's YAML stores, keyed by whatever identifies
 * the entity. The disk stays the source of truth; the cache only saves re-reading and
 * re-parsing a file.
 *
 * <p>Discipline (the staleness contract): the owning store fills via
 * {@link #get(Object, Function)}, and every mutation of that entity's file
 * invalidates (by key, or {@link #invalidateIf(Predicate)} for group wipes).
 *
 * <p>Bounded by entry count with Caffeine's size-based eviction, so the cache does not
 * grow with every entity ever touched in a long-lived process.
 *
 * @param <K> the entity key type
 * @param <V> the cached parsed record
 */
public final class StoreCache<K, V> {

    private final Cache<K, V> cache;

    public StoreCache(long maxEntries) {
        // Caffeine evicts asynchronously, so the size can briefly exceed maxEntries. A value of 0
        // keeps nothing, and a negative value throws.
        this.cache = Caffeine.newBuilder().maximumSize(maxEntries).build();
    }

    /** The cached record, loading (and caching) it via {@code loader} on miss. */
    public V get(K key, Function<K, V> loader) {
        // Loading is atomic per key, so concurrent misses on one key run the loader once and the
        // others wait. If the loader throws or returns null, nothing is cached.
        return cache.get(key, loader);
    }

    /** The cached record, or {@code null} — never loads. */
    public V peek(K key) {
        return cache.getIfPresent(key);
    }

    /** Drops one entity's record — called from every mutation of that entity's file. */
    public void invalidate(K key) {
        cache.invalidate(key);
    }

    /** Drops everything — for wholesale file replacements. */
    public void invalidateAll() {
        cache.invalidateAll();
    }

    /**
     * Drops every entity whose key matches — for group wipes where keys can't be
     * enumerated cheaply at the mutation site.
     */
    public void invalidateIf(Predicate<K> predicate) {
        // Removing from the key view evicts those entries. A key inserted concurrently may be
        // missed.
        cache.asMap().keySet().removeIf(predicate);
    }

}
