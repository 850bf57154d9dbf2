package mx.raldaro.runway.icon;

import java.io.IOException;
import java.nio.file.Path;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StoreCache;
import mx.raldaro.runway.storage.YamlStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Reads and writes a site's {@code manifest.yml} over a small in-memory cache, evicted on save and
 * on every site change.
 */
@Service
public class SiteManifestService {

    private static final Logger log = LoggerFactory.getLogger(SiteManifestService.class);

    private static final String FILE = "manifest.yml";

    private final StorageLayout layout;
    private final YamlStore store;

    private final StoreCache<String, SiteManifest> cache = new StoreCache<>(512);

    public SiteManifestService(StorageLayout layout, YamlStore store) {
        this.layout = layout;
        this.store = store;
    }

    /** The site's manifest, or {@link SiteManifest#EMPTY} when none is saved or it cannot be read. Cached. */
    public SiteManifest get(String siteId) {
        // A miss calls load, so a read failure yields EMPTY instead of an exception.
        return cache.get(siteId, this::load);
    }

    /**
     * Saves the site's manifest.
     *
     * @throws IOException if the file cannot be written
     */
    public void save(String siteId, SiteManifest manifest) throws IOException {
        store.write(file(siteId), manifest);
        // The cache is invalidated only after a successful write. If the write throws, the cached
        // manifest is kept.
        cache.invalidate(siteId);
    }

    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onSiteChanged(SiteChangedEvent event) {
        // Shares +500 precedence with SiteIconService's listener, so both run after
        // TenantIconSeeder.
        cache.invalidate(event.siteId());
    }

    private SiteManifest load(String siteId) {
        try {
            return store.read(file(siteId), SiteManifest.class).orElse(SiteManifest.EMPTY);
        } catch (IOException | RuntimeException e) {
            log.warn("could not read {} for site '{}': {}", FILE, siteId, e.toString());
            return SiteManifest.EMPTY;
        }
    }

    private Path file(String siteId) {
        // The file sits directly inside the site directory given by StorageLayout.
        return layout.siteDir(siteId).resolve(FILE);
    }
}
