package mx.raldaro.runway.console;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import mx.raldaro.runway.authz.AuthorizationService;
import mx.raldaro.runway.authz.Permission;
import mx.raldaro.runway.authz.Permissions;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * The data-driven navigation registry: every operator-console entry in both realms with its
 * visibility rule, declared once here and consulted by the shared layouts.
 *
 * <p>Visibility is computed on the server into the model; {@code grp.<group>} is true when any of
 * the group's entries is shown, so a group never renders empty.
 */
@Component
public class ConsoleNavigation {

    /** The four codes a navigation entry can require. */
    enum Gate {
        /** Any signed-in operator (e.g. the dashboard). */
        SIGNED_IN,
        /** The application-realm platform administrator ({@link PlatformAuthority}). */
        PLATFORM_ADMIN,
        /** An administrator of the bound tenancy ({@link TenantAuthority}). */
        TENANT_ADMIN,
        /** An application capability tested with {@code AuthorizationService#mayAccess}. */
        PERMISSION
    }

    /** One navigation entry: its key, group membership, path, and the rule that shows it. */
    record Entry(String key, String group, String path, Gate gate, List<Permission> anyOf) {

        /**
         * Every signed-in operator sees this entry; the SIGNED_IN gate never reads anyOf, so it
         * stays empty.
         */
        static Entry open(String key, String group, String path) {
            return new Entry(key, group, path, Gate.SIGNED_IN, List.of());
        }

        static Entry gated(String key, String group, String path, Gate gate) {
            return new Entry(key, group, path, gate, List.of());
        }

        /**
         * The entry shows when any one of the listed permissions grants. With none listed,
         * anyMatch is false and the entry never shows.
         */
        static Entry permission(String key, String group, String path, Permission... anyOf) {
            return new Entry(key, group, path, Gate.PERMISSION, List.of(anyOf));
        }
    }

    /**
     * The application realm's navigation. An entry carries its group, and the layout renders
     * whichever entries survive the predicate.
     */
    static final List<Entry> APP = List.of(
            Entry.open("dashboard", null, "/__app"),
            Entry.permission("sites", "sites", "/__app/sites",
                    Permissions.VIEW_TENANCIES, Permissions.MANAGE_SITE_HOSTS),
            Entry.gated("backups", "sites", "/__app/backups", Gate.PLATFORM_ADMIN),
            Entry.permission("site-templates", "sites", "/__app/site-templates", Permissions.MANAGE_STYLES),
            Entry.open("masters", "sites", "/__app/masters"),
            Entry.open("users", "access", "/__app/users"),
            Entry.gated("permissions", "access", "/__app/permissions", Gate.PLATFORM_ADMIN),
            Entry.permission("bandwidth", "activity", "/__app/bandwidth", Permissions.VIEW_BANDWIDTH),
            Entry.permission("logs", "activity", "/__app/logs", Permissions.VIEW_AUDIT),
            Entry.open("plugins", null, "/__app/plugins"),
            Entry.gated("settings", "settings", "/__app/settings", Gate.PLATFORM_ADMIN),
            Entry.gated("server-settings", "settings", "/__app/config/server", Gate.PLATFORM_ADMIN),
            Entry.gated("embed-hosts", "settings", "/__app/embed-hosts", Gate.PLATFORM_ADMIN),
            Entry.open("about", "settings", "/__app/about"));

    /** The bound-tenancy realm's navigation. */
    static final List<Entry> TENANT = List.of(
            Entry.open("dashboard", null, "/__admin"),
            Entry.permission("pages", "resources", "/__admin/pages",
                    Permissions.EDIT_PAGES, Permissions.DISABLE_PAGES),
            Entry.permission("review", "resources", "/__admin/review", Permissions.APPROVE_PAGES),
            Entry.permission("fragments", "resources", "/__admin/fragments", Permissions.CONFIGURE_SITE),
            Entry.permission("widgets", "resources", "/__admin/widgets", Permissions.CONFIGURE_SITE),
            Entry.permission("documents", "resources", "/__admin/documents", Permissions.MANAGE_DOCUMENTS),
            Entry.permission("static", "resources", "/__admin/static", Permissions.CONFIGURE_SITE),
            Entry.permission("messages", "resources", "/__admin/messages", Permissions.CONFIGURE_SITE),
            Entry.permission("users", "access", "/__admin/users",
                    Permissions.MANAGE_USERS, Permissions.DELETE_USERS),
            Entry.gated("permissions", "access", "/__admin/permissions", Gate.TENANT_ADMIN),
            Entry.permission("insights", "activity", "/__admin/insights", Permissions.VIEW_SITE_INSIGHTS),
            Entry.gated("bandwidth", "activity", "/__admin/bandwidth", Gate.TENANT_ADMIN),
            Entry.gated("logs", "activity", "/__admin/logs", Gate.TENANT_ADMIN),
            Entry.permission("config", "settings", "/__admin/config", Permissions.CONFIGURE_SITE),
            Entry.permission("seo", "settings", "/__admin/seo", Permissions.CONFIGURE_SITE),
            Entry.permission("icons", "settings", "/__admin/icons", Permissions.CONFIGURE_SITE),
            Entry.permission("manifest", "settings", "/__admin/manifest", Permissions.CONFIGURE_SITE),
            Entry.permission("backups", "settings", "/__admin/backups", Permissions.MANAGE_BACKUPS),
            Entry.permission("maintenance", "settings", "/__admin/maintenance", Permissions.MAINTENANCE_MODE));

