package mx.raldaro.runway.security;

/**
 * The brute-force backoff that gates login attempts, keyed by client address.
 */
public interface LoginAttemptGate {

    /** {@code true} when attempts from this address are locked. */
    boolean isLocked(String clientIp);

    /** Records a failed attempt from this address. */
    void recordFailure(String clientIp);

    /** Records a successful sign-in from this address. */
    void recordSuccess(String clientIp);
}
