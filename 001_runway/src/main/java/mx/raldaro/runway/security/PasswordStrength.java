package mx.raldaro.runway.security;

/**
 * The Argon2id cost level used to hash passwords. A stored hash carries its own parameters, so
 * changing the level only affects passwords hashed afterwards.
 */
public enum PasswordStrength {

    /** The OWASP baseline: 19 MiB of memory, two passes. */
    STANDARD,

    /** 64 MiB of memory, three passes. */
    HIGH,

    /** 128 MiB of memory, four passes. */
    MAXIMUM
}
