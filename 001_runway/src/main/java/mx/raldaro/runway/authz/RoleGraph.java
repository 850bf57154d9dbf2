package mx.raldaro.runway.authz;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A validated role set: every role loaded and checked, its inheritance flattened to effective permissions.
 *
 * <p>Rejected at build time: a custom role bearing a reserved key, a duplicate name, an inherits-link to a reserved
 * key or to a missing role, and a cycle in the hierarchy.
 */
public final class RoleGraph {

	private final Map<String, Role> byName;
	/**
	 * Memoizes effectivePermissionKeys per role name; this holds because byName never changes
	 * after of() returns.
	 */
	private final Map<String, Set<String>> closureCache = new HashMap<>();

	private RoleGraph(final Map<String, Role> byName) {
		this.byName = byName;
	}

	/** Validate and build from a flat list of roles. */
	public static RoleGraph of(final Collection<Role> roles) {
		// Keeps the list's order, so validation and the cycle search walk roles in the order
		// given.
		final Map<String, Role> byName = new LinkedHashMap<>();
		for (final Role role : roles) {
			if (ReservedRoles.isReserved(role.name())) {
				throw new IllegalStateException("a custom role may not bear the reserved key '" + role.name() + "'");
			}
			if (byName.putIfAbsent(role.name(), role) != null) {
				throw new IllegalStateException("duplicate role name: " + role.name());
			}
		}
		// Runs only after every name is collected, so a role may inherit one defined later in the
		// list.
		for (final Role role : byName.values()) {
			for (final String inherited : role.inherits()) {
				if (ReservedRoles.isReserved(inherited)) {
					throw new IllegalStateException("role '" + role.name()
						+ "' may not inherit the reserved key '" + inherited + "'");
				}
				if (!byName.containsKey(inherited)) {
					throw new IllegalStateException("role '" + role.name()
						+ "' inherits unknown role '" + inherited + "'");
				}
			}
		}
		// The cycle check must follow the link checks: hasCycle calls byName.get(...).inherits()
		// with no null check, so every inherits target must already exist.
		final RoleGraph graph = new RoleGraph(byName);
		graph.requireAcyclic();
		return graph;
	}

	/** The flattened effective permission keys of a role: its own plus everything it transitively inherits. */
	public Set<String> effectivePermissionKeys(final String roleName) {
		// An unknown role yields an empty set and is not cached.
		if (!byName.containsKey(roleName)) return Set.of();
		return closureCache.computeIfAbsent(roleName, name -> {
			final Set<String> keys = new HashSet<>();
			// The seen set stops repeat visits: if D inherits B and C, and both inherit A, A's
			// keys are added once.
			accumulate(name, keys, new HashSet<>());
			return Set.copyOf(keys);
		});
	}

	/**
	 * The role names folded into the flattened closure of {@code roleName} — itself plus everything it transitively
	 * inherits. An unknown role names only itself.
	 */
	public Set<String> effectiveRoleNames(final String roleName) {
		// Unlike effectivePermissionKeys, an unknown role answers with its own name rather than an
		// empty set.
		if (!byName.containsKey(roleName)) return Set.of(roleName);
		final Set<String> names = new HashSet<>();
		accumulateNames(roleName, names);
		return Set.copyOf(names);
	}

	private void accumulateNames(final String roleName, final Set<String> names) {
		// The result set doubles as the visited set, so shared ancestors are walked once.
		if (!names.add(roleName)) return;
		final Role role = byName.get(roleName);
		if (role != null) {
			for (final String inherited : role.inherits()) {
				accumulateNames(inherited, names);
			}
		}
	}

	/**
	 * The permission keys a role grants <em>directly</em> — its own {@code permissions}, not the closure it inherits.
	 * An unknown role grants none.
	 */
	public Set<String> ownPermissionKeys(final String roleName) {
		final Role role = byName.get(roleName);
		return role == null ? Set.of() : Set.copyOf(role.permissions());
	}

	public boolean hasRole(final String name) {
		return byName.containsKey(name);
	}

	/** The role names this graph defines. */
	public Set<String> roleNames() {
		return Set.copyOf(byName.keySet());
	}

	private void accumulate(final String roleName, final Set<String> keys, final Set<String> seen) {
		if (!seen.add(roleName)) return;
		final Role role = byName.get(roleName);
		if (role == null) return;
		keys.addAll(role.permissions());
		for (final String inherited : role.inherits()) {
			accumulate(inherited, keys, seen);
		}
	}

	private void requireAcyclic() {
		final Set<String> visited = new HashSet<>();
		final Set<String> onStack = new HashSet<>();
		for (final String name : byName.keySet()) {
			if (hasCycle(name, visited, onStack)) {
				throw new IllegalStateException("role hierarchy has a cycle through '" + name + "'");
			}
		}
	}

	private boolean hasCycle(final String name, final Set<String> visited, final Set<String> onStack) {
		// Meeting a name still on the stack means a back edge: A inherits B, B inherits A.
		if (onStack.contains(name)) return true;
		// Visited and off the stack means already fully explored with no cycle found.
		if (!visited.add(name)) return false;
		onStack.add(name);
		for (final String inherited : byName.get(name).inherits()) {
			if (hasCycle(inherited, visited, onStack)) return true;
		}
		// Popped on the way out, so a second path into the same role, as in a diamond, is not
		// counted as a cycle.
		onStack.remove(name);
		return false;
	}
}
