package mx.raldaro.runway.web;

import java.util.List;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.site.SiteChangedEvent;

import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.cache.ICache;
import org.thymeleaf.cache.ICacheManager;
import org.thymeleaf.cache.TemplateCacheKey;
import org.thymeleaf.engine.TemplateModel;

/**
 * Owns template-cache eviction so the engine calls ({@code clearTemplateCache},
 * {@code clearTemplateCacheFor}, {@code getCacheManager().getTemplateCache().keySet()/clearKey})
 * have a single home rather than being scattered across callers.
 */
@Service
public class TemplateCacheService {

    private final TemplateEngine engine;

    public TemplateCacheService(TemplateEngine engine) {
        this.engine = engine;
    }

    /** Evicts one template (pass the site-scoped {@code __site__/...} name for a site template). */
    public void evictTemplate(String siteScopedName) {
        engine.clearTemplateCacheFor(siteScopedName);
    }

    /** Evicts one site page by its logical name. */
    public void evictPage(String siteId, String name) {
        // Must build the same name the resolver handles: ("s1", "home") gives "__site__/s1/home".
        engine.clearTemplateCacheFor(SiteTemplateResolver.PREFIX + siteId + "/" + name);
    }

    /** Evicts the whole template cache (a rollback or swap changes the files under every name). */
    public void evictAll() {
        engine.clearTemplateCache();
    }

    /**
     * Evicts every cached template belonging to one site, touching only that site's entries.
     *
     * <p>An entry is dropped when its own name falls under the site, and also when its owner
     * template does. The key set is read as a snapshot so a concurrent render cannot invalidate
     * the iteration.</p>
     *
     * @return the number of entries evicted
     */
    public int evictSite(String siteId) {
        if (siteId == null || siteId.isBlank()) {
            return 0;
        }

        ICacheManager manager = engine.getCacheManager();
        // A null manager or template cache means nothing is cached, so there is nothing to evict.
        ICache<TemplateCacheKey, TemplateModel> cache = manager == null ? null : manager.getTemplateCache();
        if (cache == null) {
            return 0;
        }

        // The trailing "/" keeps site "s1" from evicting the entries of "s10".
        String prefix = SiteTemplateResolver.PREFIX + siteId + "/";
        int evicted = 0;
        for (TemplateCacheKey key : List.copyOf(cache.keySet())) {
            // An entry whose owner template belongs to the site is dropped too, even when its own
            // name does not.
            if (startsWith(key.getTemplate(), prefix) || startsWith(key.getOwnerTemplate(), prefix)) {
                cache.clearKey(key);
                evicted++;
            }
        }
        return evicted;
    }

    private static boolean startsWith(String name, String prefix) {
        return name != null && name.startsWith(prefix);
    }

    /** Evicts for a committed site change: everything on a wholesale replacement, else the updated site. */
    @EventListener
    @Order(KernelEventOrder.RESOURCES)
    public void onSiteChanged(SiteChangedEvent event) {
        if (event.isWholesaleReplacement()) {
            // A rollback or swap changes files under every name at once, so the whole cache goes.
            evictAll();
        } else if (event.kind() == SiteChangedEvent.Kind.UPDATED) {
            evictSite(event.siteId());
        }
    }
}
