package mx.raldaro.runway.site;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The canonical form of a site's base URL: the absolute public origin the site is served at,
 * {@code http(s)://host[:port]}, lower-case, with no default port and no trailing slash (links
 * are built by appending a path to it).
 */
public final class SiteBaseUrl {

    private SiteBaseUrl() {}

    /**
     * Normalizes an operator-entered base URL.
     *
     * @param raw the value as entered; null or blank clears the base URL
     * @return the normalized origin, or null for null or blank input
     * @throws IllegalArgumentException when the value is not an absolute http(s) origin (no
     *                                  host, user info, a path, query or fragment)
     */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String value = raw.trim();
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException malformed) {
            throw new IllegalArgumentException("base URL is not a valid URL: " + value);
        }
        String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("base URL must start with http:// or https://: " + value);
        }
        if (uri.getHost() == null || uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("base URL must name a host (and no user): " + value);
        }
        String path = uri.getRawPath();
        if ((path != null && !path.isEmpty() && !path.equals("/"))
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("base URL must be an origin, without path, query or fragment: "
                    + value);
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        boolean defaultPort = port < 0
                || ("http".equals(scheme) && port == 80)
                || ("https".equals(scheme) && port == 443);
        return scheme + "://" + host + (defaultPort ? "" : ":" + port);
    }
}
