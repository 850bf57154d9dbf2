/*
 * Classifies request paths as platform traffic that bandwidth and request metrics skip, by
 * delegating to the operator realm check and to namespace checks for the health and reload paths.
 */
package mx.raldaro.runway.web;

/**
 * Paths whose traffic belongs to the platform rather than to a site: the operator realm
 * ({@link AppRealmPaths}), the health probe and the reload endpoints. They are never counted
 * against a site's bandwidth nor recorded in its request metrics.
 */
public final class UnmeteredPaths {

    private UnmeteredPaths() {}

    /** True for a platform path; a null path is metered like any other. */
    public static boolean isUnmetered(String path) {
        // Null answers false, so such a request is counted.
        return path != null
                && (AppRealmPaths.isAppRealm(path)
                        || AppRealmPaths.inNamespace(path, SiteHealthPaths.PATH)
                        || AppRealmPaths.inNamespace(path, SiteReloadPaths.PREFIX));
    }
}
