package mx.raldaro.runway.protect;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import mx.raldaro.runway.web.LogSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records a request rejected at the protection edge: the
 * {@code runway.edge.rejections} counter and, when enabled, a deduped WARN.
 *
 * <p>The WARN is deduped per ({@code clientIp|reason}): at most one line per
 * window, with a {@code (+N suppressed)} roll-up of the lines dropped since the
 * last one. Logging is on by default and is switched off via
 * {@code runway.protect.log-rejections: false}; the counter still counts then.
 * Both the counter and the log line are keyed by the verdict's status and reason.
 */
public class EdgeRejectionRecorder {

    /**
     * A named logger rather than the class name, so rejection WARNs can be levelled or routed as
     * the single category runway.protect.
     */
    private static final Logger log = LoggerFactory.getLogger("runway.protect");

    private static final String METRIC = "runway.edge.rejections";

    /** Back-stop on the dedupe map's size (see {@link #record}). */
    static final int MAX_TRACKED = 4096;

    private final MeterRegistry registry;
    private final boolean logRejections;
    private final long windowMillis;

    /** Dedupe state per ({@code clientIp|reason}); bounds the per-pair WARN volume. */
    private final Map<String, Suppression> seen = new ConcurrentHashMap<>();

    /** A window below one second is treated as one second. */
    public EdgeRejectionRecorder(MeterRegistry registry,
                                 boolean logRejections,
                                 int logRejectionWindowSeconds) {
        this.registry = registry;
        this.logRejections = logRejections;
        // Widened to long before multiplying, so a large seconds value cannot overflow int. For
        // example, 60 becomes 60000 ms, and 0 or -5 becomes 1000 ms.
        this.windowMillis = (long) Math.max(1, logRejectionWindowSeconds) * 1000L;
    }

    /**
     * Counts {@code runway.edge.rejections{status, reason}} unconditionally (a
     * no-op with no registry), then logs a deduped WARN only when
     * {@link #logRejections} is on.
     */
    public void record(EdgeRequest request, EdgeVerdict verdict) {
        // Resolved once, so the counter tag and the dedupe key use the same bucket. A null reason
        // becomes unspecified in both.
        String reason = verdict.reasonOrUnspecified();
        // Counted before the logging switch and before dedupe, so the meter sees every rejection
        // even when the WARN is off or suppressed.
        count(verdict.status(), reason);

        if (!logRejections) {
            return;
        }
        // The key looks like clientIp|throttled. Status is not part of it, so two statuses with
        // the same IP and reason share one window.
        String key = request.clientIp() + "|" + reason;
        // Wall-clock time. If the clock steps back, now - last goes negative, which is below the
        // window, so the key stays suppressed until the clock passes the window again.
        long now = System.currentTimeMillis();
        // Back-stop only: resetting the map re-logs each live key at most once
        // rather than letting it grow without bound on client-IP churn.
        if (seen.size() > MAX_TRACKED) {
            // The size check and the clear are not atomic with concurrent inserts, so the map can
            // briefly run past MAX_TRACKED. Cleared entries lose their pending suppressed counts,
            // and their next line has no roll-up.
            seen.clear();
        }
        Suppression state = seen.computeIfAbsent(key, k -> new Suppression());
        // Returns -1 when this call is suppressed. Otherwise it returns the number of lines
        // dropped since this key last logged.
        long suppressed = state.claim(now, windowMillis);
        if (suppressed < 0) {
            return; // inside the window and not the emitter
        }
        // Zero means the key's first line, or nothing was dropped since the last one, so the
        // roll-up suffix is left off.
        if (suppressed == 0) {
            log.warn("edge reject {} {} {} {} reason={} ua={}",
                    verdict.status(), request.clientIp(), request.method(), request.path(),
                    reason, LogSafe.header(request.userAgent()));
        } else {
            // Dividing by 1000 gives back whole seconds, because the constructor always makes
            // windowMillis a multiple of 1000.
            log.warn("edge reject {} {} {} {} reason={} ua={} (+{} suppressed in the last {}s)",
                    verdict.status(), request.clientIp(), request.method(), request.path(),
                    reason, LogSafe.header(request.userAgent()), suppressed, windowMillis / 1000);
        }
    }

    /**
     * Pre-registers the rejections counter for each declared outcome, so its
     * {@code status}×{@code reason} series exist from boot (see
     * {@link EdgeGuard#declaredOutcomes()}). Does nothing without a registry or
     * with no outcomes.
     */
    public void preRegister(Collection<RejectionOutcome> declared) {
        // A null collection is tolerated. An empty one reaches the loop and registers nothing.
        if (registry == null || declared == null) {
            return;
        }
        for (RejectionOutcome outcome : declared) {
            // Registers the counter without incrementing it, so the series starts at zero.
            counter(outcome.status(), outcome.reason());
        }
    }

    private void count(int status, String reason) {
        Counter counter = counter(status, reason);
        if (counter != null) {
            counter.increment();
        }
    }

    private Counter counter(int status, String reason) {
        if (registry == null) {
            return null;
        }
        // Built on every call. Micrometer returns the counter already registered for an identical
        // name and tag set, so repeated calls share one series.
        return Counter.builder(METRIC)
                .description("Requests rejected at the protection edge, by status and reason")
                .tag("status", Integer.toString(status))
                .tag("reason", reason)
                .register(registry);
    }

    /**
     * Per-key dedupe state: {@code lastLoggedAt} decides who emits, the
     * {@code suppressed} counter tallies the lines dropped in between. Lock-free.
     */
    private static final class Suppression {

        /** 0 reads as "never logged", so the first line is always emitted. */
        private final AtomicLong lastLoggedAt = new AtomicLong(0L);
        /**
         * Incremented by suppressed callers and zeroed by the emitter. An increment that lands
         * between the emitter's compareAndSet and its getAndSet is reported in this emission
         * rather than the next.
         */
        private final AtomicLong suppressed = new AtomicLong(0L);

        /**
         * @return the roll-up count when this call is the emitter; {@code -1}
         *         when it is suppressed.
         */
        long claim(long now, long windowMillis) {
            long last = lastLoggedAt.get();
            // Suppressed only inside an open window. Once windowMillis has passed since the last
            // emission, the next caller competes to open a new window.
            if (now - last < windowMillis && last != 0L) {
                suppressed.incrementAndGet();
                return -1;
            }
            // compareAndSet against the value just read lets exactly one of several concurrent
            // callers become the emitter for a new window.
            if (!lastLoggedAt.compareAndSet(last, now)) {
                // Another caller opened this window; count this one as suppressed.
                suppressed.incrementAndGet();
                return -1;
            }
            // Emitter: report and reset the lines suppressed since the last emission.
            return suppressed.getAndSet(0L);
        }
    }
}
