package mx.raldaro.runway.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.storage.StoreCache;
import mx.raldaro.runway.storage.YamlStore;

import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Store of a site's users, kept in a YAML file. Every read goes through a small
 * cache keyed by the file's absolute path, so repeated lookups do not re-read
 * the YAML. The whole cache is dropped when a {@link SiteChangedEvent} reports
 * a wholesale replacement. All writes are serialized per file and invalidate it
 * afterwards, so a save is visible to the next read.
 *
 * <p>The store only manages the document; it keeps what it is given.
 */
@Component
public class UserStore {

    private final YamlStore yaml;
    private final StoreCache<String, UserFile> cache = new StoreCache<>(256);
    private final ConcurrentMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public UserStore(final YamlStore yaml) {
        this.yaml = Objects.requireNonNull(yaml, "yaml");
    }

    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onSiteChanged(final SiteChangedEvent event) {
        // Cache keys are file paths, not site ids, so a wholesale replacement drops every file's
        // entry.
        if (event.isWholesaleReplacement()) {
            this.cache.invalidateAll();
        }
    }

    /** Every user in the file, in file order. */
    public List<User> list(final Path file) {
        return cached(file).users();
    }

    /** Looks a user up by username, case-insensitively. */
    public Optional<User> findByUsername(final Path file, final String username) {
        if (username == null || username.isBlank()) {
            return Optional.empty();
        }
        // Only the query is trimmed, so " ana " finds a stored "Ana". A stored name with
        // surrounding spaces would not match.
        final String wanted = username.trim();
        return list(file).stream().filter(u -> u.username().equalsIgnoreCase(wanted)).findFirst();
    }

    /** Looks a user up by its stable principal id. */
    public Optional<User> findByPrincipalId(final Path file, final String principalId) {
        if (principalId == null) {
            return Optional.empty();
        }
        // Unlike usernames, principal ids match exactly and case-sensitively.
        return list(file).stream().filter(u -> u.principalId().equals(principalId)).findFirst();
    }

    /**
     * Inserts the user, or replaces the record with the same {@code principalId}.
     *
     * @throws IllegalArgumentException when the username is taken by another user
     */
    public void save(final Path file, final User user) {
        Objects.requireNonNull(user, "user");
        final ReentrantLock lock = this.lockFor(file);
        lock.lock();
        try {
            // This reads the file directly rather than through the cache, so the name check and
            // the rewrite both work on what is on disk while the lock is held.
            final List<User> current = this.read(file).users();
            // Block renaming onto another user, but let a user keep — or change
            // the case of — their own name. Replacement is keyed by principalId,
            // so re-saving an unchanged name is always allowed.
            final Optional<User> previous = current.stream()
                    .filter(u -> u.principalId().equals(user.principalId()))
                    .findFirst();
            // A user who keeps their own name, in any case, skips the uniqueness scan. Otherwise
            // the match would hit their own record.
            if (claimsNewName(previous, user)) {
                final boolean taken = current.stream()
                        .anyMatch(u -> !u.principalId().equals(user.principalId())
                                && u.username().equalsIgnoreCase(user.username()));
                if (taken) {
                    throw new UsernameTakenException(user.username());
                }
            }
            // The list is rebuilt in file order. A matching record is replaced in place, and a new
            // user is appended at the end.
            final List<User> updated = new ArrayList<>();
            boolean replaced = false;
            for (final User existing : current) {
                if (existing.principalId().equals(user.principalId())) {
                    updated.add(user);
                    replaced = true;
                } else {
                    updated.add(existing);
                }
            }
            if (!replaced) {
                updated.add(user);
            }
            this.write(file, new UserFile(updated));
        } finally {
            lock.unlock();
        }
        // The cache is cleared only after the write succeeds and the lock is released. Until then,
        // readers going through the cache still get the previous document. If the write throws,
        // this line is never reached.
        this.cache.invalidate(key(file));
    }

    /** Removes the user. Returns {@code false} when no such user existed. */
    public boolean delete(final Path file, final String principalId) {
        if (principalId == null) {
            return false;
        }
        final ReentrantLock lock = this.lockFor(file);
        lock.lock();
        try {
            final List<User> current = this.read(file).users();
            final List<User> updated = current.stream()
                    .filter(u -> !u.principalId().equals(principalId))
                    .toList();
            // Equal sizes mean no record matched. Nothing is written and the cache is left alone.
            if (updated.size() == current.size()) {
                return false;
            }
            this.write(file, new UserFile(updated));
        } finally {
            lock.unlock();
        }
        this.cache.invalidate(key(file));
        return true;
    }

    /**
     * Whether saving {@code updated} claims a username the user did not already
     * hold: true for a new user, or when the name differs ignoring case. An
     * existing user re-saving the same name (any case) never trips this.
     */
    static boolean claimsNewName(final Optional<User> previous, final User updated) {
        // If previous is "Ana", then "ANA" gives false and "Bob" gives true. With no previous
        // record the result is always true.
        return previous.isEmpty()
                || !previous.get().username().equalsIgnoreCase(updated.username());
    }

    /** Drops the cached document so the next read re-parses the file. */
    public void evict(final Path file) {
        this.cache.invalidate(key(file));
    }

    private UserFile cached(final Path file) {
        return this.cache.get(key(file), k -> this.read(file));
    }

    private UserFile read(final Path file) {
        try {
            // A missing file reads as an empty user list, so the first save creates it.
            return this.yaml.read(file, UserFile.class).orElseGet(UserFile::empty);
        } catch (IOException e) {
            throw new UncheckedIOException("reading user store " + file, e);
        }
    }

    private void write(final Path file, final UserFile content) {
        try {
            this.yaml.write(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException("writing user store " + file, e);
        }
    }

    private static String key(final Path file) {
        // "users.yml" and "./x/../users.yml" map to the same key, so they share both the cache
        // entry and the lock.
        return file.toAbsolutePath().normalize().toString();
    }

    private ReentrantLock lockFor(final Path file) {
        return this.locks.computeIfAbsent(key(file), k -> new ReentrantLock());
    }
}
