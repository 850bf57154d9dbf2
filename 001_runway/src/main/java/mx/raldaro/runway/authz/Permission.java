package mx.raldaro.runway.authz;

import java.util.Objects;

import mx.raldaro.runway.spi.model.Realm;

/**
 * A named capability that a user may hold, belonging to exactly one {@link Realm realm}. The
 * string {@link #key() key} is what grant files reference.
 *
 * @param key   the permission name; must not be blank
 * @param realm the realm the permission belongs to
 */
public record Permission(String key, Realm realm) {

    /**
     * Whitespace-only keys are rejected as blank. Record equality covers key and realm, so the
     * same key in two realms gives two unequal permissions.
     */
    public Permission {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("permission key is blank");
        }
        Objects.requireNonNull(realm, "realm");
    }
}
