package mx.raldaro.runway.authz;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import mx.raldaro.runway.security.RunwaySecurityProperties;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.spi.model.Realm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Answers "may {@code principal} access {@code permission} within {@code tenancyId}?".
 *
 * <p>It reads the roles vocabulary and the grant files of the scope and keeps no state of its own.
 * {@link AuthzExpressions} calls {@link #mayAccess} for the signed-in principal.
 */
@Service
public class AuthorizationService {

    private static final Logger log = LoggerFactory.getLogger(AuthorizationService.class);

    private final RoleStore roles;
    private final GrantStore grants;
    private final PermissionCatalog catalog;
    private final RunwaySecurityProperties security;

    public AuthorizationService(
            RoleStore roles,
            GrantStore grants,
            PermissionCatalog catalog,
            RunwaySecurityProperties security) {
        this.roles = Objects.requireNonNull(roles, "roles");
        this.grants = Objects.requireNonNull(grants, "grants");
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.security = Objects.requireNonNull(security, "security");
    }

    /**
     * The core access check, in this order:
     *
     * <ol>
     *   <li>no principal or permission &rarr; {@code false}</li>
     *   <li>principal and permission of different realms &rarr; {@code false}</li>
     *   <li>a TENANT permission with no tenancy in scope &rarr; {@code false}</li>
     *   <li>undeclared permission &rarr; {@code false}</li>
     *   <li>MASTER for the tenancy (or the application superadmin) &rarr; {@code true}</li>
     *   <li>WILDCARD for the tenancy &rarr; {@code true}</li>
     *   <li>the computed effective set contains the key &rarr; {@code true}</li>
     *   <li>otherwise &rarr; {@code false}</li>
     * </ol>
     *
     * @param principal  the acting principal
     * @param permission the permission being requested
     * @param tenancyId  the tenancy in scope; {@code null} only for an application-realm request
     */
    public boolean mayAccess(RunwayUserDetails principal, Permission permission, String tenancyId) {
        // A null principal or permission is answered false rather than throwing.
        if (principal == null || permission == null) {
            return false;
        }

        // A principal may only be asked about a permission of his own realm.
        if (principal.realm() != permission.realm()) {
            return false;
        }

        // tenancyId may be null only when the permission belongs to the application realm.
        if (permission.realm() == Realm.TENANT && tenancyId == null) {
            return false;
        }

        // This runs before the master check, so even master and wildcard are refused an undeclared
        // key.
        if (!catalog.isDeclared(permission.key())) {
            return false;
        }
        // Master and wildcard return before the effective set is computed, so role revokes never
        // limit them.
        if (isMaster(principal, tenancyId)) {
            return granted(principal, permission, "master");
        }
        if (isWildcard(principal, tenancyId)) {
            return granted(principal, permission, "wildcard");
        }

        if (effectivePermissionKeys(principal, tenancyId).contains(permission.key())) {
            return granted(principal, permission, "permission");
        }
        return false;
    }

    /**
     * {@code true} iff {@code principal} is MASTER within {@code tenancyId}. For the application
     * realm this is a match against the configured superadmin id; otherwise the principal must be
     * master and assigned to the tenancy.
     */
    public boolean isMaster(RunwayUserDetails principal, String tenancyId) {
        if (principal.realm() == Realm.APPLICATION) {
            var pin = security.getAppMasterId();
            // A null or blank pin matches nobody.
            return pin != null && !pin.isBlank() && pin.equals(principal.principalId());
        }
        // A tenant master counts only in a tenancy he is assigned to. A null tenancy is always
        // false.
        return principal.master() && tenancyId != null && principal.assignedTo(tenancyId);
    }

    /** {@code true} iff {@code principal} holds its realm's WILDCARD role within {@code tenancyId}. */
    public boolean isWildcard(RunwayUserDetails principal, String tenancyId) {
        // The wildcard role may come from the principal's record or from the scope's grants file.
        return assignedRoleNames(principal, tenancyId).contains(ReservedRoles.wildcardKey(principal.realm()));
    }

    /**
     * The computed effective permission key set of {@code principal} within {@code tenancyId}:
     * direct grants &cup;, for every assigned role and every role it inherits,
     * {@code (own keys &cup; catalog defaults &cup; role grants) &minus; role revokes}.
     */
    public Set<String> effectivePermissionKeys(RunwayUserDetails principal, String tenancyId) {
        var graph = graphFor(principal.realm(), tenancyId);
        var grantFile = grantsFor(principal.realm(), tenancyId);

        // Direct grants are never reduced by role revokes, because revokes subtract only from role
        // sets.
        var keys = new HashSet<>(grantFile.permissionsOf(principal.principalId()));
        var roleClosure = new HashSet<String>();
        for (var roleName : assignedRoleNames(principal, tenancyId)) {
            roleClosure.addAll(graph.effectiveRoleNames(roleName));
        }
        // Each role's revokes apply only to that role's set. Example: if A revokes "x" and B owns
        // "x", a holder of A and B still gets "x".
        for (var roleName : roleClosure) {
            keys.addAll(rolePermissions(graph, grantFile, roleName));
        }
        return keys;
    }

    /** The permission keys of {@code roleName}: own keys &cup; catalog defaults &cup; grants &minus; revokes. */
    private Set<String> rolePermissions(RoleGraph graph, GrantFile grantFile, String roleName) {
        var rolePermissions = new HashSet<>(graph.ownPermissionKeys(roleName));
        rolePermissions.addAll(catalog.defaultsForRole(roleName));
        rolePermissions.addAll(grantFile.roleGrantsOf(roleName));
        // Removal comes last, so a revoke beats an own key, a catalog default and a grant delta
        // alike.
        rolePermissions.removeAll(grantFile.roleRevokesOf(roleName));
        return rolePermissions;
    }

    /**
     * The permission keys a <em>role</em> confers: the union of the role permissions over the role and
     * every role it inherits. Master and wildcard are computed rather than stored -- they confer every
     * grantable permission of the realm.
     */
    public Set<String> effectiveRolePermissionKeys(Realm realm, String tenancyId, String roleName) {
        // For these tiers the result is the realm's grantable catalog, and tenancyId and the
        // grants file are not read.
        if (ReservedRoles.isMaster(roleName) || ReservedRoles.isWildcard(roleName)) {
            // A stored revoke cannot shrink a computed holding.
            var all = new HashSet<String>();
            for (var permission : catalog.grantable(realm)) {
                all.add(permission.key());
            }
            return all;
        }

        var graph = graphFor(realm, tenancyId);
        var grantFile = grantsFor(realm, tenancyId);
        var keys = new HashSet<String>();
        for (var roleInClosure : graph.effectiveRoleNames(roleName)) {
            keys.addAll(rolePermissions(graph, grantFile, roleInClosure));
        }
        return keys;
    }

    /** The principal's own roles plus the roles the scope's grants file assigns to it. */
    private Set<String> assignedRoleNames(RunwayUserDetails principal, String tenancyId) {
        var names = new HashSet<String>(principal.roles());
        names.addAll(grantsFor(principal.realm(), tenancyId).rolesOf(principal.principalId()));
        return names;
    }

    private RoleGraph graphFor(Realm realm, String tenancyId) {
        return realm == Realm.APPLICATION ? roles.appRoles() : roles.siteRoles(tenancyId);
    }

    private GrantFile grantsFor(Realm realm, String tenancyId) {
        return realm == Realm.APPLICATION ? grants.appGrants() : grants.siteGrants(tenancyId);
    }

    private static boolean granted(
            RunwayUserDetails principal, Permission permission, String reason) {
        // Only successful checks are logged, at debug level, together with the branch that granted
        // them.
        log.debug(
                "mayAccess granted: {} for '{}' on {} via {}",
                permission.key(),
                principal.getUsername(),
                permission.realm(),
                reason);
        return true;
    }
}
