/*
 * Immutable account record shared by site users and masters. The compact constructor validates and
 * normalises every field, and each with-method rebuilds the record through it, so every copy
 * passes the same checks.
 */
package mx.raldaro.runway.security;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.storage.PathSafety;

/**
 * One stored user account.
 *
 * <p>{@link #toString()} redacts the password hash so that logging a user never discloses it;
 * equality still includes it.
 */
public record User(
    String principalId, // stable identifier
    String username, // trimmed; must not be blank
    String passwordHash,
    String displayName,
    String recoveryEmail,
    boolean enabled,
    // true for a master, false for a site user
    boolean master,
    Realm realm,
    Set<String> roles,
    // assigned site ids; "*" covers every site
    List<String> sites)
    implements Serializable {

  /**
   * A fixed serial version keeps previously serialized users readable as long as the fields stay
   * compatible.
   */
  @java.io.Serial private static final long serialVersionUID = 1L;

  public User {
    principalId = PathSafety.requireSafeId(principalId);
    // The blank check runs before trimming, so " bob " becomes "bob" while "   " is rejected.
    if (username == null || username.isBlank()) {
      throw new IllegalArgumentException("user " + principalId + " has a blank username");
    }
    username = username.trim();
    Objects.requireNonNull(realm, "realm");
    // Null text fields become empty strings, so getters never return null for them.
    passwordHash = passwordHash == null ? "" : passwordHash;
    displayName = displayName == null ? "" : displayName;
    recoveryEmail = recoveryEmail == null ? "" : recoveryEmail;
    // The copies detach the record from the caller's collections and reject null elements; a
    // source with duplicate roles still yields a set.
    roles = roles == null ? Set.of() : Set.copyOf(roles);
    sites = sites == null ? List.of() : List.copyOf(sites);
  }

  public boolean hasRole(String role) {
    return roles.contains(role);
  }

  /**
   * With sites ["a","b"], assignedTo("c") is false; with ["*"], every id passes, even one naming
   * no existing site.
   */
  public boolean assignedTo(String siteId) {
    // "*" assigns the user to every site
    return sites.contains("*") || sites.contains(siteId);
  }

  /**
   * Because this goes through the compact constructor, a null new hash is stored as an empty
   * string.
   */
  public User withPasswordHash(String newHash) {
    return new User(
        principalId, username, newHash, displayName, recoveryEmail, enabled, master, realm, roles,
        sites);
  }

  public User withEnabled(boolean nowEnabled) {
    return new User(
        principalId, username, passwordHash, displayName, recoveryEmail, nowEnabled, master, realm,
        roles, sites);
  }

  public User withProfile(String newDisplayName, String newRecoveryEmail) {
    return new User(
        principalId,
        username,
        passwordHash,
        newDisplayName,
        newRecoveryEmail,
        enabled,
        master,
        realm,
        roles,
        sites);
  }

  /**
   * A null set here becomes an empty role set, leaving the user with no roles.
   */
  public User withRoles(Set<String> newRoles) {
    return new User(
        principalId, username, passwordHash, displayName, recoveryEmail, enabled, master, realm,
        newRoles, sites);
  }

  @Override
  public String toString() {
    // Only the hash length is printed, so a 60-character hash appears as <redacted:60>.
    return "User[principalId=" + principalId
        + ", username=" + username
        + ", realm=" + realm
        + ", enabled=" + enabled
        + ", master=" + master
        + ", roles=" + roles
        + ", sites=" + sites
        + ", passwordHash=<redacted:" + passwordHash.length() + ">]";
  }
}
