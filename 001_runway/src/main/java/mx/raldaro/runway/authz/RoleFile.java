package mx.raldaro.runway.authz;

import java.util.List;

/**
 * The shape of a roles file — the role list under one {@code roles} key. A missing list reads as empty.
 */
public record RoleFile(List<Role> roles) {

	public RoleFile {
		// List.copyOf throws on a null entry, so a role list holding a null fails to load.
		roles = roles == null ? List.of() : List.copyOf(roles);
	}

	public static RoleFile empty() {
		return new RoleFile(List.of());
	}
}
