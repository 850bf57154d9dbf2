package mx.raldaro.runway.authz;

import java.util.Set;

import mx.raldaro.runway.spi.model.Realm;

/**
 * The reserved role keys: one <em>master</em> key and one <em>wildcard</em> key per realm. {@code SYSTEMSUPERADMIN}
 * and {@code SYSTEMADMIN} belong to {@link Realm#APPLICATION}; {@code SUPERADMIN} and {@code ADMIN} to the other realm.
 * They are never defined in a role file: {@link RoleGraph} rejects a custom role that bears or inherits one.
 */
public final class ReservedRoles {

	/** The two master keys — one per realm; "is it a master?" is realm-agnostic. */
	private static final Set<String> MASTER_KEYS = Set.of("SYSTEMSUPERADMIN", "SUPERADMIN");

	/** The two wildcard keys — one per realm. */
	private static final Set<String> WILDCARD_KEYS = Set.of("SYSTEMADMIN", "ADMIN");

	private ReservedRoles() {}

	/** Whether {@code roleName} is a reserved key of any realm, so no custom role may define it. */
	public static boolean isReserved(final String roleName) {
		// Checks both realms, so no custom role may take another realm's reserved key either.
		// Set.of throws on a null lookup, so roleName must not be null.
		return MASTER_KEYS.contains(roleName) || WILDCARD_KEYS.contains(roleName);
	}

	/** Whether {@code roleName} is a wildcard key of either realm. */
	public static boolean isWildcard(final String roleName) {
		return WILDCARD_KEYS.contains(roleName);
	}

	/** Whether {@code roleName} is a master key of either realm. */
	public static boolean isMaster(final String roleName) {
		return MASTER_KEYS.contains(roleName);
	}

	/** The wildcard key of {@code realm} — {@code SYSTEMADMIN} for {@link Realm#APPLICATION}, {@code ADMIN} otherwise. */
	public static String wildcardKey(final Realm realm) {
		// Every realm other than APPLICATION falls to ADMIN, including any realm added later.
		return realm == Realm.APPLICATION ? "SYSTEMADMIN" : "ADMIN";
	}

	/**
	 * Whether {@code roleName} is a reserved key <em>belonging to</em> {@code realm} — {@code SYSTEMSUPERADMIN}/
	 * {@code SYSTEMADMIN} for {@link Realm#APPLICATION}, {@code SUPERADMIN}/{@code ADMIN} for any other realm. A reserved
	 * key of the other realm does not count.
	 */
	public static boolean isReservedOfRealm(final String roleName, final Realm realm) {
		// Compares exact strings, so a null roleName yields false here rather than throwing,
		// unlike the set lookups above.
		return realm == Realm.APPLICATION
				? "SYSTEMSUPERADMIN".equals(roleName) || "SYSTEMADMIN".equals(roleName)
				: "SUPERADMIN".equals(roleName) || "ADMIN".equals(roleName);
	}
}
