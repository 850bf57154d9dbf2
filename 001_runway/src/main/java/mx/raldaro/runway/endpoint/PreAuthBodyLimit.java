package mx.raldaro.runway.endpoint;

/**
 * The byte budget a body sent without sign-in may use.
 */
public record PreAuthBodyLimit(long cap) {

    public PreAuthBodyLimit {
        // Negative limits clamp to zero, and a cap of 0 admits only empty bodies.
        cap = Math.max(0, cap);
    }

    /** The smaller of the two configured limits. */
    public static PreAuthBodyLimit of(long maxBodyBytes, long maxFormBytes) {
        return new PreAuthBodyLimit(Math.min(maxBodyBytes, maxFormBytes));
    }

    /** The filter that enforces this budget. */
    public PreAuthBodyLimitFilter filter() {
        return new PreAuthBodyLimitFilter(cap);
    }
}
