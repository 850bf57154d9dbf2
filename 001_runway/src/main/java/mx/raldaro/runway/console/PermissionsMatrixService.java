/*
 * Assembles a read-only snapshot of users, roles and permissions for one realm and, in the tenant
 * realm, one tenancy. build chooses the application or site stores by realm and merges each user's
 * record roles with grant-file roles. It takes the catalog's grantable permissions as the columns
 * and asks the authorization service for each assignable role's effective permissions. Stored
 * roles are read twice per build: once for the assignable names and once for inherits.
 */
package mx.raldaro.runway.console;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mx.raldaro.runway.authz.AuthorizationService;
import mx.raldaro.runway.authz.GrantFile;
import mx.raldaro.runway.authz.GrantStore;
import mx.raldaro.runway.authz.Permission;
import mx.raldaro.runway.authz.PermissionCatalog;
import mx.raldaro.runway.authz.ReservedRoles;
import mx.raldaro.runway.authz.Role;
import mx.raldaro.runway.authz.RoleStore;
import mx.raldaro.runway.security.AppUserStore;
import mx.raldaro.runway.security.SiteUserStore;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.stereotype.Service;

/**
 * Builds the permissions matrix: per user, the <em>effective</em> role set
 * (roles on the user's record plus anything granted directly) and their direct
 * permissions; per role, the <em>effective</em> permission set. The role's
 * {@code inherits} are returned too.
 */
@Service
public class PermissionsMatrixService {

    private final AppUserStore appUsers;
    private final SiteUserStore siteUsers;
    private final RoleStore roles;
    private final GrantStore grants;
    private final PermissionCatalog catalog;
    private final AuthorizationService authz;

    public PermissionsMatrixService(AppUserStore appUsers, SiteUserStore siteUsers, RoleStore roles,
            GrantStore grants, PermissionCatalog catalog, AuthorizationService authz) {
        this.appUsers = appUsers;
        this.siteUsers = siteUsers;
        this.roles = roles;
        this.grants = grants;
        this.catalog = catalog;
        this.authz = authz;
    }

    /** A user row: effective roles and directly-granted permissions. */
    public record UserRow(String principalId, String username, String displayName,
                          boolean master, List<String> roles, List<String> directPermissions) {}

    /** A role row: its effective permission set and its inherits. */
    public record RoleRow(String name, boolean custom, boolean wildcard, List<String> heldPermissions,
                          List<String> inherits) {}

    /**
     * assignableRoles and roles share one order, the predefined pair first and then stored names;
     * customRoles holds every stored role name, even one that repeats a predefined name.
     */
    public record Matrix(Realm realm, String tenancyId, List<UserRow> users,
                         List<String> assignableRoles, List<Permission> grantablePermissions,
                         List<RoleRow> roles, List<String> customRoles) {}

    public Matrix build(Realm realm, String tenancyId) {
        // In the application realm tenancyId is not used to pick stores, but it is still passed to
        // the Matrix and to each authz call.
        GrantFile grantFile = realm == Realm.APPLICATION
                ? grants.appGrants() : grants.siteGrants(tenancyId);
        List<User> users = realm == Realm.APPLICATION ? appUsers.list() : siteUsers.list(tenancyId);

        List<UserRow> userRows = new ArrayList<>();
        for (User u : users) {
            // The TreeSet merges record and granted roles, dropping duplicates and sorting, so
            // record [OPERATOR] plus granted [ADMIN, OPERATOR] yields [ADMIN, OPERATOR].
            Set<String> effectiveRoles = new TreeSet<>(u.roles());
            effectiveRoles.addAll(grantFile.rolesOf(u.principalId()));
            userRows.add(new UserRow(u.principalId(), u.username(), u.displayName(), u.master(),
                    List.copyOf(effectiveRoles), new ArrayList<>(new TreeSet<>(grantFile.permissionsOf(u.principalId())))));
        }

        List<String> assignableRoles = assignableRoles(realm, tenancyId);

        // Every grantable permission, in catalog order (the matrix column set).
        List<Permission> visible = new ArrayList<>(catalog.grantable(realm));

        // Inherits data of the stored roles.
        Map<String, List<String>> inheritsByRole = new HashMap<>();
        List<String> customRoles = new ArrayList<>();
        // Every stored role counts here regardless of its name; inherits are sorted so their order
        // does not depend on the store.
        for (Role r : (realm == Realm.APPLICATION ? roles.appRoleList() : roles.siteRoleList(tenancyId))) {
            customRoles.add(r.name());
            inheritsByRole.put(r.name(), new ArrayList<>(new TreeSet<>(r.inherits())));
        }

        // Effective permissions per role, as computed by the authorization service.
        List<RoleRow> roleRows = new ArrayList<>();
        for (String roleName : assignableRoles) {
            // Which permissions a role holds is decided by the authorization service, not by
            // inheritsByRole; this code only sorts the keys.
            Set<String> held = new TreeSet<>(
                    authz.effectiveRolePermissionKeys(realm, tenancyId, roleName));
            // custom is false for reserved names and for the realm's predefined pair, even when a
            // stored role uses such a name and so also appears in customRoles.
            boolean custom = !isPredefined(roleName, realm);
            boolean wildcard = ReservedRoles.isWildcard(roleName);
            // A predefined role with no stored record gets an empty inherits list.
            roleRows.add(new RoleRow(roleName, custom, wildcard, List.copyOf(held),
                    inheritsByRole.getOrDefault(roleName, List.of())));
        }

        return new Matrix(realm, tenancyId, userRows, assignableRoles, visible, roleRows,
                List.copyOf(customRoles));
    }

    private List<String> assignableRoles(Realm realm, String tenancyId) {
        // The LinkedHashSet keeps predefined names first and drops a stored name that repeats one,
        // so APPLICATION with stored [SYSTEMOPERATOR, AUDITOR] gives [SYSTEMADMIN, SYSTEMOPERATOR,
        // AUDITOR].
        Set<String> names = new java.util.LinkedHashSet<>(predefinedAssignable(realm));
        for (Role r : (realm == Realm.APPLICATION ? roles.appRoleList() : roles.siteRoleList(tenancyId))) {
            names.add(r.name());
        }
        return List.copyOf(names);
    }

    private static List<String> predefinedAssignable(Realm realm) {
        // Any realm other than APPLICATION gets the tenant pair.
        return realm == Realm.APPLICATION
                ? List.of("SYSTEMADMIN", "SYSTEMOPERATOR")
                : List.of("ADMIN", "OPERATOR");
    }

    private static boolean isPredefined(String role, Realm realm) {
        return ReservedRoles.isReserved(role) || predefinedAssignable(realm).contains(role);
    }

}
