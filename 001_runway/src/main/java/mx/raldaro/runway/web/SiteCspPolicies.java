package mx.raldaro.runway.web;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import mx.raldaro.runway.site.SiteCspService;

/**
 * The per-site CSP policies: maps a site id to its policy header value, built
 * from the site's live additions in {@link SiteCspService}, or {@code null}
 * when the site has no additions.
 *
 * <p>Policies are cached per distinct set of additions, so a change in the
 * additions changes the cache key and the old policy is not served again.
 */
public final class SiteCspPolicies implements Function<String, String> {

    /** Bound on the cached policies; the cache is cleared once it is exceeded. */
    static final int MAX_CACHED = 1000;

    private final RunwayCspProperties properties;
    private final List<String> pluginHosts;
    private final SiteCspService sites;
    /** One built policy per distinct additions map. */
    private final Map<Map<String, List<String>>, String> built = new ConcurrentHashMap<>();

    /**
     * @param properties builds the policy
     * @param pluginHosts the plugin hosts passed to the policy builder
     * @param sites the source of per-site additions
     */
    public SiteCspPolicies(RunwayCspProperties properties, List<String> pluginHosts, SiteCspService sites) {
        this.properties = properties;
        // The host list is frozen at construction. A later change by the caller is not seen.
        this.pluginHosts = List.copyOf(pluginHosts);
        this.sites = sites;
    }

    /**
     * The header value for the site, or {@code null} when the site has no
     * additions.
     *
     * @param siteId the serving site's id
     * @return the per-site policy header value, or {@code null}
     */
    @Override
    public String apply(String siteId) {
        Map<String, List<String>> additions = sites.additions(siteId);
        if (additions.isEmpty()) {
            return null;
        }
        // The cache is cleared wholesale, not trimmed. Concurrent inserts can push it a little
        // past MAX_CACHED before the next check.
        if (built.size() > MAX_CACHED) {
            built.clear();
        }
        // The key is an immutable copy of the map, so later changes to the service's map cannot
        // disturb a cached entry.
        return built.computeIfAbsent(Map.copyOf(additions), key -> properties.buildPolicy(pluginHosts, key));
    }
}
