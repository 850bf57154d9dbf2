package mx.raldaro.runway.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mx.raldaro.runway.security.RunwaySecurityProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * {@link SecretCipher} using AES-256 in GCM mode (authenticated — detects tampering), with a fresh 12-byte nonce per
 * value. The key is derived by SHA-256 of the configured {@code runway.security.secret-key} passphrase, so any string
 * works.
 *
 * <p>Degrades gracefully: with no {@code secret-key} (or one given in the {@code ENC(...)} form) the bean still
 * constructs but {@link #isAvailable()} is {@code false} — {@link #encrypt(String)} throws, while
 * {@link #decrypt(String)} returns its input unchanged.
 */
@Component
public class AesGcmSecretCipher implements SecretCipher {

  private static final Logger log = LoggerFactory.getLogger(AesGcmSecretCipher.class);

  static final String PREFIX = "ENC(";
  static final String SUFFIX = ")";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int NONCE_BYTES = 12;
  private static final int TAG_BITS = 128;
  private static final int TAG_BYTES = TAG_BITS / 8;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final SecretKey key; // null → no secret key configured (encryption unavailable)

  public AesGcmSecretCipher(RunwaySecurityProperties security) {
    String passphrase = security.getSecretKey();
    if (passphrase == null || passphrase.isBlank()) {
      this.key = null;
      log.info("Secret cipher unavailable — runway.security.secret-key is not configured; plugin secret settings cannot "
          + "be encrypted until it is set.");
    } else if (isTagged(passphrase)) {
      // The secret key itself was given in the encrypted form.
      this.key = null;
      log.error("Secret cipher unavailable — runway.security.secret-key is itself in the ENC(...) form. Set it to the "
          + "plain passphrase; encrypted secrets cannot be read until it is.");
    } else {
      this.key = deriveKey(passphrase);
      log.info("Secret cipher armed (runway.security.secret-key configured).");
    }
  }

  @Override
  public boolean isAvailable() {
    return key != null;
  }

  @Override
  public String encrypt(String plaintext) {
    if (key == null) {
      throw new IllegalStateException("no secret key configured (runway.security.secret-key)");
    }
    if (plaintext == null) {
      throw new IllegalArgumentException("plaintext is null");
    }
    // A fresh random nonce per call means the same plaintext encrypts to a different token each
    // time, so tokens can't be compared for equality.
    byte[] nonce = new byte[NONCE_BYTES];
    RANDOM.nextBytes(nonce);
    try {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
      byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
      // Layout is nonce then GCM output (ciphertext with the 16-byte tag appended), which is the
      // order decrypt reads back. A 5-byte UTF-8 plaintext gives 12 + 5 + 16 = 33 bytes, or 44
      // Base64 characters inside ENC(...).
      byte[] out = new byte[nonce.length + sealed.length];
      System.arraycopy(nonce, 0, out, 0, nonce.length);
      System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
      return PREFIX + Base64.getEncoder().encodeToString(out) + SUFFIX;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("encryption failed", e);
    }
  }

  @Override
  public String decrypt(String value) {
    // Without a key even a wrapped value is returned still wrapped, not decrypted.
    if (value == null || key == null || !isTagged(value)) {
      return value; // plain (not encrypted) or no cipher — pass through
    }
    // isTagged guarantees both wrappers, so these bounds are valid; the shortest tagged value,
    // "ENC()", gives an empty body.
    String body = value.substring(PREFIX.length(), value.length() - SUFFIX.length());
    byte[] in;
    try {
      in = Base64.getDecoder().decode(body);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("encrypted value is not valid Base64", e);
    }
    // 12 + 16 = 28 bytes is the minimum, which is what an empty plaintext produces; an empty body
    // decodes to 0 bytes and fails here.
    if (in.length < NONCE_BYTES + TAG_BYTES) {
      throw new IllegalArgumentException("encrypted value is too short to hold a nonce and a GCM tag");
    }
    try {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, NONCE_BYTES));
      // GCM checks the tag before returning anything, so a wrong key or any altered byte throws
      // rather than yielding garbage text.
      byte[] plain = cipher.doFinal(in, NONCE_BYTES, in.length - NONCE_BYTES);
      String text = new String(plain, StandardCharsets.UTF_8);
      Arrays.fill(plain, (byte) 0); // best-effort: scrub the plaintext buffer once it's been copied out
      return text;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("decryption failed (wrong key or corrupted value)", e);
    }
  }

  @Override
  public boolean isEncrypted(String value) {
    return isTagged(value);
  }

  private static boolean isTagged(String value) {
    return value != null && value.startsWith(PREFIX) && value.endsWith(SUFFIX);
  }

  private static SecretKey deriveKey(String passphrase) {
    try {
      // The 32-byte digest is used directly as an AES-256 key. The same passphrase always gives
      // the same key, so changing the passphrase leaves existing ENC(...) values undecryptable.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
      return new SecretKeySpec(digest, "AES");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is not available", e);
    }
  }
}
