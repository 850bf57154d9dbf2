package mx.raldaro.runway.web;

/**
 * Paths of the {@code /__reload} endpoints: the per-site reload at
 * {@code /__reload/site/<siteId>} and the all-sites reload.
 */
public final class SiteReloadPaths {

    /** The {@code /__reload} namespace. */
    public static final String PREFIX = "/__reload";
    /** Per-site reload prefix; the trailing segment is the site id. */
    public static final String SITE = "/__reload/site/";
    /** The all-sites reload endpoint. */
    public static final String ALL = "/__reload/sites";

    private SiteReloadPaths() {}

    /**
     * The target site id carried by a {@code /__reload/site/<siteId>} path, or
     * {@code null} when {@code path} is not that shape. An empty id or one
     * containing a further {@code /} yields {@code null}.
     *
     * @param path the request path
     * @return the site id, or {@code null}
     */
    public static String siteIdOf(String path) {
        if (path == null || !path.startsWith(SITE)) {
            return null;
        }
        String id = path.substring(SITE.length());
        // "/__reload/site/a" gives "a". "/__reload/site/", "/__reload/site/a/b" and
        // "/__reload/sites" (no slash after "site") give null.
        return id.isEmpty() || id.indexOf('/') >= 0 ? null : id;
    }
}
