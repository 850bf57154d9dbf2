package mx.raldaro.runway.console;

import mx.raldaro.runway.log.SiteInsightsService;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;

/**
 * The tenant operator's read-only Insights report.
 *
 * <p>Pure read: it resolves the caller's own tenant and renders {@link SiteInsightsService}'s report for it.
 * Viewing requires {@code VIEW_SITE_INSIGHTS}.</p>
 */
@Controller
public class SiteInsightsController {

    private final SiteResolver siteResolver;
    private final SiteInsightsService insights;

    public SiteInsightsController(SiteResolver siteResolver, SiteInsightsService insights) {
        this.siteResolver = siteResolver;
        this.insights = insights;
    }

    /**
     * Renders the caller's tenant Insights report over a normalized period.
     *
     * <p>The period is read as a raw string and parsed here rather than bound as an {@code int}, so a
     * non-numeric value falls back to the default period instead of a binding failure.
     * {@link SiteInsightsService#normalizePeriod} then normalizes it. Without a bound tenant the request is a
     * 400 and nothing is read.</p>
     *
     * @param days the period (days) as a raw request value, or absent for the default
     * @param model the view model
     * @return the operator shell carrying the report
     */
    @GetMapping("/__admin/insights")
    @PreAuthorize("@authz.may('VIEW_SITE_INSIGHTS')")
    public String view(@RequestParam(name = "days", required = false) String days, Model model) {
        // The tenant is resolved before the period or any report is read. With none bound, the
        // request ends in a 400.
        String siteId = siteResolver.current()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"))
                .id();
        // A null from parse is passed on as is, and normalizePeriod decides the period.
        int requested = SiteInsightsService.normalizePeriod(parse(days));
        model.addAttribute("report", insights.report(siteId, requested));
        model.addAttribute("periods", insights.periods(siteId));
        model.addAttribute("requestedDays", requested);
        model.addAttribute("retentionDays", insights.retentionDays(siteId));
        model.addAttribute("contentTemplate", "operator/admin/insights");
        model.addAttribute("pageTitleKey", "op.insights.title");
        return "operator/op-layout";
    }

    /**
     * Parses a raw {@code days} value, treating anything non-numeric as "no opinion"
     * ({@code null} -> the default period) rather than a binding error.
     *
     * @param days the raw query value, or absent
     * @return the parsed integer, or {@code null} when absent, too long, or non-numeric
     */
    private static Integer parse(String days) {
        // The length is checked on the raw value, before strip, so surrounding whitespace counts
        // toward the four characters. Four digits, at most "9999", stay well within int range.
        if (days == null || days.isBlank() || days.length() > 4) {
            // Bounded before parsing.
            return null;
        }
        try {
            // Integer.valueOf accepts a leading sign, so "-5" or "+30" parse and reach
            // normalizePeriod.
            return Integer.valueOf(days.strip());
        } catch (NumberFormatException e) {
            return null; // non-numeric -> the default period
        }
    }
}
