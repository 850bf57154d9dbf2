/*
 * Defines the kernel's permissions as Permission constants built by two helpers, one per realm:
 * ten tenant-realm keys and twelve application-realm keys. Each constant's key string equals its
 * field name. PermissionCatalog registers all of them and keeps the last six application keys
 * reserved, so they are declared but not grantable.
 */
package mx.raldaro.runway.authz;

import mx.raldaro.runway.spi.model.Realm;

/**
 * The kernel's own permissions, as typed handles.
 */
public final class Permissions {

    // ---- Tenancy realm ----------------------------------------------------------------------
    public static final Permission EDIT_PAGES = tenant("EDIT_PAGES");

    public static final Permission DISABLE_PAGES = tenant("DISABLE_PAGES");

    public static final Permission CONFIGURE_SITE = tenant("CONFIGURE_SITE");

    public static final Permission MAINTENANCE_MODE = tenant("MAINTENANCE_MODE");

    public static final Permission MANAGE_USERS = tenant("MANAGE_USERS");

    public static final Permission DELETE_USERS = tenant("DELETE_USERS");

    public static final Permission MANAGE_DOCUMENTS = tenant("MANAGE_DOCUMENTS");

    public static final Permission MANAGE_BACKUPS = tenant("MANAGE_BACKUPS");

    public static final Permission APPROVE_PAGES = tenant("APPROVE_PAGES");

    public static final Permission VIEW_SITE_INSIGHTS = tenant("VIEW_SITE_INSIGHTS");

    // ---- Application realm ------------------------------------------------------------------
    public static final Permission VIEW_APP_DASHBOARD = app("VIEW_APP_DASHBOARD");

    public static final Permission VIEW_TENANCIES = app("VIEW_TENANCIES");

    public static final Permission MANAGE_STYLES = app("MANAGE_STYLES");

    public static final Permission MANAGE_SITE_HOSTS = app("MANAGE_SITE_HOSTS");

    public static final Permission VIEW_BANDWIDTH = app("VIEW_BANDWIDTH");

    public static final Permission VIEW_AUDIT = app("VIEW_AUDIT");

    /**
     * From here on, PermissionCatalog reserves the keys: it declares them but never lists them as
     * grantable.
     */
    public static final Permission MANAGE_TENANCIES = app("MANAGE_TENANCIES");

    public static final Permission MANAGE_TENANT_MASTERS = app("MANAGE_TENANT_MASTERS");

    public static final Permission MANAGE_APP_USERS = app("MANAGE_APP_USERS");

    public static final Permission CONFIGURE_PLATFORM = app("CONFIGURE_PLATFORM");

    public static final Permission MANAGE_PLUGINS = app("MANAGE_PLUGINS");

    public static final Permission MANAGE_PROTECTION = app("MANAGE_PROTECTION");

    /**
     * Only the static constants are used, so the class is never instantiated.
     */
    private Permissions() {
    }

    /** A tenant-realm permission with the given key. */
    private static Permission tenant(String key) {
        // A blank key throws from the Permission constructor during class initialisation. Keys
        // must also be unique, because PermissionCatalog throws on a duplicate key.
        return new Permission(key, Realm.TENANT);
    }

    /** An application-realm permission with the given key. */
    private static Permission app(String key) {
        // PermissionAuthorizationManager checks application-realm permissions with a null tenancy
        // id, ignoring the resolved site.
        return new Permission(key, Realm.APPLICATION);
    }
}
