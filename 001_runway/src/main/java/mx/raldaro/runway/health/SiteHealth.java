package mx.raldaro.runway.health;

/**
 * The whole readiness verdict: up/degraded/down PLUS the reason dimensions the body
 * exposes to authorized callers (see {@link SiteHealthFilter}).
 *
 * <p>Policy, in order (see {@link SiteHealthService}):
 * <ul>
 *   <li>suspended, the essential floor failed, maintenance mode, or the site is over its
 *       bandwidth quota -> DOWN with that state;
 *   <li>the content check fails (see {@link SiteContentReadiness}) or the site's authz
 *       store is quarantined -> DEGRADED;
 *   <li>otherwise UP.
 * </ul>
 */
public record SiteHealth(Status status, State state, ContentCheck content, AdminCheck admin) {

    /**
     * Constant names appear lowercased in the health body, so renaming one changes the response
     * contract.
     */
    public enum Status { UP, DEGRADED, DOWN }

    /** Why the site is DOWN - or {@code ACTIVE} when it is not. */
    public enum State { ACTIVE, MAINTENANCE, SUSPENDED, OVER_QUOTA, PLATFORM_DEGRADED }

    /**
     * Content-readiness result. {@code SKIPPED} means the check is off and must read
     * as neutral to the degraded logic.
     */
    public enum ContentCheck { OK, MISSING_MASTER, MISSING_HOME, SKIPPED }

    /** Per-site authz-store integrity. */
    public enum AdminCheck { OK, QUARANTINED }

    /** {@code true} flips the response to 503; 200 otherwise, degraded included. */
    public boolean down() {
        // Only DOWN yields 503; DEGRADED still answers 200.
        return status == Status.DOWN;
    }

    /**
     * The DOWN states whose 503 carries {@code Retry-After}: maintenance and over-quota.
     */
    public boolean retryable() {
        // SUSPENDED and PLATFORM_DEGRADED are DOWN but carry no Retry-After.
        return state == State.MAINTENANCE || state == State.OVER_QUOTA;
    }
}
