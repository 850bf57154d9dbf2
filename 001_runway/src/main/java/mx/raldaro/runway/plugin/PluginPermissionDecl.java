package mx.raldaro.runway.plugin;

import java.util.List;

import mx.raldaro.runway.spi.model.Realm;

/**
 * A plugin-declared permission in the given realm, granted by default to {@code defaultRoles}.
 */
public record PluginPermissionDecl(String id, Realm realm, String label, List<String> defaultRoles) {

    public PluginPermissionDecl {
        // Null becomes an empty list. Otherwise the list is copied unmodifiable, and a null role
        // throws NullPointerException.
        defaultRoles = defaultRoles == null ? List.of() : List.copyOf(defaultRoles);
    }
}
