package mx.raldaro.runway.security;

/**
 * Default {@link LoginAttemptGate}: never locks and records nothing. Runway imposes no backoff
 * of its own; a protection plugin supplies a {@code @Primary} gate.
 */
public final class PermissiveLoginAttemptGate implements LoginAttemptGate {

    @Override
    public boolean isLocked(String clientIp) {
        return false;
    }

    @Override
    public void recordFailure(String clientIp) {
    }

    @Override
    public void recordSuccess(String clientIp) {
    }
}
