/*
 * Holds the activity journal's on/off switch and its retention in days as bean properties that
 * Spring Boot binds from configuration.
 */
package mx.raldaro.runway.log;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The application activity journal ({@code <external>/activity/}), bound from {@code runway.activity.*}.
 *
 * <p>{@code enabled} turns recording on or off; {@code retention-days} is how many days of files are
 * kept (at least one).
 */
@ConfigurationProperties("runway.activity")
public class AppActivityLogProperties {

    private boolean enabled = true;

    /**
     * The setter stores any number unchanged; this class applies no lower bound of one.
     */
    private int retentionDays = 365;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getRetentionDays() { return retentionDays; }
    public void setRetentionDays(int retentionDays) { this.retentionDays = retentionDays; }
}
