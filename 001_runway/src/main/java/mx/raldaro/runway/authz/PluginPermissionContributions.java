package mx.raldaro.runway.authz;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.PluginPermissionDecl;
import mx.raldaro.runway.plugin.PluginRuntime;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.storage.PathSafety;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The permissions contributed by loaded plugins: each declared permission becomes grantable under
 * a plugin-compound key, and its default roles become seed rows for the matching realm's seed role.
 */
@Component
public class PluginPermissionContributions {

    private static final Logger log = LoggerFactory.getLogger(PluginPermissionContributions.class);

    private final List<Permission> grantable;
    private final Map<String, Set<String>> defaultsByRole;

    /** Uses the plugin runtime when available, otherwise an empty runtime (no plugins). */
    @Autowired
    public PluginPermissionContributions(ObjectProvider<PluginRuntime> runtimeProvider) {
        // With no PluginRuntime bean, an empty runtime is used, so no plugin permissions or role
        // defaults are contributed.
        this(runtimeProvider.getIfAvailable(
                () -> PluginRuntime.empty(PluginPermissionContributions.class.getClassLoader())).loaded());
    }

    public PluginPermissionContributions(List<LoadedPlugin> loaded) {
        List<Permission> permissions = new ArrayList<>();
        Map<String, Set<String>> defaults = new LinkedHashMap<>();
        for (LoadedPlugin plugin : loaded) {
            for (PluginPermissionDecl decl : plugin.descriptor().permissions()) {
                // Namespaced by plugin id, so two plugins declaring the same permission id yield
                // distinct keys.
                String key = PathSafety.compoundKey(plugin.id(), decl.id());
                // Default roles are checked before the permission is added. A reserved role aborts
                // construction and the whole bean fails.
                collectDefaultRoles(plugin.id(), key, decl.realm(), decl.defaultRoles(), defaults);
                permissions.add(new Permission(key, decl.realm()));
            }
        }
        this.grantable = List.copyOf(permissions);
        // Each role's key set is frozen before the map itself is frozen, so callers get fully
        // immutable data.
        defaults.replaceAll((role, keys) -> Set.copyOf(keys));
        this.defaultsByRole = Map.copyOf(defaults);
    }

    /** The plugin permissions, all grantable. */
    public List<Permission> grantable() {
        return grantable;
    }

    /** Role name to the plugin permission keys seeded into it. */
    public Map<String, Set<String>> defaultsByRole() {
        return defaultsByRole;
    }

    /**
     * Records {@code key} against each default role that is the seed role of its realm. A reserved
     * role fails loudly; any other role is ignored with a warning.
     */
    private static void collectDefaultRoles(String pluginId, String key, Realm realm, List<String> defaultRoles,
            Map<String, Set<String>> into) {
        for (String role : defaultRoles) {
            // The reserved check runs before the seed-role check, so a reserved name always throws
            // and is never seeded.
            if (ReservedRoles.isReserved(role)) {
                throw new IllegalStateException("plugin '" + pluginId + "' permission '" + key
                        + "' defaults to reserved role '" + role + "' \u2014 a plugin may not grant an admin tier");
            }
            if (isSeedRoleFor(role, realm)) {
                into.computeIfAbsent(role, k -> new LinkedHashSet<>()).add(key);
                continue;
            }
            log.warn("plugin '{}' permission '{}' defaultRoles names unknown/cross-realm role '{}' \u2014 ignoring",
                    pluginId, key, role);
        }
    }

    private static boolean isSeedRoleFor(String role, Realm realm) {
        // Application-realm permissions seed only SYSTEMOPERATOR, and every other realm seeds only
        // OPERATOR. Example: a tenant permission naming SYSTEMOPERATOR is warned about and
        // ignored.
        return realm == Realm.APPLICATION ? "SYSTEMOPERATOR".equals(role) : "OPERATOR".equals(role);
    }
}
