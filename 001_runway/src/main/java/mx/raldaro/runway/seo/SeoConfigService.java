package mx.raldaro.runway.seo;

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
 * Reads and writes a site's {@code seo.yml} through {@link YamlStore}, with a
 * small cache keyed by site id so per-request rendering does not re-read the
 * YAML. A missing file is served as the empty config; an unreadable one is
 * logged and served as the empty config too — rendering never breaks because
 * one file is bad.
 */
@Service
public class SeoConfigService {

    private static final Logger log = LoggerFactory.getLogger(SeoConfigService.class);

    private static final String FILE = "seo.yml";

    private final StorageLayout layout;
    private final YamlStore store;
    private final StoreCache<String, SiteSeoConfig> cache = new StoreCache<>(512);

    public SeoConfigService(final StorageLayout layout, final YamlStore store) {
        this.layout = layout;
        this.store = store;
    }

    /** The site's {@code seo.yml}, or {@link SiteSeoConfig#EMPTY} when absent or unreadable. */
    public SiteSeoConfig get(final String siteId) {
        return this.cache.get(siteId, this::load);
    }

    /** Persists the config and drops the cached entry. @throws IOException if the file cannot be written */
    public void save(final String siteId, final SiteSeoConfig config) throws IOException {
        this.store.write(this.file(siteId), config);
        // The entry is dropped only after the write returns. A failed write leaves the cached
        // value in place.
        this.cache.invalidate(siteId);
    }

    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onSiteChanged(final SiteChangedEvent event) {
        // Every change to the site drops that site's entry, not only wholesale replacements.
        this.cache.invalidate(event.siteId());
    }

    private SiteSeoConfig load(final String siteId) {
        try {
            return this.store.read(this.file(siteId), SiteSeoConfig.class)
                    .orElse(SiteSeoConfig.EMPTY);
        } catch (final IOException | RuntimeException e) {
            log.warn("could not read {} for site '{}' — serving with no SEO tags: {}",
                    FILE, siteId, e.toString());
            return SiteSeoConfig.EMPTY;
        }
    }

    private Path file(final String siteId) {
        // The file is resolved under the site's directory, e.g. <siteDir>/seo.yml.
        return this.layout.siteDir(siteId).resolve(FILE);
    }
}
