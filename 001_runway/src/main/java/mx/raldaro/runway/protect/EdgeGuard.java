package mx.raldaro.runway.protect;

/**
 * The host's edge-protection policy, consulted once per inbound request at
 * the servlet layer, before any controller runs.
 *
 * <p>{@link #check(EdgeRequest)} answers "allow this request through?" with an
 * {@link EdgeVerdict}: allow, or reject with an HTTP status (typically
 * {@code 429}/{@code 403}) and an optional {@code Retry-After}.
 * {@link EdgeRejectFilter} enforces it for every request; the SPI never
 * touches the servlet API. The {@link PermissiveEdgeGuard} default allows
 * everything.
 *
 * <p>An {@code EdgeGuard} is <em>not</em> fail-open: if it throws, the
 * exception propagates out of the filter and the request fails rather than
 * slipping through unchecked.
 *
 * <h2>Declaring which rejection outcomes this guard can emit</h2>
 * <p>A {@link EdgeVerdict#reject(int, int, String) reject} carries an optional
 * short reason tag (see {@link EdgeRejectionRecorder}). A guard that tags its
 * rejections can override {@link #declaredOutcomes()} to declare every
 * {@code (status, reason)} bucket it can emit. The recorder then pre-registers a
 * zero-valued {@code runway.edge.rejections} counter for each declared bucket, so
 * those series exist before the first rejection of each kind. The default is
 * empty (no pre-registration); a guard that never overrides it still works, its
 * buckets appearing as they first occur.
 */
@FunctionalInterface
public interface EdgeGuard {

    /**
     * Decides whether {@code request} may proceed to the application, consulted
     * once per inbound request regardless of path or method.
     *
     * <p>Returning an {@link EdgeVerdict#allowed() allowed} verdict passes the
     * request through to the next filter in the chain unchanged. Returning a
     * rejection verdict short-circuits the chain: the filter responds with the
     * verdict's status and optional {@code Retry-After}, and no controller runs
     * for that request.
     *
     * <p>Called on the request thread at the start of the servlet filter chain,
     * so it should return quickly. If this method throws, the exception
     * propagates out of the filter rather than letting the request through.
     *
     * @param request what the caller wants to do, pre-parsed
     * @return allow, or reject with a status and optional retry hint
     */
    EdgeVerdict check(EdgeRequest request);

    /**
     * The distinct {@code (status, reason)} rejection outcomes this guard can
     * emit, declared so the recorder can pre-register zero-valued counters
     * for each. The default (empty) declares nothing.
     *
     * <p>This has no effect on what the guard rejects, only on which
     * {@code runway.edge.rejections} series exist before the first request of a kind.
     */
    default java.util.Set<RejectionOutcome> declaredOutcomes() {
        // An immutable empty set, so pre-registration does nothing and each bucket's series first
        // appears on its first rejection. An override should list every (status, reason) pair the
        // guard passes to reject, using the same reason tag, or the seeded series will not match
        // the emitted ones. The result has no effect on any verdict.
        return java.util.Set.of();
    }
}
