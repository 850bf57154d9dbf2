/*
 * Holds the per-site logging switches as bean properties that Spring Boot fills from
 * configuration. SiteLogService reads enabled and max-retention-days from here.
 */
package mx.raldaro.runway.log;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Request and per-site logging, bound from {@code runway.logs.*}.
 *
 * <p>{@code enabled} switches the per-site access and audit journals on or off;
 * {@code max-retention-days} caps how long any site may keep them; {@code access-log-user-agent} adds
 * the User-Agent to the {@code runway.access} log line.
 */
@ConfigurationProperties("runway.logs")
public class LogProperties {

    /**
     * When false, SiteLogService queues no lines and skips its startup prune; existing day files
     * are left as they are.
     */
    private boolean enabled = true;

    /**
     * Passed as the cap into each site's effective retention when SiteLogService prunes.
     */
    private int maxRetentionDays = 365;

    /**
     * Off unless configured.
     */
    private boolean accessLogUserAgent = false;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getMaxRetentionDays() { return maxRetentionDays; }
    public void setMaxRetentionDays(int maxRetentionDays) { this.maxRetentionDays = maxRetentionDays; }

    public boolean isAccessLogUserAgent() { return accessLogUserAgent; }
    public void setAccessLogUserAgent(boolean accessLogUserAgent) { this.accessLogUserAgent = accessLogUserAgent; }
}
