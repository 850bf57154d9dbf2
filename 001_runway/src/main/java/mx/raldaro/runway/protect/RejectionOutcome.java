package mx.raldaro.runway.protect;

/**
 * A distinct {@code (status, reason)} rejection bucket an {@link EdgeGuard} can
 * emit, declared for pre-registration via {@link EdgeGuard#declaredOutcomes()}.
 *
 * <p>Declaring the full set seeds a zero-valued {@code runway.edge.rejections}
 * counter per bucket at boot, so the metric's series exist before the first
 * rejection of each kind. A guard that declares nothing gets no
 * pre-registration; its buckets appear as they first occur.
 *
 * <p>The reason should be the same tag the guard passes to
 * {@link EdgeVerdict#reject(int, int, String)}, so the seeded series match what
 * it emits. A blank or missing reason is rejected.
 */
public record RejectionOutcome(int status, String reason) {

    public RejectionOutcome {
        // A blank reason would seed a series no rejection reaches, because EdgeVerdict maps a
        // blank reason to unspecified. Declaring that bucket therefore fails at construction.
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException(
                    "a declared rejection outcome needs a reason tag");
        }
    }
}
