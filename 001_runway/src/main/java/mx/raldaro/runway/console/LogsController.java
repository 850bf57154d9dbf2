/*
 * Serves the bound site's Logs page. Each handler first resolves the site from the current
 * request, then requires the caller's tenant authority over that site, and only then reads or
 * writes that site's logs and settings. The GET view puts the access-log tail, one filtered audit
 * page and the retention settings into the shared operator layout. The CSV export runs the same
 * filter without paging. The POST save checks retention against the platform cap, persists the
 * settings, records an audit entry and redirects back with a flash message.
 */
package mx.raldaro.runway.console;

import java.io.IOException;
import java.time.LocalDate;

import mx.raldaro.runway.log.AuditPage;
import mx.raldaro.runway.log.LogKind;
import mx.raldaro.runway.log.LogProperties;
import mx.raldaro.runway.log.SiteLogConfig;
import mx.raldaro.runway.log.SiteLogConfigService;
import mx.raldaro.runway.log.SiteLogService;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The operator log view and editor: the bound site's <em>Logs</em> page — a tail
 * of its access log, a filtered and paged view of its audit log, and the
 * {@code anonymize} / {@code retention} settings. Every read, the settings write
 * and the audit export are scoped to the single bound site and checked through
 * {@link TenantAuthority}.
 */
@Controller
public class LogsController {

    /** The newest-N access-log slice the page shows. */
    private static final int TAIL_LINES = 200;

    private final SiteResolver siteResolver;
    private final SiteLogService logs;
    private final SiteLogConfigService configs;
    private final LogProperties props;
    private final TenantAuthority tenantAuthority;
    /**
     * Injected under the operatorAwareMessageSource qualifier, so each lookup follows the operator
     * or site chain chosen for the current request.
     */
    private final MessageSource messages;

    public LogsController(SiteResolver siteResolver, SiteLogService logs, SiteLogConfigService configs,
                          LogProperties props, TenantAuthority tenantAuthority,
                          @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.siteResolver = siteResolver;
        this.logs = logs;
        this.configs = configs;
        this.props = props;
        this.tenantAuthority = tenantAuthority;
        this.messages = messages;
    }

    @GetMapping("/__admin/logs")
    public String view(Authentication authentication,
                       @RequestParam(required = false) String from,
                       @RequestParam(required = false) String to,
                       @RequestParam(required = false) String actor,
                       @RequestParam(required = false) String action,
                       @RequestParam(required = false) Integer page,
                       Model model) {
        // The site is resolved before the authority check, so a request bound to no site fails
        // with 400 before any permission or log read happens.
        String siteId = currentSiteId();
        tenantAuthority.require(authentication, siteId);
        SiteLogConfig cfg = configs.get(siteId);
        model.addAttribute("accessLines", String.join("\n", logs.tail(siteId, LogKind.ACCESS, TAIL_LINES)));
        AuditView.Filter filter = AuditView.filter(from, to, actor, action, page);
        // The offset is the page index times PAGE_SIZE, so page 2 starts at row 2 × PAGE_SIZE and
        // returns at most PAGE_SIZE rows.
        AuditPage audit = logs.queryAudit(
                siteId, filter.query(), filter.page() * AuditView.PAGE_SIZE, AuditView.PAGE_SIZE);
        AuditView.populate(
                model, audit, filter, "/__admin/logs", "/__admin/logs/audit.csv",
                "op.logs.audit", "runway.site.audit", messages, LocaleContextHolder.getLocale());
        model.addAttribute("anonymize", cfg.anonymize());
        // The effective retention: a configured value above the platform cap
        // is clamped to the cap, and the clamped value is reported separately.
        model.addAttribute("retentionDays", cfg.effectiveRetentionDays(props.getMaxRetentionDays()));
        model.addAttribute("maxRetention", props.getMaxRetentionDays());
        // This is set only when the stored value exceeds the cap. For example, 400 stored with a
        // cap of 90 yields 400, and anything else yields null, so the page can tell when clamping
        // applied.
        model.addAttribute("retentionClamped",
                cfg.retentionDays() != null && cfg.retentionDays() > props.getMaxRetentionDays()
                        ? cfg.retentionDays() : null);
        model.addAttribute("dropped", logs.droppedCount());
        // The handler returns the shared operator layout; contentTemplate and pageTitleKey name
        // the inner page and title key it is given.
        model.addAttribute("contentTemplate", "operator/admin/logs");
        model.addAttribute("pageTitleKey", "op.logs.title");
        return "operator/op-layout";
    }

