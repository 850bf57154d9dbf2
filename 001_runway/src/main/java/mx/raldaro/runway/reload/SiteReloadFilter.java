package mx.raldaro.runway.reload;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.List;

import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.web.RequestPaths;
import mx.raldaro.runway.web.SiteReloadPaths;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Admin endpoint that re-reads a site's config on demand by evicting the site from
 * the store and republishing a site-changed event.
 *
 * <p><strong>Inert by default.</strong> Both of these must hold before anything happens:
 * <ol>
 *   <li>{@link ReloadProperties#active()} is true.</li>
 *   <li>The caller is loopback AND presents the configured bearer token.</li>
 * </ol>
 *
 * <p>The gate is loopback first and token second, so a caller on the network cannot
 * even probe for the token.
 */
public class SiteReloadFilter extends OncePerRequestFilter {

    /**
     * The trailing space is part of the prefix, and the scheme match is case-sensitive.
     */
    private static final String BEARER = "Bearer ";
    private static final String JSON = "application/json;charset=UTF-8";

    private final SiteReloadService reloads;
    private final ReloadProperties properties;

    public SiteReloadFilter(SiteReloadService reloads, ReloadProperties properties) {
        this.reloads = reloads;
        this.properties = properties;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Uses the same normalized path that doFilterInternal routes on; a null path skips the
        // filter.
        String path = RequestPaths.normalized(request);
        // Not OUR path? Don't touch the request.
        return path == null || !path.startsWith("/__reload");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // ── Gate 1: armed at all, and called from loopback? Read per-request. ──
        if (!properties.active() || !isLoopback(request.getRemoteAddr())) {
            // 404, not 401/403 — an unarmed or non-loopback caller learns nothing about
            // the endpoint's existence.
            send(response, HttpServletResponse.SC_NOT_FOUND, "{\"error\":\"not found\"}");
            // Returning without calling the chain means no downstream filter or servlet sees the
            // request.
            return;
        }

        // ── Gate 2: the token. ──
        if (!tokenMatches(request.getHeader("Authorization"))) {
            // Only loopback callers on an armed endpoint can get this 403.
            send(response, HttpServletResponse.SC_FORBIDDEN, "{\"error\":\"invalid token\"}");
            return;
        }

        // Checked after the token, so a tokenless GET gets 403, not 405.
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            response.setHeader("Allow", "POST");
            send(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "{\"error\":\"use POST\"}");
            return;
        }

        String path = RequestPaths.normalized(request);

        // ── POST /__reload/sites — reload every site. ──
        if ("/__reload/sites".equals(path)) {
            // Body looks like {"reloaded":["a","b"],"count":2,"time":"…"}; with no sites it is an
            // empty array and count 0.
            java.util.List<String> ids = reloads.reloadAll();
            StringBuilder json = new StringBuilder("{\"reloaded\":[");
            for (int i = 0; i < ids.size(); i++) {
                // A comma goes before every element except the first.
                json.append(i == 0 ? "" : ",").append('"').append(ids.get(i)).append('"');
            }
            json.append("],\"count\":").append(ids.size())
                .append(",\"time\":\"").append(now()).append("\"}");
            send(response, HttpServletResponse.SC_OK, json.toString());
            return;
        }

        // ── POST /__reload/sites/{id} — single-site reload. ──
        String siteId = SiteReloadPaths.siteIdOf(path);
        // Guard against path traversal: reject an unsafe id before it reaches the store.
        if (siteId == null || !PathSafety.isSafeId(siteId)) {
            // Same 404 body as an unknown site, so an unsafe id cannot be told apart from a
            // missing one.
            send(response, HttpServletResponse.SC_NOT_FOUND, "{\"error\":\"no such site\"}");
            return;
        }

        if (!reloads.reload(siteId)) {
            send(response, HttpServletResponse.SC_NOT_FOUND, "{\"error\":\"no such site\"}");
            return;
        }
        send(response, HttpServletResponse.SC_OK,
                "{\"reloaded\":\"" + siteId + "\",\"time\":\"" + now() + "\"}");
    }

    /** True only for a loopback PEER address — not a client-supplied header. */
    private static boolean isLoopback(String remoteAddress) {
        if (remoteAddress == null || remoteAddress.isBlank()) {
            return false;
        }
        try {
            return InetAddress.getByName(remoteAddress).isLoopbackAddress();
        } catch (UnknownHostException | SecurityException notLoopback) {
            // An unparseable or unresolvable peer address is not loopback. Fail closed.
            return false;
        }
    }

    private boolean tokenMatches(String header) {
        if (header == null || !header.startsWith(BEARER)) {
            return false;
        }
        // Comparison time does not depend on where the first differing byte is.
        return MessageDigest.isEqual(
                header.substring(BEARER.length()).getBytes(StandardCharsets.UTF_8),
                properties.getToken().getBytes(StandardCharsets.UTF_8));
    }

    /** ISO-8601 wall-clock timestamp for the response body. */
    private static String now() {
        // UTC, ending in "Z".
        return Instant.now().toString();
    }

    private static void send(HttpServletResponse response, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        response.setStatus(status);
        response.setContentType(JSON);
        // Byte count, not character count, since UTF-8 characters can take several bytes.
        response.setContentLength(bytes.length);
        // Keeps reload responses out of any cache.
        response.setHeader("Cache-Control", "no-store");
        response.getOutputStream().write(bytes);
    }
}
