package mx.raldaro.runway.page;

import java.util.Objects;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.web.TemplateCacheService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/** On a {@link PageChangedEvent}, drops the affected entries from both the parsed-page cache ({@link PageStore})
 *  <em>and</em> the template cache ({@link TemplateCacheService}). */
@Component
public class PageCacheInvalidationListener {

    private static final Logger log = LoggerFactory.getLogger(PageCacheInvalidationListener.class);

    private final PageStore pages;

    private final TemplateCacheService templateCache;

    /**
     * @param pages         the page store
     * @param templateCache the template cache
     */
    public PageCacheInvalidationListener(final PageStore pages, final TemplateCacheService templateCache) {
        // Fails at construction rather than on the first event.
        this.pages = Objects.requireNonNull(pages, "pages");
        this.templateCache = Objects.requireNonNull(templateCache, "templateCache");
    }

    /** Drops one page's cache entries, or the whole site's page cache and every template when no slug is given.
     *
     *  @param event the page-change event */
    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onPageChanged(final PageChangedEvent event) {
        // A null slug means any page of the site may have changed, so the whole site's page cache
        // goes.
        if (event.slug() == null) {
            log.debug("Invalidating ALL page caches for site {}", event.siteId());
            pages.evictSite(event.siteId());
            // evictAll clears templates for every site, not only this one.
            templateCache.evictAll();
            return;
        }
        log.debug("Invalidating page cache for {}/{}", event.siteId(), event.slug());
        // Both caches are evicted, so a stale template is not rendered from a freshly parsed page.
        pages.evict(event.siteId(), event.slug());
        templateCache.evictPage(event.siteId(), event.slug());
    }
}