    /** Exports the filtered audit rows (up to 10,000) as CSV. */
    @GetMapping("/__admin/logs/audit.csv")
    public ResponseEntity<byte[]> exportAudit(Authentication authentication,
                                              @RequestParam(required = false) String from,
                                              @RequestParam(required = false) String to,
                                              @RequestParam(required = false) String actor,
                                              @RequestParam(required = false) String action) {
        String siteId = currentSiteId();
        tenantAuthority.require(authentication, siteId);
        // Page 0 is passed because the export ignores paging; the query below reads from row 0 up
        // to MAX_EXPORT_ROWS in one call.
        AuditView.Filter filter = AuditView.filter(from, to, actor, action, 0);
        AuditPage audit = logs.queryAudit(siteId, filter.query(), 0, AuditView.MAX_EXPORT_ROWS);
        // The file name joins the site id, "-audit-" and the server's current date in ISO form, so
        // a site with id shop gets shop-audit-YYYY-MM-DD.csv.
        return AuditView.csv(
                audit, siteId + "-audit-" + LocalDate.now() + ".csv",
                messages, LocaleContextHolder.getLocale());
    }

    @PostMapping("/__admin/logs")
    public String save(Authentication authentication,
                       @RequestParam(defaultValue = "false") boolean anonymize,
                       @RequestParam(defaultValue = "30") int retentionDays,
                       RedirectAttributes redirect) {
        String siteId = currentSiteId();
        tenantAuthority.require(authentication, siteId);
        try {
            // Values below 1 are raised to 1 before the cap check, so 0 or -5 is saved as 1. A
            // missing parameter defaults to 30.
            int retention = Math.max(1, retentionDays);
            // A value over the cap is refused, not clamped, and nothing is saved or audited.
            if (retention > props.getMaxRetentionDays()) {
                redirect.addFlashAttribute("error", message("op.logs.retention.aboveMax",
                        "The platform keeps logs at most {0} days.", props.getMaxRetentionDays()));
                return "redirect:/__admin/logs";
            }
            // The audit entry is written only after the save returns. An IOException in this block
            // replaces the success flash with the failure message, and if the save throws, no
            // audit entry is written.
            configs.save(siteId, new SiteLogConfig(anonymize, retention));
            logs.audit(siteId, authentication.getName(), "logs.settings-changed",
                    "anonymize=" + anonymize + " retentionDays=" + retention);
            redirect.addFlashAttribute("flash", message("op.logs.saved", "Log settings saved."));
        } catch (IOException e) {
            redirect.addFlashAttribute("error", message("op.logs.failed", "Could not save log settings."));
        }
        // Every outcome redirects to the GET view, so the flash attribute set above is shown there
        // once.
        return "redirect:/__admin/logs";
    }

    /** The bound tenancy's id, or refuse — the logs belong to no site. */
    private String currentSiteId() {
        // Throws 400 when the request is bound to no site.
        return siteResolver.current()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"))
                .id();
    }

    private String message(String key, String fallback, Object... args) {
        // An empty argument list is passed as null. The fallback text is returned when the key has
        // no message for the request locale.
        return messages.getMessage(key, args.length == 0 ? null : args, fallback,
                LocaleContextHolder.getLocale());
    }
}
