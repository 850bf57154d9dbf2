package mx.raldaro.runway.authz;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import mx.raldaro.runway.security.AppUserStore;
import mx.raldaro.runway.security.RunwaySecurityProperties;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.security.SiteUserStore;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * The operator-facing authorization mutations.
 *
 * <p>Custom roles are stored as {@link Role}s and may only hold permissions the
 * {@link PermissionCatalog} declares grantable. A custom role's name may never collide with a reserved
 * role or the realm's predefined role. Role and user deltas are written to the scope's
 * {@link GrantFile}.
 *
 * <p>Only a master or wildcard actor may manage roles. {@link #requireNotMasterTarget} keeps the
 * application superadmin's authorization out of reach, and {@link #mayGrantRole} /
 * {@link #mayGrantPermission} decide what an actor may hand out.
 */
@Service
public class AuthorizationAdminService {

    private final RoleStore roles;
    private final GrantStore grants;
    private final PermissionCatalog catalog;
    private final AuthorizationService authz;
    private final RunwaySecurityProperties security;
    private final AppUserStore appUsers;
    private final SiteUserStore siteUsers;

    public AuthorizationAdminService(
            RoleStore roles,
            GrantStore grants,
            PermissionCatalog catalog,
            AuthorizationService authz,
            RunwaySecurityProperties security,
            AppUserStore appUsers,
            SiteUserStore siteUsers) {
        this.roles = Objects.requireNonNull(roles, "roles");
        this.grants = Objects.requireNonNull(grants, "grants");
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.authz = Objects.requireNonNull(authz, "authz");
        this.security = Objects.requireNonNull(security, "security");
        this.appUsers = Objects.requireNonNull(appUsers, "appUsers");
        this.siteUsers = Objects.requireNonNull(siteUsers, "siteUsers");
    }

    // region Role vocabulary -- the custom roles of a realm and scope

    /**
     * A role name: ASCII letters, digits, {@code _} and {@code -}, from one to 64 characters.
     */
    private static final Pattern ROLE_NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /** Creates a custom role in the actor's realm, within the given tenancy scope. */
    public void createRole(RunwayUserDetails actor, String tenancyId, String name,
                           Set<String> permissions, Set<String> inherits) {
        // Every check and the write run inside one scope lock, so two creates of the same name
        // cannot both pass nameInUse.
        inScope(tenancyId, () -> {
            requireManageRoles(actor, tenancyId);
            // Surrounding whitespace is dropped before matching. A null name fails the pattern
            // check with IllegalArgumentException rather than throwing NullPointerException.
            var roleName = name == null ? "" : name.trim();
            if (!ROLE_NAME.matcher(roleName).matches()) {
                throw new IllegalArgumentException(
                        "a role name must be 1\u201364 characters of letters, digits, '_' or '-'");
            }
            // This refuses a duplicate name. saveRole alone would silently replace a same-named
            // role, and it does not refuse the realm's predefined name.
            if (nameInUse(actor.realm(), tenancyId, roleName)) {
                throw new IllegalArgumentException("a role named '" + roleName + "' already exists");
            }
            // Null permission and inherit sets become empty sets.
            var role = new Role(roleName, actor.realm(),
                    permissions == null ? Set.of() : permissions,
                    inherits == null ? Set.of() : inherits);
            // saveRole enters inScope again. A thread re-entering a monitor it already holds does
            // not block. saveRole also repeats the realm, reserved-name and permission checks.
            saveRole(actor, tenancyId, role);
        });
    }

    /**
     * Persists one custom role -- created or replaced -- into the vocabulary of the actor's realm and
     * scope. The role must belong to the actor's realm.
     *
     * @throws IllegalArgumentException if the realm does not match, the name is reserved, or a
     *                                  permission is unknown or not grantable
     */
    public void saveRole(RunwayUserDetails actor, String tenancyId, Role role) {
        inScope(tenancyId, () -> {
            // The realm is checked before the actor's rights, so a role of another realm is
            // refused with IllegalArgumentException before any permission check runs.
            requireRealm(actor, role.realm());
            requireManageRoles(actor, tenancyId);
            if (ReservedRoles.isReserved(role.name())) {
                throw new IllegalArgumentException(
                        "'" + role.name() + "' is a reserved role name");
            }
            // All keys are checked before anything is written, so a single bad key leaves the
            // stored vocabulary unchanged.
            for (var key : role.permissions()) {
                // Every key must be declared in the catalog and grantable.
                if (catalog.find(key).filter(catalog::isGrantable).isEmpty()) {
                    throw new IllegalArgumentException("a role may only hold grantable permissions; '"
                            + key + "' is not");
                }
            }
            // Rebuilding keeps the stored order. A same-named role is replaced in its old
            // position, and a new role is appended at the end.
            var updated = new ArrayList<Role>();
            var replaced = false;
            for (var existing : roleList(actor.realm(), tenancyId)) {
                if (existing.name().equals(role.name())) {
                    updated.add(role);
                    replaced = true;
                } else {
                    updated.add(existing);
                }
            }
            if (!replaced) {
                updated.add(role);
            }
            saveRoles(actor.realm(), tenancyId, updated);
        });
    }

    /**
     * Deletes a custom role from the vocabulary and strips it from the scope's grants file. Reserved
     * roles cannot be deleted. Runs under the per-scope lock.
     */
    public void deleteRole(RunwayUserDetails actor, String tenancyId, String roleName) {
        inScope(tenancyId, () -> {
            requireManageRoles(actor, tenancyId);
            if (ReservedRoles.isReserved(roleName)) {
                throw new IllegalArgumentException(
                        "'" + roleName + "' is a reserved role and cannot be deleted");
            }
            var current = roleList(actor.realm(), tenancyId);
            if (current.stream().noneMatch(r -> r.name().equals(roleName))) {
                throw new IllegalArgumentException("no such custom role: " + roleName);
            }
            var remaining = current.stream().filter(r -> !r.name().equals(roleName)).toList();
            // If building the graph throws, neither the grants file nor the vocabulary has been
            // touched yet.
            RoleGraph.of(remaining); // builds the remaining graph before anything is written
            // Grants naming the role are stripped before the vocabulary drops it.
            updateGrants(actor.realm(), tenancyId, file -> file.withoutRole(roleName));
            saveRoles(actor.realm(), tenancyId, remaining);
        });
    }
    /**
     * Adds an inheritance edge to a custom role: {@code roleName} inherits {@code parentName}. Both
     * must be custom roles of the actor's realm and scope ({@link #requireCustomRole}), and a role
     * cannot inherit itself. Idempotent; runs under the per-scope lock.
     */
    public void addRoleInherit(RunwayUserDetails actor, String tenancyId, String roleName, String parentName) {
        inScope(tenancyId, () -> {
            requireManageRoles(actor, tenancyId);
            // Only names in the stored custom list resolve, so reserved or unknown names fail here
            // for both the role and the parent.
            var role = requireCustomRole(actor, tenancyId, roleName);
            requireCustomRole(actor, tenancyId, parentName);
            // This runs after both names resolve, so an unknown name reports "no such custom role"
            // rather than self-inheritance.
            if (roleName.equals(parentName)) {
                throw new IllegalArgumentException("a role cannot inherit itself");
            }
            // The LinkedHashSet keeps the existing edge order and appends the new parent last.
            var edges = new LinkedHashSet<>(role.inherits());
            if (!edges.add(parentName)) {
                return; // already inherits it
            }
            // The role's permissions are carried over unchanged, so they are not re-validated
            // here.
            replaceRole(actor, tenancyId, new Role(role.name(), role.realm(), role.permissions(), edges));
        });
    }

    /**
     * Removes an inheritance edge from a custom role ({@code roleName} no longer inherits
     * {@code parentName}). Scope-bounded like {@link #addRoleInherit}; idempotent (removing an absent
     * edge is a no-op) and runs under the per-scope lock.
     */
    public void removeRoleInherit(RunwayUserDetails actor, String tenancyId, String roleName, String parentName) {
        inScope(tenancyId, () -> {
            requireManageRoles(actor, tenancyId);
            // Unlike addRoleInherit, the parent is not resolved, so an edge to a name that is no
            // longer a custom role can still be removed.
            var role = requireCustomRole(actor, tenancyId, roleName);
            var edges = new LinkedHashSet<>(role.inherits());
            if (!edges.remove(parentName)) {
                return; // it did not inherit it -- idempotent no-op, nothing to write
            }
            replaceRole(actor, tenancyId, new Role(role.name(), role.realm(), role.permissions(), edges));
        });
    }

    /**
     * Resolves the custom role {@code roleName} in the actor's realm and scope, or refuses. A reserved
     * role or an unknown name never resolves.
     */
    private Role requireCustomRole(RunwayUserDetails actor, String tenancyId, String roleName) {
        return roleList(actor.realm(), tenancyId).stream()
                .filter(role -> role.name().equals(roleName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no such custom role: " + roleName));
    }

    /** Replaces the custom role of the same name wholesale in the actor's own-realm vocabulary. */
    private void replaceRole(RunwayUserDetails actor, String tenancyId, Role role) {
        var updated = roleList(actor.realm(), tenancyId).stream()
                .map(existing -> existing.name().equals(role.name()) ? role : existing)
                .toList();
        saveRoles(actor.realm(), tenancyId, updated);
    }

    /** Reserved roles and the realm's predefined role can never be shadowed by a custom role. */
    private boolean nameInUse(Realm realm, String tenancyId, String name) {
        if (ReservedRoles.isReserved(name)) {
            return true;
        }
        // Each realm has one predefined name, and a custom role may never take it.
        var predefined = realm == Realm.APPLICATION ? "SYSTEMOPERATOR" : "OPERATOR";
        if (predefined.equals(name)) {
            return true;
        }
        return roleList(realm, tenancyId).stream().anyMatch(role -> role.name().equals(name));
    }

    // endregion

    // region Assignment -- whole roles and individual permissions onto a user

    /** Assigns a whole role to a user in the actor's realm (or tenancy). Runs under the per-scope lock. */
    public void assignRole(RunwayUserDetails actor, String tenancyId, String targetId, String roleName) {
        inScope(tenancyId, () -> {
            // The superadmin guard runs first, so the pinned target is refused before any role
            // lookup.
            requireNotMasterTarget(actor, targetId);
            // This refuses a reserved role that belongs to another realm.
            requireRoleOfActorRealm(actor, roleName);
            if (!mayGrantRole(actor, roleName, tenancyId)) {
                throw new AccessDeniedException("not authorized to grant role '" + roleName + "'");
            }
            // Authorization is checked before existence, so an unauthorized actor gets
            // AccessDeniedException even for an unknown role name.
            if (!ReservedRoles.isReserved(roleName)
                    && !graph(actor.realm(), tenancyId).hasRole(roleName)) {
                throw new IllegalArgumentException("no such role: " + roleName);
            }
            updateGrants(actor.realm(), tenancyId, file -> file.withUserRole(targetId, roleName));
        });
    }

    /**
     * Takes a role assigned through the grants file off a user. A role held on the user's own record
     * is the user's access tier and cannot be revoked here. Runs under the per-scope lock.
     */
    public void revokeRole(RunwayUserDetails actor, String tenancyId, String targetId, String roleName) {
        inScope(tenancyId, () -> {
            requireNotMasterTarget(actor, targetId);
            requireRoleOfActorRealm(actor, roleName);
            if (!mayGrantRole(actor, roleName, tenancyId)) {
                throw new AccessDeniedException("not authorized to revoke role '" + roleName + "'");
            }
            // Roles on the user's own record are not in the grants file, so withoutUserRole could
            // not remove them. The request is refused instead of appearing to succeed.
            if (baseRecordRoles(actor.realm(), tenancyId, targetId).contains(roleName)) {
                throw new IllegalArgumentException("'" + roleName
                        + "' is this user's access tier \u2014 set it on the Users screen; it cannot be revoked here");
            }
            updateGrants(actor.realm(), tenancyId, file -> file.withoutUserRole(targetId, roleName));
        });
    }

    /** The base-record roles of {@code targetId}, looked up in the actor's own scope ({@code Set.of()} if absent). */
    private Set<String> baseRecordRoles(Realm realm, String tenancyId, String targetId) {
        // The application realm ignores tenancyId.
        var users = realm == Realm.APPLICATION ? appUsers.list() : siteUsers.list(tenancyId);
        // An unknown target yields an empty set, so the revoke proceeds against the grants file.
        return users.stream()
                .filter(u -> u.principalId().equals(targetId))
                .findFirst()
                .map(User::roles)
                .orElse(Set.of());
    }

    /**
     * Grants one individual permission to a user. Runs under the per-scope lock, so concurrent
     * mutations of the same scope do not interleave.
     */
    public void grantPermission(RunwayUserDetails actor, String tenancyId, String targetId, Permission permission) {
        inScope(tenancyId, () -> {
            requireNotMasterTarget(actor, targetId);
            requireRealm(actor, permission.realm());
            if (!mayGrantPermission(actor, permission, tenancyId)) {
                throw new AccessDeniedException("not authorized to grant permission '" + permission.key() + "'");
            }
            updateGrants(actor.realm(), tenancyId, file -> file.withUserPermission(targetId, permission.key()));
        });
    }

    /** Revokes one individual permission from a user. Runs under the per-scope lock (see {@link #grantPermission}). */
    public void revokePermission(RunwayUserDetails actor, String tenancyId, String targetId, Permission permission) {
        inScope(tenancyId, () -> {
            requireNotMasterTarget(actor, targetId);
            requireRealm(actor, permission.realm());
            // Revoking uses the same test as granting: an actor may take away only what he could
            // hand out.
            if (!mayGrantPermission(actor, permission, tenancyId)) {
                throw new AccessDeniedException("not authorized to revoke permission '" + permission.key() + "'");
            }
            updateGrants(actor.realm(), tenancyId, file -> file.withoutUserPermission(targetId, permission.key()));
        });
    }

    /**
     * A reserved role handed to a user must belong to the actor's realm. Custom roles are
     * realm-confined when saved and need no check.
     */
    private static void requireRoleOfActorRealm(RunwayUserDetails actor, String roleName) {
        if (ReservedRoles.isReserved(roleName)
                && !ReservedRoles.isReservedOfRealm(roleName, actor.realm())) {
            throw new IllegalArgumentException(
                    "role '" + roleName + "' is not a role of the " + actor.realm() + " realm");
        }
    }

    /**
     * Grants a permission to a role through the scope's role deltas. Master and wildcard roles are
     * rejected, and the permission must be grantable and of the actor's realm.
     *
     * @param roleName   the role to edit
     * @param permission the permission in the actor's own realm; {@link Permission#key()} keys the delta
     */
    public void grantToRole(RunwayUserDetails actor, String tenancyId, String roleName, Permission permission) {
        inScope(tenancyId, () -> {
            requireManageRoles(actor, tenancyId);
            requireDeltaTarget(actor, roleName, permission);
            // Computed under the scope lock, before the grants update, so no other mutation of
            // this scope can change it in between.
            boolean held = heldWithoutDeltas(actor.realm(), tenancyId, roleName, permission);
            updateGrants(actor.realm(), tenancyId,
                    // A permission the role already holds without deltas only needs its revoke
                    // cleared; otherwise a grant delta is recorded.
                    file -> held
                            ? file.withoutRoleRevoke(roleName, permission.key())
                            : file.withRoleGrant(roleName, permission.key()));
        });
    }

    /** Takes a permission from a role through the scope's role deltas ({@link #grantToRole grant}'s inverse). */
    public void revokeFromRole(RunwayUserDetails actor, String tenancyId, String roleName, Permission permission) {
        inScope(tenancyId, () -> {
            requireManageRoles(actor, tenancyId);
            requireDeltaTarget(actor, roleName, permission);
            boolean held = heldWithoutDeltas(actor.realm(), tenancyId, roleName, permission);
            // Revokes are subtracted after own keys, defaults and grants are added. A revoke delta
            // therefore removes a key the role holds by itself. Example: own key "x", revoke "x",
            // so "x" is gone.
            updateGrants(actor.realm(), tenancyId,
                    // A permission the role holds without deltas needs a revoke delta; otherwise
                    // dropping its grant delta is enough.
                    file -> held
                            ? file.withoutRoleGrant(roleName, permission.key())
                                    .withRoleRevoke(roleName, permission.key())
                            : file.withoutRoleGrant(roleName, permission.key()));
        });
    }

    /** The role holds the permission without any deltas: by catalog default or among its own keys. */
    private boolean heldWithoutDeltas(Realm realm, String tenancyId, String roleName,
                                      Permission permission) {
        // Catalog defaults are looked up by role name alone.
        return catalog.defaultsForRole(roleName).contains(permission.key())
                || graph(realm, tenancyId).ownPermissionKeys(roleName).contains(permission.key());
    }

    private void requireDeltaTarget(RunwayUserDetails actor, String roleName, Permission permission) {
        if (actor.realm() != permission.realm()) {
            throw new IllegalArgumentException(
                    "realm mismatch: actor is " + actor.realm() + ", permission is " + permission.realm());
        }
        // A role may only hold grantable permissions.
        if (!catalog.isGrantable(permission)) {
            throw new IllegalArgumentException(
                    "a role may only hold grantable permissions; '" + permission.key()
                            + "' is master/wildcard-only");
        }
        // mayAccess and effectiveRolePermissionKeys answer for these tiers without reading deltas,
        // so a delta would change nothing.
        if (ReservedRoles.isMaster(roleName) || ReservedRoles.isWildcard(roleName)) {
            throw new IllegalArgumentException("'" + roleName + "' is an admin tier \u2014 deltas on it are inert");
        }
    }

    // endregion

    // region Scopes -- who may hand out which role

    /**
     * {@code true} iff {@code actor} may assign or revoke {@code roleName} within {@code tenancyId}.
     */
    public boolean mayGrantRole(RunwayUserDetails actor, String roleName, String tenancyId) {
        // Even a master actor gets false here.
        if (ReservedRoles.isMaster(roleName)) {
            // MASTER is never granted here.
            return false;
        }
        if (ReservedRoles.isWildcard(roleName)) {
            // Only a master or wildcard actor may hand out WILDCARD, because holding it is not
            // enough on its own.
            return authz.isMaster(actor, tenancyId) || authz.isWildcard(actor, tenancyId);
        }
        // Any other role: a master or wildcard actor, or an actor who holds the role himself.
        return authz.isMaster(actor, tenancyId) || authz.isWildcard(actor, tenancyId)
                || assignedRoleNames(actor, tenancyId).contains(roleName);
    }

    // endregion

    // region Grants -- deltas that can only grant what the actor himself holds

    /**
     * {@code true} iff {@code actor} may grant {@code permission} within {@code tenancyId}. Master and
     * wildcard may grant anything grantable; every other actor may grant only a grantable permission
     * it holds itself.
     */
    public boolean mayGrantPermission(RunwayUserDetails actor, Permission permission, String tenancyId) {
        // Grantability is checked first, so not even master or wildcard can grant a non-grantable
        // permission.
        if (!catalog.isGrantable(permission)) {
            return false;
        }
        return authz.isMaster(actor, tenancyId) || authz.isWildcard(actor, tenancyId)
                || authz.effectivePermissionKeys(actor, tenancyId).contains(permission.key());
    }

    // endregion

    /** Only a master or wildcard actor may manage roles. */
    private void requireManageRoles(RunwayUserDetails actor, String tenancyId) {
        if (!authz.isMaster(actor, tenancyId) && !authz.isWildcard(actor, tenancyId)) {
            throw new AccessDeniedException("only administrators may manage roles");
        }
    }

    /**
     * In the application realm, nobody may edit the authorization of the pinned application
     * superadmin.
     */
    private void requireNotMasterTarget(RunwayUserDetails actor, String targetId) {
        // Only the application realm has a pinned target. Tenant-realm targets are never refused
        // here.
        if (actor.realm() == Realm.APPLICATION) {
            var pin = security.getAppMasterId();
            // With no pin configured, no target is protected.
            if (pin != null && pin.equals(targetId)) {
                throw new AccessDeniedException(
                        "the application superadmin's authorization cannot be reassigned");
            }
        }
    }

    private static void requireRealm(RunwayUserDetails actor, Realm realm) {
        if (actor.realm() != realm) {
            throw new IllegalArgumentException(
                    "realm mismatch: actor is " + actor.realm() + ", target is " + realm);
        }
    }

    private Set<String> assignedRoleNames(RunwayUserDetails actor, String tenancyId) {
        // A fresh set, so adding the file's roles leaves the actor's own role set untouched.
        var names = new HashSet<String>(actor.roles());
        names.addAll(grantsFor(actor.realm(), tenancyId).rolesOf(actor.principalId()));
        return names;
    }

    private List<Role> roleList(Realm realm, String tenancyId) {
        // For the application realm, tenancyId is ignored.
        return realm == Realm.APPLICATION ? roles.appRoleList() : roles.siteRoleList(tenancyId);
    }

    private RoleGraph graph(Realm realm, String tenancyId) {
        return realm == Realm.APPLICATION ? roles.appRoles() : roles.siteRoles(tenancyId);
    }

    private GrantFile grantsFor(Realm realm, String tenancyId) {
        return realm == Realm.APPLICATION ? grants.appGrants() : grants.siteGrants(tenancyId);
    }

    private void saveRoles(Realm realm, String tenancyId, List<Role> list) {
        if (realm == Realm.APPLICATION) {
            roles.saveAppRoles(list);
        } else {
            roles.saveSiteRoles(tenancyId, list);
        }
    }

    private void updateGrants(Realm realm, String tenancyId, UnaryOperator<GrantFile> change) {
        if (realm == Realm.APPLICATION) {
            grants.updateAppGrants(change);
        } else {
            grants.updateSiteGrants(tenancyId, change);
        }
    }

    /** Serializes a mutation on the grants lock of its scope. */
    private void inScope(String tenancyId, Runnable work) {
        // Mutations that map to the same scope run one at a time. Any exception thrown by work
        // releases the monitor.
        synchronized (grants.lock(GrantStore.scopeOf(tenancyId))) {
            work.run();
        }
    }
}
