package mx.raldaro.runway.site;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.platform.PlatformSettingsStore;

import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Maps request hosts to {@linkplain Site sites} and exposes a per-request current site.
 * <p>
 * Hosts are matched case-insensitively, and any port in the host header is ignored (so
 * {@code example.com:8080} matches a site registered as {@code example.com}). An unrecognized host
 * resolves to the {@linkplain #resolve default site} ({@code defaultSite} of
 * {@link PlatformSettingsStore#get()}) when it is active; {@link #resolveExplicit} has no fallback.
 * Later sites in store order do not override hosts already claimed by an earlier site.
 * <p>
 * The host index is built lazily and dropped whenever a {@link SiteChangedEvent} is published, so newly
 * created or re-hosted sites route immediately.
 * <p>
 * The current site is bound per HTTP request by {@link SiteContextFilter}. It is stored in a plain
 * {@link ThreadLocal}, so it is only visible to code running on the request's own thread.
 */
@Component
public class SiteResolver {

    private final SiteStore sites;
    private final PlatformSettingsStore platform;
    /**
     * A plain ThreadLocal is not inherited, so threads spawned by the request see no current site.
     */
    private final ThreadLocal<Site> current = new ThreadLocal<>();

    /** Lazily built normalized-host to site-id map; volatile for safe publication, cleared on site changes. */
    private volatile Map<String, String> hostIndex;

    public SiteResolver(SiteStore sites, PlatformSettingsStore platform) {
        this.sites = Objects.requireNonNull(sites, "sites");
        this.platform = Objects.requireNonNull(platform, "platform");
    }

    /**
     * Resolves a request host to its site, falling back to the platform default site for an unrecognized
     * or missing host — as long as that default is set and active.
     *
     * @param host the raw host header value (port tolerated)
     * @return the owning/default site, or empty when nothing matches and no usable default is configured
     */
    public Optional<Site> resolve(String host) {
        if (host != null) {
            String siteId = index().get(normalizeHost(host));
            if (siteId != null) {
                // A matched host returns its site whatever its status. If the site can no longer
                // be found, the result is empty, with no default fallback.
                return sites.find(siteId);
            }
        }
        // A null or unmatched host falls back to the default site, but only if that site is set,
        // exists and is active.
        return platform.get().defaultSite().flatMap(sites::find).filter(Site::active);
    }

    /**
     * Resolves a request host to its site by exact match <strong>only</strong>, without the default-site
     * fallback of {@link #resolve}.
     *
     * @param host the raw host header value (port tolerated)
     * @return the site whose hosts contain that host, or empty when unrecognized or {@code null}
     */
    public Optional<Site> resolveExplicit(String host) {
        if (host == null) {
            return Optional.empty();
        }
        String siteId = index().get(normalizeHost(host));
        return siteId == null ? Optional.empty() : sites.find(siteId);
    }

    /**
     * Binds the site for the current request.
     *
     * @param site the site to bind; must not be {@code null}
     */
    public void bind(Site site) {
        // Binding replaces any site already bound on this thread.
        current.set(Objects.requireNonNull(site, "site"));
    }

    /**
     * Returns the bound site for the current request, if any.
     *
     * @return the bound site, or empty when no request context is active
     */
    public Optional<Site> current() {
        return Optional.ofNullable(current.get());
    }

    /** Clears the bound site for the current request. Must be called from a {@code finally} block. */
    public void clear() {
        current.remove();
    }

    /**
     * Drops the cached host index when any site's control-plane state changes, so the next lookup
     * rebuilds it.
     */
    @EventListener
    @Order(KernelEventOrder.STORES)
    public synchronized void onSiteChanged(SiteChangedEvent event) {
        // This is synchronized with the build in index(), so an index built from pre-change data
        // cannot be stored after this clear.
        this.hostIndex = null;
    }

    private Map<String, String> index() {
        // The volatile field is read once into a local, so a concurrent clear cannot make this
        // method return null.
        Map<String, String> snapshot = hostIndex;
        if (snapshot == null) {
            synchronized (this) {
                snapshot = hostIndex;
                if (snapshot == null) {
                    snapshot = buildIndex();
                    hostIndex = snapshot;
                }
            }
        }
        return snapshot;
    }

    private Map<String, String> buildIndex() {
        Map<String, String> map = new HashMap<>();
        for (Site site : sites.findAll()) {
            for (String host : site.hosts()) {
                // With putIfAbsent, the first site in findAll order wins a host that several sites
                // list.
                map.putIfAbsent(normalizeHost(host), site.id());
            }
        }
        // The immutable copy is shared by all readers without locking.
        return Map.copyOf(map);
    }

    /** Lowercases, trims, and strips any port suffix so matching is case- and port-insensitive. */
    private static String normalizeHost(String host) {
        String h = host.toLowerCase(Locale.ROOT).trim();
        // Trimming happens before the colon is stripped. For example, " Example.COM:8080" becomes
        // "example.com".
        int colon = h.indexOf(':');
        return colon >= 0 ? h.substring(0, colon) : h;
    }
}
