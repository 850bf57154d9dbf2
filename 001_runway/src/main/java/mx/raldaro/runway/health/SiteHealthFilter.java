package mx.raldaro.runway.health;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.RequestPaths;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Serves {@code GET|HEAD /__health} for the site the request's host resolves to.
 *
 * <p>Every other method gets 405 with {@code Allow: GET, HEAD}. A host that does not
 * resolve to a configured site answers 404.
 *
 * <p>Body contract: {@code {"status": up|degraded|down, "state"?, "site"?, "checks"?, "time"}}.
 * The {@code state}/{@code site}/{@code checks} dimensions are included only for callers
 * that present the configured bearer token (see {@link #detailAuthorized}); other callers
 * get the status plus time only. A DOWN verdict answers 503, with {@code Retry-After}
 * when the verdict is retryable.
 */
public class SiteHealthFilter extends OncePerRequestFilter {

    private static final String BEARER = "Bearer ";
    private static final String JSON = "application/json;charset=UTF-8";

    private final SiteResolver siteResolver;
    private final SiteHealthService health;
    private final HealthProperties properties;

    public SiteHealthFilter(final SiteResolver siteResolver, final SiteHealthService health,
                            final HealthProperties properties) {
        this.siteResolver = siteResolver;
        this.health = health;
        this.properties = properties;
    }

    @Override
    protected boolean shouldNotFilter(final HttpServletRequest request) {
        // Only the normalized path /__health is served.
        return !"/__health".equals(RequestPaths.normalized(request));
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain chain) throws ServletException, IOException {
        // The method check comes before host resolution, so POST to an unknown host gets 405, not
        // 404.
        if (!"GET".equalsIgnoreCase(request.getMethod()) && !"HEAD".equalsIgnoreCase(request.getMethod())) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            response.setHeader("Allow", "GET, HEAD");
            // The 405 body carries no time field.
            write(request, response, "{\"status\":\"unknown\"}");
            return;
        }
        // An unresolved host answers 404; no site is synthesized for it.
        final Optional<Site> site = siteResolver.resolveExplicit(request.getServerName());
        if (site.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            write(request, response, "{\"status\":\"unknown\",\"time\":\"" + now() + "\"}");
            return;
        }
        final SiteHealth verdict = health.evaluate(site.get());
        if (verdict.down()) {
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            if (verdict.retryable()) {
                // 3600 seconds is one hour.
                response.setHeader("Retry-After", "3600");
            }
        } else {
            response.setStatus(HttpServletResponse.SC_OK);
        }
        // The status and headers are set before the body is built; detail affects only the body.
        write(request, response, body(verdict, site.get(), detailAuthorized(request)));
    }

    private String body(final SiteHealth verdict, final Site site, final boolean detail) {
        final StringBuilder json = new StringBuilder(160);
        // Constants are lowercased: DEGRADED becomes "degraded", OVER_QUOTA becomes "over_quota".
        json.append("{\"status\":\"").append(token(verdict.status().name())).append('"');
        if (detail) {
            json.append(",\"state\":\"").append(token(verdict.state().name())).append('"')
                    .append(",\"site\":\"").append(site.id()).append('"')
                    .append(",\"checks\":{\"content\":\"").append(token(verdict.content().name()))
                    .append("\",\"admin\":\"").append(token(verdict.admin().name())).append("\"}");
        }
        return json.append(",\"time\":\"").append(now()).append("\"}").toString();
    }

    private static String token(final String constant) {
        return constant.toLowerCase(Locale.ROOT);
    }

    private static String now() {
        return Instant.now().toString();
    }

    /**
     * Detail is only available when configured, and only to callers whose
     * {@code Authorization: Bearer} token matches the configured one (compared in
     * constant time).
     */
    private boolean detailAuthorized(final HttpServletRequest request) {
        if (!properties.detailAvailable()) {
            return false;
        }
        final String header = request.getHeader("Authorization");
        // The scheme match is case-sensitive and needs exactly one space, so "bearer x" gets no
        // detail.
        if (header != null && header.startsWith(BEARER)) {
            // Compares the UTF-8 bytes without stopping at the first mismatch.
            return MessageDigest.isEqual(
                    header.substring(BEARER.length()).getBytes(StandardCharsets.UTF_8),
                    properties.getToken().getBytes(StandardCharsets.UTF_8));
        }
        return false;
    }

    private void write(final HttpServletRequest request, final HttpServletResponse response,
                       final String json) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters.
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        response.setContentType(JSON);
        response.setContentLength(body.length);
        // no-store keeps caches from replaying an old verdict.
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("X-Robots-Tag", "noindex, nofollow");
        // HEAD gets the same status, headers and Content-Length, but no body.
        if (!"HEAD".equalsIgnoreCase(request.getMethod())) {
            response.getOutputStream().write(body);
        }
    }
}
