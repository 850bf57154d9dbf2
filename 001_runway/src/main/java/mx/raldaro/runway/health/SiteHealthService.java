/*
 * Turns a site into a SiteHealth verdict in a fixed order. Authz-store integrity is read first, so
 * the admin dimension is reported even on a DOWN verdict. Then blockingState picks the first
 * blocking condition; if there is one, the result is DOWN and the content check is not run.
 * Otherwise the content check runs, and a quarantined store or any content result other than OK or
 * SKIPPED makes the verdict DEGRADED.
 */
package mx.raldaro.runway.health;

import mx.raldaro.runway.authz.AuthzStoreIntegrity;
import mx.raldaro.runway.bandwidth.BandwidthService;
import mx.raldaro.runway.plugin.EssentialFloor;
import mx.raldaro.runway.site.Site;

/**
 * Evaluates {@link SiteHealth} by composing existing signals: the site's own flags, the
 * essential floor, the bandwidth quota, authz-store integrity and the content check.
 */
public class SiteHealthService {

    private final EssentialFloor essentialFloor;
    private final BandwidthService bandwidth;
    private final AuthzStoreIntegrity authzIntegrity;
    private final SiteContentReadiness content;

    public SiteHealthService(final EssentialFloor essentialFloor, final BandwidthService bandwidth,
                             final AuthzStoreIntegrity authzIntegrity, final SiteContentReadiness content) {
        this.essentialFloor = essentialFloor;
        this.bandwidth = bandwidth;
        this.authzIntegrity = authzIntegrity;
        this.content = content;
    }

    public SiteHealth evaluate(final Site site) {
        // Computed before the blocking checks so that both branches below carry the real admin
        // result.
        final SiteHealth.AdminCheck admin = authzIntegrity.isQuarantined(site.id())
                ? SiteHealth.AdminCheck.QUARANTINED
                : SiteHealth.AdminCheck.OK;

        final SiteHealth.State blocked = blockingState(site);
        if (blocked != null) {
            // The content check is skipped when the site is down.
            return new SiteHealth(SiteHealth.Status.DOWN, blocked, SiteHealth.ContentCheck.SKIPPED, admin);
        }

        final SiteHealth.ContentCheck contentCheck = content.check(site);
        // SKIPPED counts as passing, so turning the content check off can only give UP when the
        // store is not quarantined. For example, MISSING_HOME with an OK store gives DEGRADED, and
        // SKIPPED with an OK store gives UP.
        final boolean degraded = admin == SiteHealth.AdminCheck.QUARANTINED
                || (contentCheck != SiteHealth.ContentCheck.OK && contentCheck != SiteHealth.ContentCheck.SKIPPED);
        return new SiteHealth(
                degraded ? SiteHealth.Status.DEGRADED : SiteHealth.Status.UP,
                SiteHealth.State.ACTIVE,
                contentCheck,
                admin);
    }

    /**
     * The first match wins, so a site that is both suspended and in maintenance reports SUSPENDED.
     * The essential-floor check takes no site, so once it fails, every site that is not suspended
     * reports PLATFORM_DEGRADED.
     */
    private SiteHealth.State blockingState(final Site site) {
        if (site.suspended()) {
            return SiteHealth.State.SUSPENDED;
        }
        if (essentialFloor.failed()) {
            return SiteHealth.State.PLATFORM_DEGRADED;
        }
        if (site.maintenance()) {
            return SiteHealth.State.MAINTENANCE;
        }
        if (bandwidth.isOverQuota(site.id())) {
            return SiteHealth.State.OVER_QUOTA;
        }
        // Null means that nothing blocks the site, and evaluate then goes on to the content check.
        return null;
    }
}
