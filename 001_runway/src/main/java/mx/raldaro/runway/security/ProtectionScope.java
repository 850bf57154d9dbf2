package mx.raldaro.runway.security;

/**
 * What a login protection decision applies to: the application realm as a whole, or one site of
 * the tenant realm.
 *
 * @param realm  the login realm
 * @param siteId the site of a tenant-realm scope; {@code null} for the application realm, or when no
 *               site was resolved
 */
public record ProtectionScope(Realm realm, String siteId) {

    /** The two login realms. */
    public enum Realm {
        APPLICATION,
        TENANT
    }

    private static final ProtectionScope APPLICATION = new ProtectionScope(Realm.APPLICATION, null);

    /** The operators' realm at {@code /app/login}. */
    public static ProtectionScope application() {
        return APPLICATION;
    }

    /** The tenant realm of one site; a null site id stands for a request no site was resolved for. */
    public static ProtectionScope forSite(String siteId) {
        return new ProtectionScope(Realm.TENANT, siteId);
    }
}
