package mx.raldaro.runway.console;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.PluginPermissionDecl;
import mx.raldaro.runway.plugin.PluginRuntime;
import mx.raldaro.runway.storage.PathSafety;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Humanizes RBAC permission keys for the operator console templates
 * (exposed as the bean {@code permissionLabelResolver}).
 *
 * <p>A permission declared by a plugin may carry its own {@code "label"}; that
 * is checked first, and a key with no declared label falls back to an
 * {@code op.perm.<key>} message resource.</p>
 */
@Component("permissionLabelResolver")
public class PermissionLabelResolver {

    private final OperatorMessageSource messages;
    /**
     * Permission key ({@link mx.raldaro.runway.storage.PathSafety#compoundKey compound}
     * of plugin id and permission id) → its declared label, gathered once from the
     * loaded plugin descriptors. A permission with no declared label is absent, so
     * {@link #label} falls back to its {@code op.perm.<key>} resource.
     */
    private final Map<String, String> pluginLabelKeys;

    public PermissionLabelResolver(OperatorMessageSource messages, ObjectProvider<PluginRuntime> pluginRuntime) {
        this.messages = messages;
        this.pluginLabelKeys = buildPluginLabelKeys(pluginRuntime);
    }

    private static Map<String, String> buildPluginLabelKeys(ObjectProvider<PluginRuntime> pluginRuntime) {
        // With no PluginRuntime bean an empty runtime is used. The map is then empty and every
        // label falls back to op.perm.<key>.
        PluginRuntime runtime = pluginRuntime.getIfAvailable(() -> PluginRuntime.empty(PermissionLabelResolver.class.getClassLoader()));
        Map<String, String> map = new HashMap<>();
        for (LoadedPlugin plugin : runtime.loaded()) {
            for (PluginPermissionDecl decl : plugin.descriptor().permissions()) {
                // Blank labels are skipped so those keys keep the op.perm fallback. A repeated
                // compound key keeps the last label seen.
                if (decl.label() != null && !decl.label().isBlank()) {
                    map.put(PathSafety.compoundKey(plugin.id(), decl.id()), decl.label());
                }
            }
        }
        // The map is built once at construction and is immutable, so later plugin changes are not
        // seen here.
        return Map.copyOf(map);
    }

    /**
     * The human label for a permission key: a plugin-declared label, else the
     * {@code op.perm.<key>} message resource, else the raw key.
     */
    public String label(String permissionKey, Locale locale) {
        // The declared label is passed as a message code. If no resource exists under that code or
        // under op.perm.<key>, the raw permission key is returned.
        String resourceKey = pluginLabelKeys.getOrDefault(permissionKey, "op.perm." + permissionKey);
        return messages.getMessage(resourceKey, null, permissionKey, locale);
    }

    /** A comma-separated join of the labels of the given keys, or an em dash when there are none. */
    public String joinHeld(List<String> heldKeys, Locale locale) {
        // A null or empty list gives an em dash rather than an empty string.
        if (heldKeys == null || heldKeys.isEmpty()) return "\u2014";
        return heldKeys.stream().map(key -> label(key, locale)).collect(Collectors.joining(", "));
    }
}
