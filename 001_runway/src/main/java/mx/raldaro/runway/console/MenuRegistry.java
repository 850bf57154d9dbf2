package mx.raldaro.runway.console;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mx.raldaro.runway.authz.AuthorizationService;
import mx.raldaro.runway.authz.Permission;
import mx.raldaro.runway.authz.PermissionCatalog;
import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.PluginMenuDecl;
import mx.raldaro.runway.plugin.RunningPlugins;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.storage.PathSafety;

import org.springframework.stereotype.Component;

/**
 * The menu registry: the menu built from the {@code menu} declarations of the
 * installed plugins ({@link RunningPlugins#installed()}).
 *
 * <p>Entries are filtered by realm, render region and the caller's grant.
 * Entry order is the declaration's order, ties break on plugin id. An absent
 * icon falls back to {@link #DEFAULT_MENU_ICON}.
 */
@Component
public class MenuRegistry {

    /** The region an absent {@code region} reads as. */
    static final String DEFAULT_REGION = "menu";

    /** The fallback for an absent or blank icon. */
    static final String DEFAULT_MENU_ICON = "fa-solid fa-puzzle-piece";

    private final RunningPlugins runningPlugins;
    private final AuthorizationService authorization;
    private final PermissionCatalog catalog;

    public MenuRegistry(RunningPlugins runningPlugins, AuthorizationService authorization,
                        PermissionCatalog catalog) {
        this.runningPlugins = runningPlugins;
        this.authorization = authorization;
        this.catalog = catalog;
    }

    /**
     * One resolved menu row: a clickable label (the declaration's, or the plugin
     * id when the label is absent) plus the owning plugin.
     * {@code icon} is the final Font Awesome class string — the declaration's
     * stripped, or {@link #DEFAULT_MENU_ICON} when blank/absent.
     */
    public record MenuEntry(String label, String path, int order, String pluginId, String icon) {
    }

    /**
     * The visible entries of the default menu region for one realm and one principal —
     * the shorthand for {@code menuFor(realm, "menu", principal, tenancyId)}.
     */
    public List<MenuEntry> menuFor(Realm realm, RunwayUserDetails principal, String tenancyId) {
        return menuFor(realm, DEFAULT_REGION, principal, tenancyId);
    }

    /**
     * The visible entries of one render region for one realm and one principal.
     *
     * @param realm     the realm asking
     * @param region    the render region — {@code null}/blank reads as {@code menu}
     * @param principal the caller, or {@code null} for an anonymous request
     * @param tenancyId the site namespace an operator grant is evaluated in, or {@code null}
     */
    public List<MenuEntry> menuFor(Realm realm, String region, RunwayUserDetails principal, String tenancyId) {
        // Both the requested and the declared region are normalized, so null or blank on either
        // side matches "menu".
        String target = normalizeRegion(region);
        List<MenuEntry> entries = new ArrayList<>();
        for (LoadedPlugin plugin : runningPlugins.installed()) {
            for (PluginMenuDecl decl : plugin.descriptor().menu()) {
                // A declaration belongs to exactly one realm. A non-blank region must match
                // exactly, with no trimming or case folding.
                if (decl.realm() != realm || !normalizeRegion(decl.region()).equals(target)) {
                    continue;
                }
                if (!visible(decl, principal, tenancyId)) {
                    continue;
                }
                // A null or blank label falls back to the plugin id.
                String label = decl.label() == null || decl.label().isBlank() ? plugin.id() : decl.label();
                String icon = decl.icon() == null || decl.icon().isBlank()
                        ? DEFAULT_MENU_ICON : decl.icon().strip();
                entries.add(new MenuEntry(label, decl.path(), decl.order(), plugin.id(), icon));
            }
        }
        // Sorted by order, then plugin id. The sort is stable, so equal entries of one plugin keep
        // declaration order. The returned list is unmodifiable.
        entries.sort(Comparator.comparingInt(MenuEntry::order).thenComparing(MenuEntry::pluginId));
        return List.copyOf(entries);
    }

    /** An absent/blank region normalizes to {@code menu}. */
    private static String normalizeRegion(String region) {
        return region == null || region.isBlank() ? DEFAULT_REGION : region;
    }

    /**
     * A declaration is visible when nothing gates it (absent/blank permission) or
     * the caller is of the declaration's realm and holds the gating permission;
     * a cross-realm or anonymous caller sees nothing gated.
     */
    private boolean visible(PluginMenuDecl decl, RunwayUserDetails principal, String tenancyId) {
        if (decl.permission() == null || decl.permission().isBlank()) {
            return true;
        }
        if (principal == null || principal.realm() != decl.realm()) {
            return false;
        }
        // A gating permission that is not in the catalog hides the entry from everyone, even a
        // caller of that realm.
        Permission permission = catalog.find(decl.permission()).orElse(null);
        return permission != null && authorization.mayAccess(principal, permission, tenancyId);
    }

    /**
     * The per-plugin settings links one realm sees: a plugin appears only when it
     * declares settings for that realm ({@code settings} for the application
     * realm, {@code siteSettings} otherwise) and the caller may access the
     * plugin's {@code pluginId:settings} permission (or no such permission exists).
     * Paths point at the settings page of the realm the caller is looking from.
     *
     * <p>Entries are sorted by label (the manifest {@code name}, or the plugin id),
     * case-insensitively, ties on the plugin id.
     *
     * @param realm     the realm the caller is looking from
     * @param principal the caller, or {@code null} for an anonymous request
     * @param tenancyId the site namespace an operator grant is evaluated in, or {@code null}
     */
    public List<MenuEntry> settingsFor(Realm realm, RunwayUserDetails principal, String tenancyId) {
        // Links go to the settings page of the realm the caller is looking from.
        String prefix = realm == Realm.APPLICATION ? "/__app/plugins/" : "/__admin/plugins/";
        List<MenuEntry> entries = new ArrayList<>();
        for (LoadedPlugin plugin : runningPlugins.installed()) {
            // The application realm reads the settings schema. Every other realm reads the site
            // settings schema.
            boolean hasSchema = realm == Realm.APPLICATION
                    ? !plugin.descriptor().settings().isEmpty()
                    : !plugin.descriptor().siteSettings().isEmpty();
            if (!hasSchema || !settingsVisible(plugin.id(), realm, principal, tenancyId)) {
                continue;
            }
            // The manifest name labels the entry; the plugin id is the fallback.
            String name = plugin.descriptor().name();
            String label = name != null && !name.isBlank() ? name : plugin.id();
            // Order is fixed at 0 because these entries are sorted by label instead.
            entries.add(new MenuEntry(label, prefix + plugin.id() + "/settings", 0,
                    plugin.id(), DEFAULT_MENU_ICON));
        }
        // Case-insensitive, so "alpha" comes before "Beta". Equal labels fall back to plugin id.
        entries.sort(Comparator.comparing(MenuEntry::label, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(MenuEntry::pluginId));
        return List.copyOf(entries);
    }

    /**
     * Settings visibility: with no {@code pluginId:settings} permission in the
     * catalog the link is visible; otherwise the caller must be of this realm and
     * hold the permission.
     */
    private boolean settingsVisible(String pluginId, Realm realm, RunwayUserDetails principal, String tenancyId) {
        // The reverse of menu gating: when this permission is not in the catalog the link is
        // shown, not hidden.
        Permission permission = catalog.find(PathSafety.compoundKey(pluginId, "settings")).orElse(null);
        if (permission == null) {
            return true;
        }
        if (principal == null || principal.realm() != realm) {
            return false;
        }
        return authorization.mayAccess(principal, permission, tenancyId);
    }
}
