package mx.raldaro.runway.authz;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StoreCache;
import mx.raldaro.runway.storage.YamlStore;

import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Reads and writes the permission-grant YAML files, with a read-through cache.
 *
 * <p>Two files, two scopes:
 *
 * <ul>
 *   <li>Application: {@code app-grants.yml} under the external root.</li>
 *   <li>Tenancy {@code <id>}: {@code permissions.yml} under the tenancy's directory.</li>
 * </ul>
 *
 * <p>A missing file reads as an {@link GrantFile#empty() empty} grant set (no grants). Writes go
 * through {@link YamlStore} and evict the affected scope from the cache.
 */
@Component
public class GrantStore {

    /** Application grant file name, under the {@code external/} root. */
    private static final String APP_FILE = "app-grants.yml";

    /** Tenancy permission file name, under each tenancy's directory. */
    private static final String SITE_FILE = "permissions.yml";

    /** The application scope, the cache key for {@link #appGrants()}. */
    private static final String APP_SCOPE = "app";

    private final StorageLayout layout;
    private final YamlStore yaml;
    private final StoreCache<String, GrantFile> cache = new StoreCache<>(512L);

    /** One write-serialisation lock per grant scope; distinct scopes proceed concurrently. */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    public GrantStore(StorageLayout layout, YamlStore yaml) {
        this.layout = Objects.requireNonNull(layout, "layout");
        this.yaml = Objects.requireNonNull(yaml, "yaml");
    }

    /** The application grant set; empty when no application grant file has been written. */
    public GrantFile appGrants() {
        // A cache miss reads from disk. A missing file caches an empty grant set, not an absent
        // entry.
        return cache.get(APP_SCOPE, scope -> read(appFile()));
    }

    /** The grant set for the named tenancy; empty when no grant file has been written for it. */
    public GrantFile siteGrants(String siteId) {
        return cache.get(siteScope(siteId), scope -> read(siteFile(siteId)));
    }

    /** Writes the application grant set and evicts its cache entry. */
    public void saveAppGrants(GrantFile grants) {
        // The cache is evicted only after the write, so the next read loads the new file. Reads
        // themselves take no lock.
        synchronized (lock(APP_SCOPE)) {
            write(appFile(), grants);
            cache.invalidate(APP_SCOPE);
        }
    }

    /** Writes the grant set for the named tenancy and evicts its cache entry. */
    public void saveSiteGrants(String siteId, GrantFile grants) {
        synchronized (lock(siteScope(siteId))) {
            write(siteFile(siteId), grants);
            cache.invalidate(siteScope(siteId));
        }
    }

    /**
     * Applies {@code change} to the current persisted <em>application</em> grant set under the
     * application scope's lock and returns the result. A no-op change skips the write.
     */
    public GrantFile updateAppGrants(UnaryOperator<GrantFile> change) {
        return update(APP_SCOPE, appFile(), change);
    }

    /**
     * Applies {@code change} to the current persisted grant set for the named tenancy under that
     * tenancy's scope lock and returns the result. A no-op change skips the write.
     */
    public GrantFile updateSiteGrants(String siteId, UnaryOperator<GrantFile> change) {
        return update(siteScope(siteId), siteFile(siteId), change);
    }

    private GrantFile update(String scope, Path file, UnaryOperator<GrantFile> change) {
        Objects.requireNonNull(change, "change");
        synchronized (lock(scope)) {
            // Reads the file directly, bypassing the cache, so the change always applies to the
            // persisted state.
            GrantFile current = read(file);
            // The change must return a file; returning null throws before anything is written.
            GrantFile next = Objects.requireNonNull(change.apply(current), "change result");
            // Record equality compares all four maps. A no-op change leaves the file untouched,
            // but the cache is still evicted.
            if (!next.equals(current)) {
                write(file, next);
            }
            cache.invalidate(scope);
            return next;
        }
    }

    /** The per-scope write lock, created on first use. */
    Object lock(String scope) {
        // computeIfAbsent is atomic, so concurrent callers for one scope share a single lock.
        // Locks are never removed.
        return locks.computeIfAbsent(scope, k -> new Object());
    }

    /** The grant scope of the named tenancy, or the application scope when the id is {@code null}. */
    static String scopeOf(String tenancyId) {
        // A null tenancy means the application scope.
        return tenancyId == null ? APP_SCOPE : siteScope(tenancyId);
    }

    /** Drops the cached grants for the named tenancy, forcing a re-read. */
    public void evictSite(String siteId) {
        cache.invalidate(siteScope(siteId));
    }

    /** Drops a tenancy's cached grants when the site is replaced wholesale. */
    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onSiteChanged(SiteChangedEvent event) {
        // Only a wholesale replacement evicts. Other site changes keep the cached grants.
        if (event.isWholesaleReplacement()) {
            evictSite(event.siteId());
        }
    }

    private GrantFile read(Path file) {
        try {
            // An absent file reads as empty. Any I/O failure is rethrown unchecked.
            return yaml.read(file, GrantFile.class).orElseGet(GrantFile::empty);
        } catch (IOException e) {
            throw new UncheckedIOException("reading grant file " + file, e);
        }
    }

    private void write(Path file, GrantFile grants) {
        try {
            yaml.write(file, grants);
        } catch (IOException e) {
            throw new UncheckedIOException("writing grant file " + file, e);
        }
    }

    private Path appFile() {
        return layout.external().resolve(APP_FILE);
    }

    private Path siteFile(String siteId) {
        return layout.siteDir(siteId).resolve(SITE_FILE);
    }

    /** A cache key that cannot collide with the application scope's. */
    private static String siteScope(String siteId) {
        // The "site|" prefix keeps a tenancy whose id is "app" at "site|app", apart from the
        // application key "app".
        return "site|" + siteId;
    }

}
