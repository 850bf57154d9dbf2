package mx.raldaro.runway.console;

import java.util.List;

import mx.raldaro.runway.bandwidth.BandwidthService;
import mx.raldaro.runway.bandwidth.Bytes;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The operator-app <b>Bandwidth</b> screen: each site's bytes in and out,
 * plus the totals over all sites.
 */
@Controller
public class AppBandwidthController {

    private final BandwidthService bandwidth;

    /**
     * Create the app-bandwidth controller; {@code @Controller} for the
     * Spring container.
     *
     * @param bandwidth the aggregation service
     */
    public AppBandwidthController(BandwidthService bandwidth) {
        this.bandwidth = bandwidth;
    }

    /**
     * Show bandwidth per site and the totals.
     *
     * @param model the view model
     * @return the layout view
     */
    @GetMapping("/__app/bandwidth")
    @PreAuthorize("@authz.may('VIEW_BANDWIDTH')")
    public String view(Model model) {
        // Aggregated once, and both totals are summed from that same list so they match the rows.
        // With no sites, both totals are the human form of 0.
        List<BandwidthService.SiteBandwidth> sites = bandwidth.aggregate();
        model.addAttribute("sites", sites);
        model.addAttribute("totalIn", Bytes.human(sites.stream()
                .mapToLong(BandwidthService.SiteBandwidth::bytesIn).sum()));
        model.addAttribute("totalOut", Bytes.human(sites.stream()
                .mapToLong(BandwidthService.SiteBandwidth::bytesOut).sum()));
        model.addAttribute("contentTemplate", "operator/app/bandwidth");
        model.addAttribute("pageTitleKey", "op.appbandwidth.title");
        return "operator/op-layout";
    }
}
