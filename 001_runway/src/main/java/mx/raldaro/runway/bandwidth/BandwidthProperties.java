package mx.raldaro.runway.bandwidth;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties("runway.bandwidth")
public class BandwidthProperties {

    /**
     * When false, record drops every sample and isOverQuota always answers false, so metering and
     * the quota gate stop together.
     */
    private boolean enabled = true;

    /** How many days of hourly history to keep (default 90). */
    private int retentionDays = 90;

    /** How often (seconds) to snapshot counters to disk (default 60). */
    private int snapshotSeconds = 60;

    /**
     * Per-site outbound allowance. {@code 0} means unlimited.
     */
    @NestedConfigurationProperty
    private final Quota quota = new Quota();

    /**
     * There is no setter; the binder fills this nested object in place through the getter.
     */
    public Quota getQuota() { return quota; }

    public static class Quota {
        /** Default 30-day outbound allowance per site, in bytes. 0 = unlimited. */
        private long defaultMonthlyBytes = 0;

        /** Per-site overrides (siteId -> bytes/month). 0 = unlimited for that site. */
        private Map<String, Long> perSite = new LinkedHashMap<>();

        public long getDefaultMonthlyBytes() { return defaultMonthlyBytes; }
        public void setDefaultMonthlyBytes(long defaultMonthlyBytes) { this.defaultMonthlyBytes = defaultMonthlyBytes; }

        public Map<String, Long> getPerSite() { return perSite; }
        public void setPerSite(Map<String, Long> perSite) {
            // A null map becomes empty, so effectiveFor never dereferences null.
            this.perSite = perSite == null ? new LinkedHashMap<>() : perSite;
        }

        /** The effective monthly allowance for a site (0 = unlimited). */
        public long effectiveFor(String siteId) {
            // A per-site entry wins even when it is 0, which makes one site unlimited under a
            // nonzero default. BandwidthService also treats negative values as unlimited.
            return perSite.getOrDefault(siteId, defaultMonthlyBytes);
        }
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getRetentionDays() { return retentionDays; }
    public void setRetentionDays(int retentionDays) { this.retentionDays = retentionDays; }

    public int getSnapshotSeconds() { return snapshotSeconds; }
    public void setSnapshotSeconds(int snapshotSeconds) { this.snapshotSeconds = snapshotSeconds; }
}
