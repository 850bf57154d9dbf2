package mx.raldaro.runway.reload;

import java.util.List;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.site.SiteStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

/**
 * The reload action behind the {@code /__reload} endpoint. Evicts a site's cached
 * state and re-publishes {@link SiteChangedEvent} so listeners pick up the change.
 */
public class SiteReloadService {

    private static final Logger log = LoggerFactory.getLogger(SiteReloadService.class);

    private final SiteStore sites;
    private final ApplicationEventPublisher events;

    public SiteReloadService(SiteStore sites, ApplicationEventPublisher events) {
        this.sites = sites;
        this.events = events;
    }

    /**
     * Evict one site and re-publish an {@code UPDATED} {@link SiteChangedEvent}.
     *
     * @return {@code true} if the site was reloaded; {@code false} if it does not exist
     *         on this node (the caller answers {@code 404}).
     */
    public boolean reload(String siteId) {
        // Drop the cached site so the next request re-reads its config.
        sites.evict(siteId);
        // A site that doesn't exist must not be "reloaded".
        if (sites.find(siteId).isEmpty()) {
            // Checked after eviction, so existence reflects the re-read config rather than the
            // cached entry; no event is published for an unknown id.
            return false;
        }
        events.publishEvent(new SiteChangedEvent(siteId, SiteChangedEvent.Kind.UPDATED));
        log.info("reloaded site '{}' on request — config re-read without a restart", siteId);
        return true;
    }

    /** Evict + broadcast for EVERY site. */
    public List<String> reloadAll() {
        // The id list is taken before any eviction; with no sites, no events are published and 0
        // is logged.
        List<String> ids = sites.findAll().stream().map(Site::id).toList();
        for (String id : ids) {
            // Unlike reload(String), nothing is re-checked after eviction; each listed site gets
            // its event.
            sites.evict(id);
            events.publishEvent(new SiteChangedEvent(id, SiteChangedEvent.Kind.UPDATED));
        }
        log.info("reloaded {} site(s) on request — config re-read without a restart", ids.size());
        return ids;
    }
}
