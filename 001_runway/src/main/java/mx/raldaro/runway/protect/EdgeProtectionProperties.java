package mx.raldaro.runway.protect;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Config for logging requests rejected by {@link EdgeRejectFilter}.
 *
 * <p>{@link #logRejections} emits a deduped WARN per ({@code clientIp|reason});
 * {@link #logRejectionWindowSeconds} is the dedupe window.
 */
@ConfigurationProperties("runway.protect")
public class EdgeProtectionProperties {

    /**
     * Emit a deduped WARN per ({@code clientIp|reason}) for rejected requests.
     * On by default. When {@code false}, the {@code runway.edge.rejections} meter
     * still counts.
     */
    private boolean logRejections = true;

    /**
     * Dedupe window for the rejection WARN, in seconds: at most one line per
     * ({@code clientIp|reason}) per window, with a {@code (+N suppressed)} roll-up.
     * The {@code runway.edge.rejections} counter records every rejection
     * regardless. Values below one are treated as one.
     */
    private int logRejectionWindowSeconds = 60;

    public boolean isLogRejections() {
        return logRejections;
    }

    public void setLogRejections(boolean logRejections) {
        this.logRejections = logRejections;
    }

    /**
     * Read once, when the recorder is built, which keeps its own copy in milliseconds. A later
     * change here does not reach an existing recorder.
     */
    public int getLogRejectionWindowSeconds() {
        return logRejectionWindowSeconds;
    }

    /**
     * Not validated here: zero or negative values are accepted and clamped to one second by
     * EdgeRejectionRecorder.
     */
    public void setLogRejectionWindowSeconds(int logRejectionWindowSeconds) {
        this.logRejectionWindowSeconds = logRejectionWindowSeconds;
    }
}
