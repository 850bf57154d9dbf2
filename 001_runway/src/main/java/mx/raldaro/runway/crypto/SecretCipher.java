package mx.raldaro.runway.crypto;

/**
 * Encrypts and decrypts plugin secret-field values, using a key derived from the configured
 * {@code runway.security.secret-key}.
 *
 * <p>Ciphertext carries a recognisable {@code ENC(...)} wrapper so an application can tell a secret that has
 * already been encrypted (do NOT encrypt again) from a plain value (encrypt). When no secret key is configured the
 * cipher is <em>unavailable</em>: {@link #encrypt} refuses, but {@link #decrypt} returns its input unchanged.
 * With a key, a token that <em>looks</em> encrypted but can't be decrypted throws (wrong key / corruption) rather
 * than returning ciphertext as if it were a secret.
 */
public interface SecretCipher {

  /** {@code true} when a secret key is configured, so {@link #encrypt} can succeed. */
  boolean isAvailable();

  /** Encrypts {@code plaintext}; returns the wrapped ciphertext. Throws if {@link #isAvailable()} is {@code false}. */
  String encrypt(String plaintext);

  /**
   * Decrypts a wrapped value. Returns {@code value} unchanged when it is not wrapped or no key is configured;
   * otherwise decrypts (throws on an unreadable token).
   */
  String decrypt(String value);

  /** {@code true} when {@code value} is in this service's encrypted form. */
  boolean isEncrypted(String value);
}
