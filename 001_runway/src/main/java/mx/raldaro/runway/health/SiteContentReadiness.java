package mx.raldaro.runway.health;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.page.PageRouting;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;

/**
 * Content-readiness check for a site.
 *
 * <p>Checks, cheapest first: (1) the home route {@code /} must resolve via
 * {@link PageRouting}; (2) the site's {@code templates/_master.html} must exist.
 *
 * <p>Results are memoized per site with a configurable TTL; the memo is pruned on
 * site changes ({@link SiteChangedEvent}).
 */
public class SiteContentReadiness {

    private static final String MASTER = "_master.html";

    private final StorageLayout layout;
    private final PageRouting routing;
    private final HealthProperties properties;
    private final Map<String, Memo> memos = new ConcurrentHashMap<>();

    public SiteContentReadiness(final StorageLayout layout, final PageRouting routing,
                                final HealthProperties properties) {
        this.layout = layout;
        this.routing = routing;
        this.properties = properties;
    }

    /**
     * {@link SiteHealth.ContentCheck#SKIPPED} when the check is off - the service treats
     * that as neutral, so turning it off can never manufacture a DEGRADED.
     */
    public SiteHealth.ContentCheck check(final Site site) {
        if (!properties.isContentCheck()) {
            return SiteHealth.ContentCheck.SKIPPED;
        }
        final long now = System.nanoTime();
        // Seconds to nanoseconds: a 30 s TTL is 30_000_000_000. A TTL of 0 re-evaluates on every
        // call.
        final long ttlNanos = properties.getContentCheckTtlSeconds() * 1_000_000_000L;
        final Memo memo = memos.get(site.id());
        // nanoTime values are compared only as a difference, never as absolute times.
        if (memo != null && now - memo.takenAtNanos() < ttlNanos) {
            return memo.result();
        }
        final SiteHealth.ContentCheck result = evaluate(site);
        // Two concurrent misses may both evaluate; the later put replaces the earlier memo.
        memos.put(site.id(), new Memo(result, now));
        return result;
    }

    private SiteHealth.ContentCheck evaluate(final Site site) {
        // The cheaper routing lookup runs first, so a site missing both reports MISSING_HOME.
        if (routing.find(site, "/").isEmpty()) {
            return SiteHealth.ContentCheck.MISSING_HOME;
        }
        final Path master = layout.siteDir(site.id()).resolve("templates").resolve(MASTER);
        return Files.exists(master) ? SiteHealth.ContentCheck.OK : SiteHealth.ContentCheck.MISSING_MASTER;
    }

    @EventListener
    @Order(KernelEventOrder.DERIVED)
    public void onSiteChanged(final SiteChangedEvent event) {
        // A null site id means any site may have changed, so every memo is dropped.
        if (event.siteId() == null) {
            memos.clear();
        } else {
            memos.remove(event.siteId());
        }
    }

    private record Memo(SiteHealth.ContentCheck result, long takenAtNanos) {
    }
}
