package mx.raldaro.runway.authz;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A permission grant file: role assignments plus three permission stores.
 *
 * <ul>
 *   <li>{@link #roles} — principal id to the role names it holds.</li>
 *   <li>{@link #permissions} — per-user additive grants.</li>
 *   <li>{@link #roleGrants} — the per-role permission template: permissions every holder of the
 *       named role inherits.</li>
 *   <li>{@link #roleRevokes} — a per-role veto list: permissions subtracted for every holder of the
 *       named role.</li>
 * </ul>
 *
 * <p>The record is immutable (a new instance per change) and the compact constructor defensively
 * copies the maps. Absent fields default to empty.
 */
public record GrantFile(
        Map<String, Set<String>> roles,
        Map<String, Set<String>> permissions,
        Map<String, Set<String>> roleGrants,
        Map<String, Set<String>> roleRevokes) {

    /**
     * Absent fields arrive as null and become empty maps. A null role set becomes an empty set.
     * Map.copyOf and Set.copyOf throw on null keys or elements, and the stored maps have no
     * defined iteration order.
     */
    public GrantFile {
        roles = copy(roles);
        permissions = copy(permissions);
        roleGrants = copy(roleGrants);
        roleRevokes = copy(roleRevokes);
    }

    /** A file with roles and per-user grants but no role grants or revokes. */
    public GrantFile(Map<String, Set<String>> roles, Map<String, Set<String>> permissions) {
        this(roles, permissions, Map.of(), Map.of());
    }

    /** An empty file — no roles, no grants, no role rows. */
    public static GrantFile empty() {
        return new GrantFile(Map.of(), Map.of(), Map.of(), Map.of());
    }

    /** The role names the named principal is assigned, empty when none. */
    public Set<String> rolesOf(String principalId) {
        // Returns the stored immutable set, or an immutable empty one.
        return roles.getOrDefault(principalId, Set.of());
    }

    /** The additive permission keys granted to the named principal, empty when none. */
    public Set<String> permissionsOf(String principalId) {
        return permissions.getOrDefault(principalId, Set.of());
    }

    /** The permission keys granted to every holder of the named role, empty when none. */
    public Set<String> roleGrantsOf(String roleName) {
        return roleGrants.getOrDefault(roleName, Set.of());
    }

    /** The permission keys vetoed for every holder of the named role, empty when none. */
    public Set<String> roleRevokesOf(String roleName) {
        return roleRevokes.getOrDefault(roleName, Set.of());
    }

    // ---- principal role membership ----

    /** A copy of this file with the named principal assigned the named role (idempotent). */
    public GrantFile withUserRole(String principalId, String roleName) {
        // Only the roles map is rebuilt; the other three maps are passed through and recopied by
        // the compact constructor.
        return new GrantFile(plus(roles, principalId, roleName), permissions, roleGrants, roleRevokes);
    }

    /** A copy of this file with the named principal's assignment to the named role removed (idempotent). */
    public GrantFile withoutUserRole(String principalId, String roleName) {
        return new GrantFile(minus(roles, principalId, roleName), permissions, roleGrants, roleRevokes);
    }

    // ---- per-principal additive grants ----

    /** A copy of this file with the permission key added to the named principal's grants (idempotent). */
    public GrantFile withUserPermission(String principalId, String permissionKey) {
        return new GrantFile(roles, plus(permissions, principalId, permissionKey), roleGrants, roleRevokes);
    }

    /** A copy of this file with the permission key removed from the named principal's grants (idempotent). */
    public GrantFile withoutUserPermission(String principalId, String permissionKey) {
        return new GrantFile(roles, minus(permissions, principalId, permissionKey), roleGrants, roleRevokes);
    }

    // ---- per-role template grants and vetoes ----

    /** A copy of this file with the permission key added to the named role's template grants. */
    public GrantFile withRoleGrant(String roleName, String permissionKey) {
        return new GrantFile(roles, permissions, plus(roleGrants, roleName, permissionKey), roleRevokes);
    }

    /** A copy of this file with the permission key removed from the named role's template grants (idempotent). */
    public GrantFile withoutRoleGrant(String roleName, String permissionKey) {
        return new GrantFile(roles, permissions, minus(roleGrants, roleName, permissionKey), roleRevokes);
    }

    /** A copy of this file with the permission key added to the named role's veto list. */
    public GrantFile withRoleRevoke(String roleName, String permissionKey) {
        return new GrantFile(roles, permissions, roleGrants, plus(roleRevokes, roleName, permissionKey));
    }

    /** A copy of this file with the permission key removed from the named role's veto list (idempotent). */
    public GrantFile withoutRoleRevoke(String roleName, String permissionKey) {
        return new GrantFile(roles, permissions, roleGrants, minus(roleRevokes, roleName, permissionKey));
    }

    /**
     * A copy of this file with the named role fully purged: dropped from every principal's held
     * roles (principals left with no roles are pruned), and its template grants and veto list erased.
     */
    public GrantFile withoutRole(String roleName) {
        // Per-user permissions are untouched. Example: {alice:[EDITOR], bob:[EDITOR,
        // OPERATOR]}.withoutRole("EDITOR") gives {bob:[OPERATOR]}. Alice is pruned because no
        // roles remain.
        Map<String, Set<String>> held = new LinkedHashMap<>();
        roles.forEach((principal, names) -> {
            Set<String> kept = new LinkedHashSet<>(names);
            kept.remove(roleName);
            if (!kept.isEmpty()) {
                held.put(principal, kept);
            }
        });
        Map<String, Set<String>> grants = new LinkedHashMap<>(roleGrants);
        grants.remove(roleName);
        Map<String, Set<String>> revokes = new LinkedHashMap<>(roleRevokes);
        revokes.remove(roleName);
        return new GrantFile(held, permissions, grants, revokes);
    }

    /** Adds {@code value} to {@code key}'s set in a copy of {@code base}. */
    private static Map<String, Set<String>> plus(
            Map<String, Set<String>> base, String key, String value) {
        Map<String, Set<String>> out = new LinkedHashMap<>(base);
        // The row is created when absent. Adding a value already present leaves the set unchanged,
        // so the result equals this file. This includes withRoleGrant and withRoleRevoke.
        Set<String> values = new LinkedHashSet<>(out.getOrDefault(key, Set.of()));
        values.add(value);
        out.put(key, values);
        return out;
    }

    /** Removes {@code value} from {@code key}'s set in a copy of {@code base}, pruning the row when it empties. */
    private static Map<String, Set<String>> minus(
            Map<String, Set<String>> base, String key, String value) {
        // A missing row returns the same map, so removing from an absent principal or role yields
        // an equal file.
        if (!base.containsKey(key)) {
            return base;
        }
        Map<String, Set<String>> out = new LinkedHashMap<>(base);
        Set<String> values = new LinkedHashSet<>(out.get(key));
        values.remove(value);
        // Pruning emptied rows lets an add followed by a remove equal the original file.
        // GrantStore.update relies on that equality to skip the write.
        if (values.isEmpty()) {
            out.remove(key);
        } else {
            out.put(key, values);
        }
        return out;
    }

    private static Map<String, Set<String>> copy(Map<String, Set<String>> raw) {
        if (raw == null || raw.isEmpty()) {
            return Map.of();
        }
        Map<String, Set<String>> out = new LinkedHashMap<>();
        // A null value becomes an empty row that is kept, not pruned as minus does.
        raw.forEach((k, v) -> out.put(k, v == null ? Set.of() : Set.copyOf(v)));
        return Map.copyOf(out);
    }
}
