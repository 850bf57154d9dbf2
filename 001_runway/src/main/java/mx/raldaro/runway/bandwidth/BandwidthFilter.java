package mx.raldaro.runway.bandwidth;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.RequestPaths;
import mx.raldaro.runway.web.UnmeteredPaths;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Meters each served request against the site it was addressed to.
 */
public class BandwidthFilter extends OncePerRequestFilter {

    private final SiteResolver siteResolver;
    private final BandwidthService bandwidth;

    public BandwidthFilter(SiteResolver siteResolver, BandwidthService bandwidth) {
        this.siteResolver = siteResolver;
        this.bandwidth = bandwidth;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // Excluded paths skip the counting wrapper entirely and leave no record, not even a zero
        // one.
        if (isExcluded(RequestPaths.normalized(request))) {
            chain.doFilter(request, response);
            return;
        }

        CountingResponseWrapper counting = new CountingResponseWrapper(response);
        try {
            chain.doFilter(request, counting);
            // Flush so the byte count is complete before it is read. A chain that throws leaves
            // the response uncommitted, so the container can still send its error page.
            counting.flushBuffer();
        } finally {
            // Recorded in finally, so a request whose chain or flush throws is still metered.
            // Requests to hosts that resolve to no site are served but never recorded.
            Site site = siteResolver.resolve(request.getServerName()).orElse(null);
            if (site != null) {
                // getContentLengthLong returns -1 when the length is unknown, which counts as 0
                // inbound bytes.
                long in = Math.max(0, request.getContentLengthLong());
                bandwidth.record(site.id(), in, counting.bytesWritten());
            }
        }
    }

    /** Requests that are never metered. */
    private static boolean isExcluded(String path) {
        return UnmeteredPaths.isUnmetered(path);
    }
}