    private final AuthorizationService authorization;
    private final PlatformAuthority platformAuthority;
    private final TenantAuthority tenantAuthority;

    public ConsoleNavigation(AuthorizationService authorization, PlatformAuthority platformAuthority,
            TenantAuthority tenantAuthority) {
        this.authorization = Objects.requireNonNull(authorization, "authorization");
        this.platformAuthority = Objects.requireNonNull(platformAuthority, "platformAuthority");
        this.tenantAuthority = Objects.requireNonNull(tenantAuthority, "tenantAuthority");
    }

    /**
     * The entry and {@code grp.*} visibility flags for a realm's operator sidebar.
     *
     * @param realm which hierarchy ({@link Realm#APPLICATION} → {@code __app}, else the bound
     *     tenancy's {@code __admin})
     * @param authentication the current operator's authentication, or {@code null} when anonymous
     * @param tenancyId the bound tenancy for the TENANT realm, or {@code null}
     * @param groupsWithPluginEntries group keys a plugin adds entries to; each such group that
     *     exists among the core entries is forced visible. Pass {@code Set.of()} where no plugin
     *     entries exist.
     */
    public Map<String, Boolean> visibility(Realm realm, Authentication authentication, String tenancyId,
            Set<String> groupsWithPluginEntries) {
        // Any realm other than APPLICATION gets the tenant list, including a null realm.
        List<Entry> entries = realm == Realm.APPLICATION ? APP : TENANT;
        // Only a RunwayUserDetails principal can pass a PERMISSION gate. No authentication, or any
        // other principal type, leaves this null and hides every permission entry. The admin gates
        // still get the raw authentication.
        RunwayUserDetails principal = authentication != null
                && authentication.getPrincipal() instanceof RunwayUserDetails details ? details : null;

        // Insertion order keeps the declaration order. Entry keys and "grp." keys share this one
        // map.
        Map<String, Boolean> visible = new LinkedHashMap<>();

        for (Entry entry : entries) {
            boolean shown = allows(entry, authentication, principal, tenancyId);
            visible.put(entry.key(), shown);

            // Ungrouped entries such as the dashboard and plugins produce no group flag.
            if (entry.group() != null) {
                // The first entry of a group inserts its own value, and later ones can only turn
                // it true. For example, backups hidden but sites shown gives grp.sites = true.
                visible.merge("grp." + entry.group(), shown, Boolean::logicalOr);
            }
        }
        // Only groups already produced by core entries are forced visible; a plugin group with no
        // core entry gets no flag here. A null set throws here.
        for (String group : groupsWithPluginEntries) {
            if (visible.containsKey("grp." + group)) {
                visible.put("grp." + group, true);
            }
        }
        return visible;
    }

    private boolean allows(Entry entry, Authentication authentication, RunwayUserDetails principal, String tenancyId) {
        return switch (entry.gate()) {
            // Ignores authentication entirely, so these entries are shown even when it is null.
            case SIGNED_IN -> true;
            case PLATFORM_ADMIN -> platformAuthority.isPlatformAdmin(authentication);
            // Without a bound tenancy the tenant-admin check is skipped and the entry stays
            // hidden.
            case TENANT_ADMIN -> tenancyId != null && tenantAuthority.isTenantAdmin(authentication, tenancyId);
            // Application-realm permissions are checked with a null tenancy, all others against
            // the bound tenancy. The check stops at the first grant.
            case PERMISSION -> principal != null && entry.anyOf().stream().anyMatch(permission ->
                    authorization.mayAccess(principal, permission,
                            permission.realm() == Realm.APPLICATION ? null : tenancyId));
        };
    }

}
