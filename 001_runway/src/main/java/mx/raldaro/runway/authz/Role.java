package mx.raldaro.runway.authz;

import java.util.Objects;
import java.util.Set;

import mx.raldaro.runway.spi.model.Realm;

/**
 * A role: a named grant — a set of <em>own</em> permission keys plus the roles it {@code inherits} from.
 *
 * <p>The name is trimmed and must not be blank; a missing {@code permissions} or {@code inherits} loads as an empty
 * set, so a role that only inherits is still valid. Both sets are immutable copies.
 */
public record Role(String name, Realm realm, Set<String> permissions, Set<String> inherits) {

	public Role {
		// Blankness is checked before trimming, so a whitespace-only name is refused rather than
		// becoming empty.
		if (name == null || name.isBlank()) throw new IllegalArgumentException("role name is blank");
		name = name.trim();
		Objects.requireNonNull(realm, "realm");
		// Set.copyOf collapses duplicate keys and throws on a null element.
		permissions = permissions == null ? Set.of() : Set.copyOf(permissions);
		inherits = inherits == null ? Set.of() : Set.copyOf(inherits);
	}
}
