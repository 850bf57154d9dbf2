package mx.raldaro.runway.recovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.YamlStore;

import org.springframework.stereotype.Component;

/**
 * Persistent single-use recovery-token store.
 *
 * <p>A token is a <em>reset credential for one account</em>, so it is safe to
 * keep in the YAML estate only because of three properties: the plaintext
 * never touches disk (only its SHA-256 is stored), every token is single-use
 * ({@link #consume}), and every token expires after the TTL the caller chooses.
 * A persisted-but-expired or already-consumed entry is inert.
 */
@Component
public class RecoveryTokenStore {

    /**
     * Resolved against layout.external() on every call, so the store always follows the layout's
     * current external directory.
     */
    private static final String FILE = "recovery-tokens.yml";

    /**
     * Hard ceiling on persisted tokens, bounding the size of the estate file.
     * Past the cap, the soonest-to-expire tokens are evicted first.
     */
    private static final int MAX_ENTRIES = 10_000;

    /**
     * One shared generator for all instances; each call draws fresh bytes from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StorageLayout layout;
    private final YamlStore store;

    public RecoveryTokenStore(StorageLayout layout, YamlStore store) {
        this.layout = Objects.requireNonNull(layout, "layout");
        this.store = Objects.requireNonNull(store, "store");
    }

    /**
     * Mint a fresh token and persist its hash.
     *
     * <p>At most one live token is kept per {@code (realm, siteId, principalId)}:
     * any token already issued for the subject is replaced, so the latest request wins.
     *
     * @return the plaintext token to hand to the subject. It is never stored.
     */
    public synchronized String issue(Realm realm, String siteId, String principalId, String username,
                                     Duration ttl, long nowEpochMs) {
        // 32 random bytes in unpadded URL-safe Base64 give 43 characters (256 bits / 6 bits per
        // character, rounded up), safe to put in a link.
        String plaintext = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes());
        // Absolute expiry, e.g. now 1,000,000 ms plus a 15-minute TTL (900,000 ms) gives 1,900,000
        // ms.
        RecoveryToken record = new RecoveryToken(
                sha256Hex(plaintext), realm, siteId, principalId, username, nowEpochMs + ttl.toMillis());
        // Copied because liveTokens returns an unmodifiable list; starting from live tokens also
        // drops expired entries from the file on this write.
        List<RecoveryToken> tokens = new ArrayList<>(liveTokens(nowEpochMs));
        // Replace any prior token for the same subject — latest request wins.
        tokens.removeIf(t -> t.realm() == realm
                && java.util.Objects.equals(t.siteId(), siteId)
                && t.principalId().equals(principalId));
        // Added after the subject's old tokens are removed, so the new record survives that
        // filter.
        tokens.add(record);
        // Cap the live set: keep the MAX_ENTRIES longest-lived tokens.
        if (tokens.size() > MAX_ENTRIES) {
            // Newest expiry first, so the cut below keeps the longest-lived tokens; the new record
            // stays only if it ranks within the cap.
            tokens.sort((a, b) -> Long.compare(b.expiresEpochMs(), a.expiresEpochMs()));
            // Copied so the kept list is not a view over the sorted list.
            tokens = new ArrayList<>(tokens.subList(0, MAX_ENTRIES));
        }
        // Rewrites the whole file with exactly this list.
        write(tokens);
        return plaintext;
    }

    /**
     * Look up a live token without consuming it.
     */
    public synchronized Optional<RecoveryToken> peek(String plaintext, long nowEpochMs) {
        // Null or blank input never matches and never reads the file.
        if (plaintext == null || plaintext.isBlank()) {
            return Optional.empty();
        }
        String hash = sha256Hex(plaintext);
        return liveTokens(nowEpochMs).stream().filter(t -> t.tokenHash().equals(hash)).findFirst();
    }

    /**
     * Validate and burn a token: returns the token when it matches an unexpired
     * entry, and removes it once matched (single-use).
     */
    public synchronized Optional<RecoveryToken> consume(String plaintext, long nowEpochMs) {
        if (plaintext == null || plaintext.isBlank()) {
            return Optional.empty();
        }
        String hash = sha256Hex(plaintext);
        // Mutable copy of the unmodifiable live list.
        List<RecoveryToken> tokens = new ArrayList<>(liveTokens(nowEpochMs));
        Optional<RecoveryToken> match = tokens.stream().filter(t -> t.tokenHash().equals(hash)).findFirst();
        if (match.isPresent()) {
            // Removes every entry with this hash, not just the first match.
            tokens.removeIf(t -> t.tokenHash().equals(hash));
            // Only a match writes; a miss leaves the file untouched.
            write(tokens);
        }
        return match;
    }

    /** Expired entries are filtered out on every read and dropped from the file on the next write. */
    private List<RecoveryToken> liveTokens(long nowEpochMs) {
        return load().tokens().stream().filter(t -> t.isValidAt(nowEpochMs)).toList();
    }

    private Bundle load() {
        try {
            // An absent bundle reads as no tokens.
            return store.read(file(), Bundle.class).orElseGet(() -> new Bundle(List.of()));
        } catch (IOException e) {
            // IO failures surface as unchecked exceptions to callers of issue, peek and consume.
            throw new UncheckedIOException("reading " + FILE, e);
        }
    }

    private void write(List<RecoveryToken> tokens) {
        try {
            store.write(file(), new Bundle(tokens));
        } catch (IOException e) {
            throw new UncheckedIOException("writing " + FILE, e);
        }
    }

    private Path file() {
        return layout.external().resolve(FILE);
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String sha256Hex(String value) {
        try {
            // 32-byte digest becomes 64 lowercase hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The mask undoes sign extension: byte 0xA3 is -93, -93 >> 4 is -6, and -6 & 0xF
                // is 0xA, giving "a3".
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException("SHA-256 is required but unavailable", e);
        }
    }

    /** On-disk shape. */
    public record Bundle(List<RecoveryToken> tokens) {
        public Bundle {
            // Null becomes an empty list; List.copyOf gives an immutable copy and rejects null
            // elements.
            tokens = tokens == null ? List.of() : List.copyOf(tokens);
        }
    }
}
