package mx.raldaro.runway.site;

import java.io.IOException;
import java.nio.file.Path;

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
 * The per-site <em>contact block</em> from {@code sites/{siteId}/contact.yml}. Optional: a site
 * with no file (or an empty one) is valid and signals "no contact block".
 *
 * <h3>Cache discipline</h3>
 * {@link #get} is demand-loaded behind a {@link StoreCache}; {@link #save} and
 * {@link #onSiteChanged} invalidate it. Like {@link SiteParamsService}, a missing or corrupt file
 * logs and <em>falls back to empty</em> rather than failing.
 */
@Service
public class SiteContactService {

    private static final Logger log = LoggerFactory.getLogger(SiteContactService.class);

    private static final String FILE = "contact.yml";

    private final StorageLayout layout;
    private final YamlStore store;
    private final StoreCache<String, SiteContact> cache = new StoreCache<>(512L);

    public SiteContactService(StorageLayout layout, YamlStore store) {
        this.layout = layout;
        this.store = store;
    }

    /**
     * @param siteId the site
     * @return its contact block; {@link SiteContact#EMPTY} when the file is missing, empty, or
     *         corrupt
     */
    public SiteContact get(String siteId) {
        return cache.get(siteId, this::load);
    }

    /**
     * Persists the site's contact block and refreshes the cache. An all-blank contact is treated
     * as a delete — nothing on disk; a single field set is enough to write the file.
     *
     * @param siteId  the site
     * @param contact the values to save; {@code null} or all-blank to clear
     */
    public void save(String siteId, SiteContact contact) throws IOException {
        if (contact == null || contact.isEmpty()) {
            // Clearing removes the file, so get falls back to EMPTY exactly as for a site that
            // never had one.
            store.delete(file(siteId));
        } else {
            store.write(file(siteId), contact);
        }
        // The cache is invalidated only after the disk change succeeds. If the write throws, the
        // cached value stays and the next get does not reread.
        cache.invalidate(siteId);
    }

    /** Drops the cached contact block on any site change. */
    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onSiteChanged(SiteChangedEvent event) {
        // This runs for every kind, not just delete or restore, so any site change forces the next
        // get to reread contact.yml.
        cache.invalidate(event.siteId());
    }

    private SiteContact load(String siteId) {
        try {
            // A missing file and an empty read both become EMPTY. RuntimeException is caught too,
            // so a parse failure degrades to no contact instead of failing the page.
            return store.read(file(siteId), SiteContact.class).orElse(SiteContact.EMPTY);
        } catch (IOException | RuntimeException e) {
            log.warn("could not read {} for site '{}' — serving with no contact: {}", FILE, siteId, e.toString());
            return SiteContact.EMPTY;
        }
    }

    private Path file(String siteId) {
        return layout.siteDir(siteId).resolve(FILE);
    }
}
