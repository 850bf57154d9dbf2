package mx.raldaro.runway.bandwidth;

import java.util.Optional;

import mx.raldaro.runway.platform.HostSettings;
import mx.raldaro.runway.platform.PlatformSettingsStore;

import org.springframework.stereotype.Component;

/**
 * The site bandwidth quota, resolved host-override-wins:
 *
 * <pre>
 *   HOST config (runway.bandwidth.quota.per-site.&lt;id&gt;)
 *     → SITE grant (platform settings store)
 *       → DEFAULT (the configured default monthly bytes)
 * </pre>
 */
@Component
public class SiteBandwidthQuotas {

    private final BandwidthProperties props;
    private final PlatformSettingsStore platform;
    private final HostSettings host;

    private static final String PREFIX = "runway.bandwidth.quota.per-site.";

    public enum Source { HOST, SITE, DEFAULT }

    public record Quota(long bytes, Source source, String origin) {
        public boolean limited() { return bytes > 0; }
        /** Human size ("20.0 GB"). */
        public String human() { return Bytes.human(bytes); }
    }

    public SiteBandwidthQuotas(BandwidthProperties props, PlatformSettingsStore platform,
                               HostSettings host) {
        this.props = props;
        this.platform = platform;
        this.host = host;
    }

    /**
     * A host entry wins even when it is 0, which pins a site unlimited over any site grant. Each
     * source is clamped at 0, and 0 means unlimited.
     */
    public Quota of(String siteId) {
        Long fromHost = props.getQuota().getPerSite().get(siteId);
        if (fromHost != null) {
            // When the host settings cannot name the config source, generic wording is used
            // instead, so a HOST quota always carries a non-null origin.
            String origin = host.origin(PREFIX + siteId).orElse("the server's configuration");
            return new Quota(Math.max(0, fromHost), Source.HOST, origin);
        }
        Long own = platform.get().siteQuotas().get(siteId);
        if (own != null) {
            return new Quota(Math.max(0, own), Source.SITE, null);
        }
        return new Quota(Math.max(0, props.getQuota().getDefaultMonthlyBytes()), Source.DEFAULT, null);
    }

    /** The effective quota in bytes, resolved on every call. */
    public long bytesFor(String siteId) {
        // Consults properties and the platform settings store on every call; BandwidthService
        // calls this once per metered site on each snapshot tick.
        return of(siteId).bytes();
    }

    /** The configured default quota in bytes. */
    public long defaultBytes() {
        return Math.max(0, props.getQuota().getDefaultMonthlyBytes());
    }

    /** Host origin when this site's effective quota is pinned by host config, else empty. */
    public Optional<String> hostLock(String siteId) {
        Quota quota = of(siteId);
        return quota.source() == Source.HOST ? Optional.of(quota.origin()) : Optional.empty();
    }
}
