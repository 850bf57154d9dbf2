package mx.raldaro.runway.authz;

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

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Answers 503 for a quarantined tenancy's administrative surface ({@code /__admin}) while leaving
 * every other request to continue down the chain.
 *
 * <p>Quarantine is decided by {@link AuthzStoreIntegrity}; the tenancy is the one the
 * {@link SiteResolver} resolved for the request. Path matching goes through {@link RequestPaths}.
 */
public class QuarantinedSiteFilter extends OncePerRequestFilter {

    private final SiteResolver resolver;
    private final AuthzStoreIntegrity integrity;

    public QuarantinedSiteFilter(SiteResolver resolver, AuthzStoreIntegrity integrity) {
        this.resolver = resolver;
        this.integrity = integrity;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // With no resolved site, the request always continues down the chain.
        Site site = resolver.current().orElse(null);
        // All three conditions are required. Quarantined sites still serve every path outside
        // /__admin.
        if (site != null && integrity.isQuarantined(site.id())
                && RequestPaths.eitherMatches(request, QuarantinedSiteFilter::isTenantAdmin)) {
            // Fail closed for the quarantined site's administration; no body detail.
            response.setStatus(503);
            response.setContentType("text/plain;charset=UTF-8");
            response.getOutputStream()
                    .write("This site's administration is temporarily unavailable.".getBytes(StandardCharsets.UTF_8));
            // Returning without calling the chain ends the request here. No later filter or
            // handler sees it.
            return;
        }
        chain.doFilter(request, response);
    }

    /** Whether the path is in the tenancy admin namespace {@code /__admin}. */
    private static boolean isTenantAdmin(String path) {
        // Namespace matching is delegated to AppRealmPaths.
        return AppRealmPaths.inNamespace(path, "/__admin");
    }
}
