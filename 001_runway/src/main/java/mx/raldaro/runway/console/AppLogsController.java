/*
 * Serves the platform console's activity-log page and its CSV export, both reading from
 * AppActivityLog through the same filter. Each handler turns the optional from, to, actor and
 * action parameters into a filter with AuditView.filter, queries the log with an offset and row
 * count, and hands the rows to AuditView. The page shows one PAGE_SIZE slice and fills the shared
 * operator layout, while the export asks for rows from the start up to MAX_EXPORT_ROWS and returns
 * them as a CSV download.
 */
package mx.raldaro.runway.console;

import java.time.LocalDate;

import mx.raldaro.runway.log.AppActivityLog;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The platform-level operator console <em>Logs</em> section — the activity audit trail from
 * {@link AppActivityLog}: who did what, filterable by period, actor and action, and exportable to CSV.
 */
@Controller
public class AppLogsController {

    private final AppActivityLog activity;
    private final MessageSource messages;

    /**
     * The message source is picked by qualifier, so labels come from the operator-aware bean, not
     * from any other MessageSource.
     */
    public AppLogsController(AppActivityLog activity,
            @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @GetMapping("/__app/logs")
    public String view(@RequestParam(required = false) String from, @RequestParam(required = false) String to,
            @RequestParam(required = false) String actor, @RequestParam(required = false) String action,
            @RequestParam(required = false) Integer page, Model model) {
        var f = AuditView.filter(from, to, actor, action, page);
        // The page number becomes a row offset: page 2 starts at 2 × PAGE_SIZE and asks for
        // PAGE_SIZE rows.
        var result = activity.query(f.query(), f.page() * AuditView.PAGE_SIZE, AuditView.PAGE_SIZE);
        // The two paths let the view link back to this page and to the export with the current
        // filter.
        AuditView.populate(model, result, f, "/__app/logs", "/__app/logs/export.csv", "op.applog.audit", "runway.app.audit",
                messages, LocaleContextHolder.getLocale());
        // The view name is the shared operator layout, which uses contentTemplate to choose the
        // inner logs fragment.
        model.addAttribute("contentTemplate", "operator/app/logs");
        model.addAttribute("pageTitleKey", "op.applog.title");
        return "operator/op-layout";
    }

    @GetMapping("/__app/logs/export.csv")
    public ResponseEntity<byte[]> export(@RequestParam(required = false) String from, @RequestParam(required = false) String to,
            @RequestParam(required = false) String actor, @RequestParam(required = false) String action) {
        // The export ignores paging, so page 0 is passed only to complete the filter.
        var f = AuditView.filter(from, to, actor, action, 0);
        // The query starts at offset 0 and asks for at most MAX_EXPORT_ROWS rows, so larger
        // results are cut at that count.
        var all = activity.query(f.query(), 0, AuditView.MAX_EXPORT_ROWS);
        // The file name carries today's date from the server's default time zone.
        return AuditView.csv(all, "runway-activity-" + LocalDate.now() + ".csv",
                messages, LocaleContextHolder.getLocale());
    }
}
