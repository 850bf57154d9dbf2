package mx.raldaro.runway.web;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mx.raldaro.runway.storage.OwnerOnlyFiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mints and owns the runtime script-nonce secret for public content pages. The
 * nonce is <em>not</em> minted per response; it is a deterministic function of
 * the page's ETag (an HMAC under the secret), so the nonce-carrying page body is
 * as cacheable as the bytes it was rendered from.
 *
 * <p>The secret is generated on first need and written to disk owner-only,
 * through a temporary file that is hard-linked into place. If the secret cannot
 * be used, the nonce stays off and pages keep the host-allowlist policy.
 */
public class PublicPageNonce {

    private static final Logger log = LoggerFactory.getLogger(PublicPageNonce.class);

    /** The request attribute the public page nonce is published under. */
    public static final String REQUEST_ATTRIBUTE = "runway.csp.publicNonce";

    /** The secret's conventional file name. */
    public static final String KEY_FILE = "csp-nonce.key";

    /** The emitted nonce's length in characters (URL-safe base64). */
    static final int NONCE_CHARS = 22;

    /** The minimum and generated secret size in bytes. */
    private static final int KEY_BYTES = 32;

    /**
     * The same algorithm name sets up both the Mac and the key spec, so the two always agree.
     */
    private static final String HMAC = "HmacSHA256";

    private final boolean configured;
    private final Path keyFile;
    private final String stampPolicy;

    // Lazy and synchronized: the file is read or created when first needed, and
    // two concurrent first calls must not race two different keys into the file.
    private volatile byte[] key;
    /**
     * Written before key inside the lock, so a reader that sees a non-null volatile key also sees
     * its fingerprint. After a failed load it stays null, but etagFold then returns "off" and
     * never reads it.
     */
    private volatile String fingerprint;

    /**
     * @param configured whether the nonce is in effect
     * @param keyFile where the secret lives (created on demand)
     */
    public PublicPageNonce(boolean configured, Path keyFile) {
        this(configured, keyFile, null);
    }

    /**
     * @param configured whether the nonce is in effect
     * @param keyFile where the secret lives
     * @param stampPolicy a policy stamp folded into the ETag; blank means none
     */
    public PublicPageNonce(boolean configured, Path keyFile, String stampPolicy) {
        this.configured = configured;
        this.keyFile = keyFile;
        // A blank stamp becomes null, so etagFold adds no trailing ":" segment for it.
        this.stampPolicy = stampPolicy == null || stampPolicy.isBlank() ? null : stampPolicy;
    }

    /**
     * Whether public pages emit the nonce-based script policy right now. Resolves
     * the secret on first call.
     */
    public boolean active() {
        // A failed load leaves an empty key, not a null one, so this stays false for the life of
        // the instance and the file is not tried again.
        return configured && loadKey().length > 0;
    }

    /**
     * Whether the nonce is configured. Unlike {@link #active()} this does not
     * consult the filesystem: it is a pure policy flag.
     */
    public boolean configured() {
        return configured;
    }

    /**
     * This component's part of the ETag fold: {@code off} when not active,
     * otherwise {@code on:} followed by the secret's fingerprint and, when set,
     * the policy stamp.
     */
    public String etagFold() {
        if (!active()) {
            return "off";
        }
        // The result is "on:" plus 16 hex characters, with ":" and the stamp appended when one is
        // set. A new secret or a new stamp changes the fold.
        return stampPolicy == null ? "on:" + fingerprint : "on:" + fingerprint + ":" + stampPolicy;
    }

