/*
 * Times every request outside the unmetered paths and records the duration on one Micrometer timer
 * per site id and status-class outcome. The site is resolved from the server name only after the
 * chain returns. The timer is built and registered on each request; Micrometer hands back the
 * existing timer for a name and tag set that is already registered.
 */
package mx.raldaro.runway.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.RequestPaths;
import mx.raldaro.runway.web.UnmeteredPaths;

import org.springframework.web.filter.OncePerRequestFilter;

/// Request counts and latency broken down by site and outcome. Requests whose host resolves to no
/// site are not recorded, and unmetered paths are skipped entirely.
public class SiteRequestMetricsFilter extends OncePerRequestFilter {

    private static final String METER = "runway.http.server.requests";

    private final SiteResolver siteResolver;
    private final MeterRegistry registry;

    public SiteRequestMetricsFilter(SiteResolver siteResolver, MeterRegistry registry) {
        this.siteResolver = siteResolver;
        this.registry = registry;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // Excluded paths skip both the clock and the site lookup.
        if (isExcluded(RequestPaths.normalized(request))) {
            chain.doFilter(request, response);
            return;
        }

        long start = System.nanoTime();
        try {
            chain.doFilter(request, response);
        } finally {
            // Hosts matching no site record nothing, which keeps the site tag limited to
            // resolvable site ids.
            Site site = siteResolver.resolve(request.getServerName()).orElse(null);
            if (site != null) {
                Timer.builder(METER)
                        .description("Per-site HTTP request count and latency")
                        .tag("site", site.id())
                        .tag("outcome", outcome(response.getStatus()))
                        .register(registry)
                        .record(System.nanoTime() - start, TimeUnit.NANOSECONDS);
            }
        }
    }

    private static String outcome(int status) {
        // Example: 404 / 100 is 4, giving client_error; a status of 0 or 600 gives unknown.
        return switch (status / 100) {
            case 1 -> "informational";
            case 2 -> "success";
            case 3 -> "redirection";
            case 4 -> "client_error";
            case 5 -> "server_error";
            default -> "unknown";
        };
    }

    private static boolean isExcluded(String path) {
        return UnmeteredPaths.isUnmetered(path);
    }
}
