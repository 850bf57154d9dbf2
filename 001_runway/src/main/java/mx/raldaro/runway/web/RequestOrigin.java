/*
 * Normalizes scheme, host and port into a single origin string, taken from either a configured
 * base URL or the request. trusted prefers the first and of reads the second, and both go through
 * origin, so the two sources give comparable strings.
 */
package mx.raldaro.runway.web;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.Locale;

/**
 * The public origin ({@code scheme://host[:port]}, no trailing slash) a page is served at, for
 * absolute links and same-origin checks.
 */
public final class RequestOrigin {

    private RequestOrigin() {}

    /**
     * The origin of a configured base URL when it has one, else the origin the request arrived
     * on. The configured base wins because the request's host is whatever the client (or a
     * proxy) sent. {@code ""} when neither gives one, or with no request.
     *
     * @param baseUrl the site's configured base URL; null or blank when none
     * @param request the current request, or null outside a request
     */
    public static String trusted(String baseUrl, HttpServletRequest request) {
        String configured = fromUrl(baseUrl);
        if (!configured.isEmpty()) {
            return configured;
        }
        return request == null ? "" : of(request);
    }

    /** The origin the request arrived on (after any trusted proxy rewrite); {@code ""} when it has none. */
    public static String of(HttpServletRequest request) {
        return origin(request.getScheme(), request.getServerName(), request.getServerPort());
    }

    /**
     * Builds an origin: scheme and host lower-cased, an IPv6 literal bracketed, and the port left
     * out when it is the scheme's default (80 for http, 443 for https) or not positive.
     * {@code ""} when the scheme or host is missing.
     */
    public static String origin(String scheme, String host, int port) {
        if (scheme == null || scheme.isBlank() || host == null || host.isBlank()) {
            return "";
        }
        String s = scheme.trim().toLowerCase(Locale.ROOT);
        String h = host.trim().toLowerCase(Locale.ROOT);
        // A colon marks an IPv6 literal. URI.getHost already returns it bracketed, so this check
        // avoids doubling the brackets, while a bare "::1" becomes "[::1]".
        if (h.indexOf(':') >= 0 && !h.startsWith("[")) {
            h = "[" + h + "]";
        }
        // URI.getPort gives -1 when no port is written, which counts here as a default port; https
        // with 443 gives no port, and with 8443 it gives ":8443".
        boolean defaultPort = port <= 0
                || ("http".equals(s) && port == 80)
                || ("https".equals(s) && port == 443);
        return defaultPort ? s + "://" + h : s + "://" + h + ":" + port;
    }

    /** The origin of an absolute http(s) URL, or {@code ""}. */
    private static String fromUrl(String url) {
        if (url == null || url.isBlank()) {
            return "";
        }
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            // Only http and https count, so a relative or other-scheme base URL falls back to the
            // request; any path or query in the base URL is dropped.
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return "";
            }
            // A URI with no host, such as an opaque one, yields "" through origin and also falls
            // back.
            return origin(scheme, uri.getHost(), uri.getPort());
        } catch (java.net.URISyntaxException malformed) {
            return "";
        }
    }
}
