package mx.raldaro.runway.protect;

/**
 * The {@link EdgeGuard}'s decision for a single request: let it
 * through, or reject it with an HTTP status and optional
 * {@code Retry-After}.
 *
 * <p>The usual rejection statuses are {@code 429} (rate limit exceeded)
 * and {@code 403} (blocked), but any status is expressible here.
 *
 * @param allowed           whether the request may reach the application
 * @param status            HTTP status to answer with (unused when allowed)
 * @param retryAfterSeconds seconds to send in a {@code Retry-After}
 *                          header; {@code <= 0} omits the header
 * @param reason            a short tag naming <em>why</em> the request was
 *                          rejected (e.g. {@code throttled}, {@code blocked});
 *                          {@code null} for an allow or a reason-less reject.
 *                          It becomes the {@code reason} tag on
 *                          {@code runway.edge.rejections} and in the log line,
 *                          so it should be a low-cardinality constant, never a
 *                          per-request value. Has no effect on the verdict
 *                          itself: only {@link #allowed} gates the request.
 */
public record EdgeVerdict(boolean allowed, int status, int retryAfterSeconds, String reason) {

    /** The bucket for a rejection that carries no {@link #reason}. */
    public static final String UNSPECIFIED = "unspecified";

    /**
     * One shared instance serves every pass(), which works because the record holds no mutable
     * state. Its status of 0 is never sent, since the filter reads status only on a reject.
     */
    private static final EdgeVerdict PASS = new EdgeVerdict(true, 0, 0, null);

    /**
     * Runs on every construction path, including direct calls to the canonical constructor. So
     * reason is always null or trimmed non-blank: "  throttled " becomes "throttled", and "   "
     * becomes null.
     */
    public EdgeVerdict {
        // Normalize blank to null so a stray "" never becomes an empty metric
        // tag; the reason is otherwise trimmed.
        reason = (reason == null || reason.isBlank()) ? null : reason.trim();
    }

    /**
     * A reject built without a reason is counted and logged under unspecified.
     */
    public EdgeVerdict(boolean allowed, int status, int retryAfterSeconds) {
        this(allowed, status, retryAfterSeconds, null);
    }

    /** The metric/log reason for this verdict, {@link #UNSPECIFIED} when unset. */
    public String reasonOrUnspecified() {
        // Used for both the metric tag and the dedupe key, so the two always agree on the bucket.
        return reason != null ? reason : UNSPECIFIED;
    }

    /** Let the request through unchanged. */
    public static EdgeVerdict pass() {
        return PASS;
    }

    /** Reject with {@code status} and no {@code Retry-After}. */
    public static EdgeVerdict reject(int status) {
        // The status is taken as given. What makes this a rejection is allowed being false, not
        // the status value.
        return new EdgeVerdict(false, status, 0, null);
    }

    /** Reject with {@code status} and a {@code Retry-After} of {@code retryAfterSeconds}. */
    public static EdgeVerdict reject(int status, int retryAfterSeconds) {
        // A retryAfterSeconds of zero or less is accepted and simply omits the Retry-After header.
        return new EdgeVerdict(false, status, retryAfterSeconds, null);
    }

    /** Reject with {@code status}, no {@code Retry-After}, tagged with {@code reason}. */
    public static EdgeVerdict reject(int status, String reason) {
        return new EdgeVerdict(false, status, 0, reason);
    }

    /** Reject with {@code status}, a {@code Retry-After}, tagged with {@code reason}. */
    public static EdgeVerdict reject(int status, int retryAfterSeconds, String reason) {
        return new EdgeVerdict(false, status, retryAfterSeconds, reason);
    }
}
