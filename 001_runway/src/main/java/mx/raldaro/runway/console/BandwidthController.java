/*
 * Renders the bandwidth page for the tenancy that SiteResolver currently binds. It resolves the
 * site id, runs the tenant check for that id, and then fills the shared layout. The layout gets
 * the 30-day report and the over-quota flag from BandwidthService, plus the configured quota from
 * SiteBandwidthQuotas.
 */
package mx.raldaro.runway.console;

import mx.raldaro.runway.bandwidth.BandwidthService;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.server.ResponseStatusException;

/**
 * Delivery bandwidth for the current tenancy: the trailing-window report plus
 * the configured quota and whether it is exceeded. Display only.
 */
@Controller
public class BandwidthController {

    /** Trailing window shown, in days. */
    private static final int DAYS = 30;

    private final SiteResolver siteResolver;
    private final BandwidthService bandwidth;
    private final TenantAuthority tenantAuthority;
    private final mx.raldaro.runway.bandwidth.SiteBandwidthQuotas quotas;

    public BandwidthController(SiteResolver siteResolver,
                               BandwidthService bandwidth,
                               TenantAuthority tenantAuthority,
                               mx.raldaro.runway.bandwidth.SiteBandwidthQuotas quotas) {
        this.quotas = quotas;
        this.siteResolver = siteResolver;
        this.bandwidth = bandwidth;
        this.tenantAuthority = tenantAuthority;
    }

    /** Bandwidth page of the bound tenancy; 400 when no tenancy is bound. */
    @GetMapping("/__admin/bandwidth")
    public String view(Authentication authentication, Model model) {
        // The site must be resolved first because the tenant check needs its id; with no tenancy
        // bound, the request ends in 400 before any authority check.
        String siteId = siteResolver.current()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"))
                .id();
        tenantAuthority.require(authentication, siteId);
        // DAYS sets the trailing window of the report. The quota and the over-quota flag are read
        // separately and are not computed from this report here.
        model.addAttribute("report", bandwidth.report(siteId, DAYS));
        model.addAttribute("quota", quotas.of(siteId));
        model.addAttribute("overQuota", bandwidth.isOverQuota(siteId));
        model.addAttribute("contentTemplate", "operator/admin/bandwidth");
        model.addAttribute("pageTitleKey", "op.bandwidth.title");
        return "operator/op-layout";
    }
}