    /**
     * The nonce for the page whose ETag is {@code etag}: the URL-safe base64
     * (unpadded) first {@value NONCE_CHARS} characters of HMAC-SHA256 over that
     * ETag under the secret. {@code null} when the ETag is null or the policy is
     * not active.
     */
    public String nonceFor(String etag) {
        if (etag == null || !active()) {
            return null;
        }
        try {
            // A new Mac is made on every call because Mac instances are not safe to share across
            // threads.
            var mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(key, HMAC));
            // A fixed context label ahead of the ETag keeps this MAC domain-
            // separated.
            byte[] tag = mac.doFinal(("runway-csp-nonce/v1|" + etag).getBytes(StandardCharsets.UTF_8));
            // The 32-byte HMAC encodes to 43 unpadded characters. The first 22 carry 132 bits, and
            // the same ETag always gives the same nonce.
            return Base64.getUrlEncoder()
                    .withoutPadding()
                    .encodeToString(tag)
                    .substring(0, NONCE_CHARS);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException("HmacSHA256 unavailable", impossible);
        }
    }

    /**
     * Publishes the nonce for the page's {@code etag} onto the request. No-op
     * when there is no nonce.
     */
    public void publish(HttpServletRequest request, String etag) {
        // A null ETag or an inactive policy gives a null nonce, so nothing is set.
        String nonce = nonceFor(etag);
        if (nonce != null) {
            request.setAttribute(REQUEST_ATTRIBUTE, nonce);
        }
    }

    /** Withdraws a published nonce. */
    public static void withdraw(HttpServletRequest request) {
        request.removeAttribute(REQUEST_ATTRIBUTE);
    }

    private byte[] loadKey() {
        // The volatile read skips the lock once the key is resolved, whether it loaded or failed.
        byte[] loaded = this.key;
        if (loaded != null) {
            return loaded;
        }
        synchronized (this) {
            if (this.key == null) {
                byte[] read;
                try {
                    read = readOrCreate();
                    this.fingerprint = fingerprintOf(read);
                } catch (IOException | RuntimeException ex) {
                    // An empty key inactivates the nonce, pages keep the host
                    // allowlist, and the operator hears about it in the log.
                    log.error(
                            "Public-page CSP nonce disabled: cannot use the secret {} ({}). Public "
                                    + "pages keep the host-allowlist policy until this is fixed and the service restarted.",
                            keyFile,
                            ex.toString());
                    // An empty, non-null key records the failure, so later calls return at once.
                    read = new byte[0];
                }
                this.key = read;
            }
            return this.key;
        }
    }

    private byte[] readOrCreate() throws IOException {
        // Another creator may slip in between this check and create(). The hard-link step handles
        // that by keeping whichever file landed first.
        if (!Files.exists(keyFile)) {
            create();
        }
        byte[] bytes = Files.readAllBytes(keyFile);
        // A short file is refused rather than padded or overwritten, so the nonce stays off until
        // the file is removed.
        if (bytes.length < KEY_BYTES) {
            throw new IOException("the secret is " + bytes.length
                    + " bytes; at least " + KEY_BYTES + " are required (delete the file to regenerate it)");
        }
        return bytes;
    }

    private void create() throws IOException {
        Files.createDirectories(keyFile.toAbsolutePath().getParent());
        byte[] fresh = new byte[KEY_BYTES];
        new SecureRandom().nextBytes(fresh);
        Path temp =
                Files.createTempFile(keyFile.toAbsolutePath().getParent(), ".csp-nonce", ".tmp");
        try {
            // Owner-only before any byte lands in the file, written synchronously,
            // then hard-linked to the canonical name.
            OwnerOnlyFiles.restrictToOwner(temp);
            try (OutputStream out = Files.newOutputStream(
                    temp,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.SYNC)) {
                out.write(fresh);
            }
            try {
                // createLink never replaces an existing file, so an existing secret is kept and
                // the read that follows sees the winner's bytes.
                Files.createLink(keyFile, temp);
                log.info("Generated the public-page CSP nonce secret at {}", keyFile);
            } catch (FileAlreadyExistsException lostTheRace) {
                // Another thread (or process) created it first; its key is used.
            } catch (UnsupportedOperationException noHardLinks) {
                // The move runs only when no secret has appeared by now.
                if (!Files.exists(keyFile)) {
                    Files.move(temp, keyFile);
                }
            }
        } finally {
            // The temp name is always removed. After a link, the secret stays reachable through
            // keyFile.
            Files.deleteIfExists(temp);
        }
    }

    /** Short, safe-to-log identifier for a nonce secret (never the secret itself). */
    private static String fingerprintOf(byte[] secret) {
        try {
            var sha = MessageDigest.getInstance("SHA-256");
            sha.update("runway-csp-nonce-key-fingerprint/v1|"
                    .getBytes(StandardCharsets.UTF_8));
            // This is the first 8 digest bytes as 16 hex characters. The label prefix keeps it
            // distinct from a bare SHA-256 of the secret.
            return HexFormat.of().formatHex(sha.digest(secret), 0, 8);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }
}
