package mx.raldaro.runway.log;

/**
 * Per-site logging behavior, stored in the site's {@code log.yml}. {@code retentionDays} is capped by the
 * operator maximum; a null field is unset.
 */
public record SiteLogConfig(Boolean anonymizeIp, Integer retentionDays) {

    public static final SiteLogConfig DEFAULT = new SiteLogConfig(null, null);

    private static final int DEFAULT_RETENTION = 30;

    /** Anonymization is on unless explicitly turned off. */
    public boolean anonymize() {
        return anonymizeIp == null || anonymizeIp;
    }

    /**
     * A null retention with a cap of 14 gives 14. A retention of 0, or a cap of 0 or below, gives
     * 1.
     */
    public int effectiveRetentionDays(int cap) {
        int days = retentionDays == null ? DEFAULT_RETENTION : retentionDays;
        return Math.max(1, Math.min(days, Math.max(1, cap)));
    }
}
