package mx.raldaro.runway.log;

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

/** Reads and writes each site's {@code log.yml}, lazily, with a wholesale-replacement invalidation. */
@Service
public class SiteLogConfigService {

    private static final Logger log = LoggerFactory.getLogger(SiteLogConfigService.class);
    private static final String FILE = "log.yml";

    private final StorageLayout layout;
    private final YamlStore store;
    private final StoreCache<String, SiteLogConfig> cache = new StoreCache<>(512);

    public SiteLogConfigService(StorageLayout layout, YamlStore store) {
        this.layout = layout;
        this.store = store;
    }

    /** An absent or unreadable file yields {@link SiteLogConfig#DEFAULT}. */
    public SiteLogConfig get(String siteId) {
        return cache.get(siteId, this::load);
    }

    public void save(String siteId, SiteLogConfig config) throws IOException {
        // If the write throws, the cached config stays as it was.
        store.write(file(siteId), config);
        // Invalidating after the write means the next get reloads the new file, not the contents
        // it replaced.
        cache.invalidate(siteId);
    }

    /** A wholesale replacement of the site drops its cached config. */
    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onSiteChanged(SiteChangedEvent event) {
        // Other site changes leave the cached config in place until save or eviction.
        if (event.isWholesaleReplacement()) {
            cache.invalidate(event.siteId());
        }
    }

    private SiteLogConfig load(String siteId) {
        try {
            // An absent file yields DEFAULT, which means anonymization on and a 30-day retention
            // before the cap.
            return store.read(file(siteId), SiteLogConfig.class).orElse(SiteLogConfig.DEFAULT);
        } catch (IOException | RuntimeException e) {
            // A bad log.yml must degrade to anonymized + default retention, never to "log everything
            // at full precision". Logging errs on the side of privacy.
            log.warn("could not read {} for site '{}': {}", FILE, siteId, e.toString());
            return SiteLogConfig.DEFAULT;
        }
    }

    private Path file(String siteId) {
        return layout.siteDir(siteId).resolve(FILE);
    }
}
