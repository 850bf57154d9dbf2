package mx.raldaro.runway.security;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.stereotype.Component;

/**
 * The application-realm user store: a file-backed layer over the shared {@link UserStore}, kept at
 * {@code app-users.yml} directly under the external directory.
 *
 * <p>Masterhood is a per-record property ({@link User#master()}). When an application-master pin is
 * configured ({@code RunwaySecurityProperties#getAppMasterId()}), the record with that principal id is
 * pinned: it cannot be deleted, disabled, stripped of its master flag, or have its username, roles or
 * realm changed ({@link #save}), and {@link #validate} checks the stored set against the pin. Without
 * a pin, no record may be a master.
 */
@Component
public class AppUserStore {

    private static final String FILE = "app-users.yml";

    private final StorageLayout layout;
    private final UserStore users;
    private final RunwaySecurityProperties properties;

    public AppUserStore(StorageLayout layout, UserStore users, RunwaySecurityProperties properties) {
        this.layout = Objects.requireNonNull(layout, "layout");
        this.users = Objects.requireNonNull(users, "users");
        this.properties = Objects.requireNonNull(properties, "properties");
    }

    public Optional<User> findByUsername(String username) {
        return users.findByUsername(file(), username);
    }

    public Optional<User> findByPrincipalId(String principalId) {
        return users.findByPrincipalId(file(), principalId);
    }

    public List<User> list() {
        return users.list(file());
    }

    /**
     * Saves a record. For the pinned master, a save that would disable it, remove its master flag, or
     * change its username, roles or realm is rejected.
     */
    public void save(User user) {
        Objects.requireNonNull(user, "user");
        // Only a pinned record that is already stored is guarded. When none is stored yet, the
        // save goes through here unchecked, and validate judges the result.
        if (isPinned(user.principalId())) {
            findByPrincipalId(user.principalId()).ifPresent(current -> guardMasterMutation(current, user));
        }
        users.save(file(), user);
    }

    /**
     * Deletes a record.
     *
     * @return true if a record was removed
     * @throws IllegalStateException if the targeted record is the pinned application superadmin
     */
    public boolean delete(String principalId) {
        // Refused whenever the id equals the pin, even if no such record is stored.
        if (isPinned(principalId)) {
            throw new IllegalStateException("the application superadmin cannot be deleted");
        }
        return users.delete(file(), principalId);
    }

    /**
     * Enforces the invariants of the stored set: usernames are unique (case-insensitively) and, when
     * the application-master pin is configured, there is exactly one master, it matches the pin, is
     * enabled, holds {@code SYSTEMSUPERADMIN}, and sits in the APPLICATION realm. Only the pinned
     * master may hold SYSTEMSUPERADMIN.
     *
     * @throws IllegalStateException on the first broken invariant
     */
    public void validate() {
        List<User> all = list();
        // Uniqueness is checked before the master rules, so a duplicate username is reported
        // first.
        requireUniqueUsernames(all);
        List<User> masters = all.stream().filter(User::master).toList();
        String pin = properties.getAppMasterId();
        // A blank pin counts as no pin, the same rule isPinned applies.
        if (pin == null || pin.isBlank()) {
            // Without a pin there may be no master and no SYSTEMSUPERADMIN holder at all.
            if (!masters.isEmpty()) {
                throw new IllegalStateException(
                        "app-users.yml declares a master but no application-master pin is configured");
            }
            // With a null id, every SYSTEMSUPERADMIN holder fails the check.
            requireNoStraySuperadmin(all, null);
            return;
        }
        if (masters.size() != 1) {
            throw new IllegalStateException(
                    "app-users.yml must declare exactly one master; found " + masters.size());
        }
        User master = masters.get(0);
        if (!master.principalId().equals(pin)) {
            throw new IllegalStateException(
                    "the master record does not match the configured application-master pin");
        }
        if (!master.enabled()) {
            throw new IllegalStateException("the application superadmin must be enabled");
        }
        if (!master.hasRole("SYSTEMSUPERADMIN")) {
            throw new IllegalStateException("the application superadmin must hold the SYSTEMSUPERADMIN role");
        }
        if (master.realm() != Realm.APPLICATION) {
            throw new IllegalStateException(
                    "the application superadmin must belong to the APPLICATION realm");
        }
        // Runs after the master checks pass; any other SYSTEMSUPERADMIN holder fails.
        requireNoStraySuperadmin(all, master.principalId());
    }

    private static void requireNoStraySuperadmin(List<User> all, String masterPrincipalId) {
        for (User user : all) {
            if (user.hasRole("SYSTEMSUPERADMIN")
                    && !user.principalId().equals(masterPrincipalId)) {
                throw new IllegalStateException("only the pinned master may hold SYSTEMSUPERADMIN"
                        + "; found it on '" + user.principalId() + "'");
            }
        }
    }

    private static void requireUniqueUsernames(List<User> all) {
        Set<String> seen = new HashSet<>();
        for (User user : all) {
            // Locale.ROOT makes the fold independent of the default locale, so "Admin" and "ADMIN"
            // collide everywhere.
            if (!seen.add(user.username().toLowerCase(Locale.ROOT))) {
                throw new IllegalStateException("duplicate username in app-users.yml: '" + user.username() + "'");
            }
        }
    }

    private boolean isPinned(String principalId) {
        String pin = properties.getAppMasterId();
        // An exact, case-sensitive match against the configured id.
        return pin != null && !pin.isBlank() && pin.equals(principalId);
    }

    /**
     * Rejects a save that would disable the pinned record, remove its master flag, or change its
     * username (case-insensitively), roles or realm.
     */
    private static void guardMasterMutation(User current, User updated) {
        // Checks run in this order, and only the first broken rule is reported. The username
        // comparison ignores case, so renaming "Admin" to "admin" is allowed.
        if (!updated.enabled()) {
            throw new IllegalStateException("the application superadmin cannot be disabled");
        }
        if (!updated.master()) {
            throw new IllegalStateException("the application superadmin pin cannot be removed");
        }
        if (!current.username().equalsIgnoreCase(updated.username())) {
            throw new IllegalStateException("the application superadmin username cannot be changed");
        }
        if (!current.roles().equals(updated.roles())) {
            throw new IllegalStateException("the application superadmin roles cannot be changed");
        }
        if (current.realm() != updated.realm()) {
            throw new IllegalStateException("the application superadmin realm cannot be changed");
        }
    }

    /**
     * Resolved on every call, so each operation reads the file from the current external
     * directory.
     */
    private Path file() {
        return layout.external().resolve(FILE);
    }
}
