package mx.raldaro.runway.bandwidth;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.AppRealmPaths;
import mx.raldaro.runway.web.RequestPaths;
import mx.raldaro.runway.web.TenantConsolePaths;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Enforces a site's outbound allowance — the throttle half of the
 * bandwidth story. {@link BandwidthFilter} counts; this refuses.
 *
 * <p>Once a site has sent more bytes out over the trailing 30 days than its
 * quota, it answers {@code 503 Service Unavailable}. The console and app realm
 * paths are exempt.
 *
 * <p>The decision is made once per request against the cached over-quota set
 * in {@link BandwidthService}.
 */
public class BandwidthLimitFilter extends OncePerRequestFilter {

    private final SiteResolver siteResolver;
    private final BandwidthService bandwidth;

    public BandwidthLimitFilter(SiteResolver siteResolver, BandwidthService bandwidth) {
        this.siteResolver = siteResolver;
        this.bandwidth = bandwidth;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        Site site = siteResolver.current().orElse(null);
        // Cheapest checks first: with no site or no quota breach the request passes without
        // normalizing the path, so only over-quota sites pay for the exemption test.
        if (site == null
                || !bandwidth.isOverQuota(site.id())
                || isExempt(RequestPaths.normalized(request))) {
            chain.doFilter(request, response);
            return;
        }

        // The chain is not called, so nothing downstream runs for a refused request. The site
        // stays refused until a snapshot tick or refreshQuotas rebuilds the set without it.
        response.setStatus(503);
        // Seconds, so one hour; the value is fixed and does not track when the site will drop back
        // under quota.
        response.setHeader("Retry-After", "3600");
        response.setContentType("text/plain;charset=UTF-8");
        response.getOutputStream().write(
                "This site has reached its bandwidth allowance. Please try again later."
                        .getBytes(StandardCharsets.UTF_8));
    }

    /** The console and the app realm are never throttled. */
    private static boolean isExempt(String path) {
        return AppRealmPaths.isAppRealm(path)
                || TenantConsolePaths.isConsole(path);
    }
}
