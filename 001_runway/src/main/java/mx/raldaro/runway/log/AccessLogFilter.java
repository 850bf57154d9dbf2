/*
 * Times each request around the rest of the filter chain and, once the chain returns or throws,
 * writes one line to a shared logger. When an earlier stage has set a site id attribute, it also
 * writes a per-site access entry through SiteLogService. Paths under the internal prefixes skip
 * both timing and logging. Whether the user agent is logged is fixed at construction.
 */
package mx.raldaro.runway.log;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import mx.raldaro.runway.web.ClientIp;
import mx.raldaro.runway.web.LogSafe;
import mx.raldaro.runway.web.RequestPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Logs each request (client ip, method, path, status, time) to the {@code runway.access}
 * logger and, when the request carries a {@code runway.siteId} attribute, to that site's
 * access log. Runs early in the chain (see {@link AccessLogConfig}).
 */
public class AccessLogFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger("runway.access");

    private final SiteLogService siteLog;
    private final boolean logUserAgent;

    public AccessLogFilter(SiteLogService siteLog, boolean logUserAgent) {
        this.siteLog = siteLog;
        this.logUserAgent = logUserAgent;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // Internal, app and actuator paths are not logged.
        if (isInternal(RequestPaths.normalized(request))) {
            chain.doFilter(request, response);
            return;
        }
        long startNanos = System.nanoTime();
        // The finally block still logs when a downstream filter throws, using whatever status the
        // response holds at that moment.
        try {
            chain.doFilter(request, response);
        } finally {
            // Integer division truncates, so 1,999,999 ns logs as 1ms.
            long millis = (System.nanoTime() - startNanos) / 1_000_000L;
            String ip = ClientIp.of(request);
            if (logUserAgent) {
                log.info("{} {} {} -> {} ({}ms) ua={}", ip, request.getMethod(), request.getRequestURI(),
                        response.getStatus(), millis, LogSafe.header(request.getHeader("User-Agent")));
            } else {
                log.info("{} {} {} -> {} ({}ms)", ip, request.getMethod(), request.getRequestURI(),
                        response.getStatus(), millis);
            }
            // Only a String attribute counts; a missing or non-String value skips the per-site
            // entry.
            if (request.getAttribute("runway.siteId") instanceof String siteId) {
                siteLog.access(siteId, ip, request.getMethod(), request.getRequestURI(), response.getStatus());
            }
        }
    }

    /**
     * Prefix checks on the normalized path: "/__x", "/app/login" and "/actuator/health" match,
     * while "/app" alone does not because the app prefix needs its trailing slash; a null path is
     * never internal.
     */
    static boolean isInternal(String path) {
        return path != null && (path.startsWith("/__") || path.startsWith("/app/") || path.startsWith("/actuator"));
    }
}
