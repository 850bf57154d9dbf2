package mx.raldaro.runway.icon;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.storage.SiteFileStore;
import mx.raldaro.runway.storage.StoreCache;

import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Reads and writes the generated platform-default icons under a site's tenant root, delegating to
 * the shared {@link SiteFileStore}. Slots are written/read by their fixed
 * {@link SiteIcon#storagePath()}.
 *
 * <p>Which slots are present is cached per site ({@link StoreCache}) and evicted on every write,
 * removal and site change. The icon <em>bytes</em> are not cached here — only presence.
 */
@Service
public class SiteIconService {

    /** The per-slot write cap. */
    static final long MAX_ICON_BYTES = 256 * 1024;

    private final SiteFileStore files;

    /** Site id → the slots with bytes on disk; a miss re-scans the filesystem. */
    private final StoreCache<String, Set<SiteIcon>> presence = new StoreCache<>(512);

    public SiteIconService(SiteFileStore files) {
        this.files = files;
    }

    /** The slots that currently have bytes for this site, memoised per site. */
    public Set<SiteIcon> presentSlots(String siteId) {
        // Scan results are EnumSets, so a set filled by scan iterates in declaration order.
        // WebManifestEndpoint's icon order follows from this.
        return presence.get(siteId, this::scan);
    }

    /** Any change to a site makes its cached presence entry stale. */
    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onSiteChanged(SiteChangedEvent event) {
        // Runs at +500, after TenantIconSeeder (+100) has already consulted presence for a newly
        // created site.
        presence.invalidate(event.siteId());
    }

    private Set<SiteIcon> scan(String siteId) {
        EnumSet<SiteIcon> found = EnumSet.noneOf(SiteIcon.class);
        for (SiteIcon icon : SiteIcon.values()) {
            // Each cache miss costs one existence check per slot, five in all.
            if (files.exists(siteId, icon.storagePath())) {
                found.add(icon);
            }
        }
        return found;
    }

    /**
     * Stores the bytes for one slot, overwriting any prior rendition.
     *
     * @throws java.io.IOException if the write fails
     */
    public void store(String siteId, SiteIcon icon, byte[] bytes) throws java.io.IOException {
        files.write(siteId, icon.storagePath(), bytes, MAX_ICON_BYTES);
        // Invalidated only after the write succeeds, so the next presentSlots call rescans and
        // sees the new slot.
        presence.invalidate(siteId);
    }

    /**
     * Removes one slot. Returns whether anything was actually removed.
     *
     * @throws java.io.IOException if the file store refuses the delete
     */
    public boolean remove(String siteId, SiteIcon icon) throws java.io.IOException {
        boolean removed = files.delete(siteId, icon.storagePath());
        // Invalidated even when nothing was deleted.
        presence.invalidate(siteId);
        return removed;
    }

    /** The stored bytes for one slot, if present. */
    public java.util.Optional<byte[]> read(String siteId, SiteIcon icon) {
        // Bytes are read from the store on every call; only presence is cached.
        return files.read(siteId, icon.storagePath());
    }

    /** Whether one slot currently has bytes. */
    public boolean present(String siteId, SiteIcon icon) {
        // Checks the store directly and bypasses the presence cache.
        return files.exists(siteId, icon.storagePath());
    }

    /** The per-slot write cap. */
    public long maxBytes() {
        return MAX_ICON_BYTES;
    }
}
