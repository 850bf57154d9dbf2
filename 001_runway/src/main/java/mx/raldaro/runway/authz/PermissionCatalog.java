package mx.raldaro.runway.authz;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mx.raldaro.runway.spi.model.Realm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The registry of declared {@link Permission permissions}.
 *
 * <ul>
 *   <li><b>Declared</b> ({@link #isDeclared}) — any known permission key.</li>
 *   <li><b>Grantable</b> ({@link #isGrantable}) — a declared permission that may be granted and
 *       is listed by {@link #grantable(Realm)}. Reserved permissions are declared but not
 *       grantable.</li>
 * </ul>
 */
@Component
public class PermissionCatalog {

    /**
     * Filled only inside the constructors and not modified afterwards.
     */
    private final Map<String, Permission> byKey = new LinkedHashMap<>();
    private final Set<Permission> grantable = new LinkedHashSet<>();
    private final Set<Permission> privileged = new LinkedHashSet<>();
    private final Map<String, Set<String>> defaultsByRole;

    /** Kernel-only catalog: the baseline, with no role defaults. */
    public PermissionCatalog() {
        // This catalog has no plugin permissions, so defaultsForRole is always empty.
        seedKernelBaseline();
        this.defaultsByRole = Map.of();
    }

    /**
     * The kernel baseline plus every plugin-contributed permission as grantable, with the plugins'
     * role defaults.
     */
    @Autowired
    public PermissionCatalog(PluginPermissionContributions pluginPermissions) {
        // The baseline is seeded first, so a plugin key equal to a kernel key throws in declare
        // rather than replacing the kernel permission.
        seedKernelBaseline();
        // Every plugin permission is grantable; plugins cannot contribute reserved ones.
        for (Permission permission : pluginPermissions.grantable()) {
            grant(permission);
        }
        this.defaultsByRole = pluginPermissions.defaultsByRole();
    }

    /** The permission keys plugins default into the named role, empty when none. */
    public Set<String> defaultsForRole(String roleName) {
        return defaultsByRole.getOrDefault(roleName, Set.of());
    }

    /** The roles some plugin defaults permissions into. */
    public Set<String> rolesWithDefaults() {
        // An immutable copy of the role names, without their keys.
        return Set.copyOf(defaultsByRole.keySet());
    }

    /** Declares all kernel permissions: the grantable set plus the reserved surface. */
    private void seedKernelBaseline() {
        // --- Tenancy realm, grantable ---
        grant(Permissions.EDIT_PAGES,
                Permissions.DISABLE_PAGES,
                Permissions.CONFIGURE_SITE,
                Permissions.MAINTENANCE_MODE,
                Permissions.MANAGE_USERS,
                Permissions.DELETE_USERS,
                Permissions.MANAGE_DOCUMENTS,
                Permissions.MANAGE_BACKUPS,
                Permissions.APPROVE_PAGES,
                Permissions.VIEW_SITE_INSIGHTS);
        // --- Application realm, grantable ---
        grant(Permissions.VIEW_APP_DASHBOARD,
                Permissions.VIEW_TENANCIES,
                Permissions.MANAGE_STYLES,
                Permissions.MANAGE_SITE_HOSTS,
                Permissions.VIEW_BANDWIDTH,
                Permissions.VIEW_AUDIT);
        // --- Reserved: declared but not grantable ---
        reserve(Permissions.MANAGE_TENANCIES,
                Permissions.MANAGE_TENANT_MASTERS,
                Permissions.MANAGE_APP_USERS,
                Permissions.CONFIGURE_PLATFORM,
                Permissions.MANAGE_PLUGINS,
                Permissions.MANAGE_PROTECTION);
    }

    /** The declared permission for a key, if any. */
    public Optional<Permission> find(String key) {
        return Optional.ofNullable(byKey.get(key));
    }

    /** Whether a key is declared. */
    public boolean isDeclared(String key) {
        return byKey.containsKey(key);
    }

    /** Whether the permission may be granted. */
    public boolean isGrantable(Permission permission) {
        // Membership uses record equality, so a permission with a matching key but a different
        // realm is not grantable.
        return grantable.contains(permission);
    }

    /** The grantable permissions of the given realm; never the reserved ones. */
    public Set<Permission> grantable(Realm realm) {
        // A fresh mutable set on each call, in declaration order: kernel baseline first, then
        // plugins in contribution order.
        Set<Permission> inRealm = new LinkedHashSet<>();
        for (Permission permission : grantable) {
            if (permission.realm() == realm) {
                inRealm.add(permission);
            }
        }
        return inRealm;
    }

    /** Every declared permission (baseline plus plugin), across all realms. */
    public Set<Permission> all() {
        // An immutable copy with no defined iteration order.
        return Set.copyOf(byKey.values());
    }

    /** Declares and marks permissions grantable. */
    private void grant(Permission... permissions) {
        for (Permission permission : permissions) {
            declare(permission);
            grantable.add(permission);
        }
    }

    /** Declares permissions but keeps them out of the grantable set. */
    private void reserve(Permission... permissions) {
        for (Permission permission : permissions) {
            declare(permission);
            privileged.add(permission);
        }
    }

    private void declare(Permission permission) {
        // Uniqueness is by key alone. A second permission with an existing key throws even if its
        // realm differs, and this fails catalog construction.
        if (byKey.putIfAbsent(permission.key(), permission) != null) {
            throw new IllegalStateException("duplicate permission key: " + permission.key());
        }
    }
}
