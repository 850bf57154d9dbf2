/*
 * Lets a permitted operator view and switch maintenance mode on the site bound to the current
 * request. Both handlers are gated by the MAINTENANCE_MODE check in @PreAuthorize and then resolve
 * the bound site, failing with 400 when there is none. The GET renders the current flag and
 * message into the operator layout. The POST passes the new state and message to the lifecycle
 * service and redirects back with a localized flash naming the new state.
 */
package mx.raldaro.runway.console;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteLifecycleService;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The operator console's maintenance controller — the per-site maintenance toggle
 * on the single bound site, with an optional maintenance message.
 */
@Controller
public class MaintenanceController {

    private final SiteResolver siteResolver;
    private final SiteLifecycleService lifecycle;
    /**
     * Qualified as the operator-aware source, so flash texts resolve through the chain chosen for
     * this request.
     */
    private final MessageSource messages;

    public MaintenanceController(SiteResolver siteResolver, SiteLifecycleService lifecycle,
                                 @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.siteResolver = siteResolver;
        this.lifecycle = lifecycle;
        this.messages = messages;
    }

    @GetMapping("/__admin/maintenance")
    @PreAuthorize("@authz.may('MAINTENANCE_MODE')")
    public String view(Model model) {
        Site site = boundTenancy();
        model.addAttribute("maintenance", site.maintenance());
        // A null maintenance message is shown as empty text, so the form field renders blank
        // instead of the word null.
        model.addAttribute("maintenanceMessage", site.maintenanceMessage() == null ? "" : site.maintenanceMessage());
        model.addAttribute("pageTitleKey", "op.maint.title");
        model.addAttribute("contentTemplate", "operator/admin/maintenance");
        return "operator/op-layout";
    }

    @PostMapping("/__admin/maintenance")
    @PreAuthorize("@authz.may('MAINTENANCE_MODE')")
    public String toggle(
            @RequestParam(value = "enabled", defaultValue = "false") boolean enabled,
            @RequestParam(value = "message", required = false) String message,
            RedirectAttributes redirect) {
        Site site = boundTenancy();
        // An absent enabled parameter, as from an unticked checkbox, reads as false and takes the
        // site live. The message may be null and is passed on as is.
        lifecycle.setMaintenance(site.id(), enabled, message);
        String key = enabled ? "op.maint.flash.on" : "op.maint.flash.off";
        // The key and its fallback both follow enabled. For example, enabled=true looks up
        // op.maint.flash.on and falls back to "Maintenance mode is on." when that key is missing.
        redirect.addFlashAttribute("flash", message(key, enabled ? "Maintenance mode is on." : "Site is live again."));
        return "redirect:/__admin/maintenance";
    }

    private String message(String code, String fallback) {
        // No message arguments are passed; the fallback is returned when the code has no entry for
        // the request locale.
        return messages.getMessage(code, null, fallback, LocaleContextHolder.getLocale());
    }

    /** The bound tenancy, or refuse — the switch belongs to no site. */
    private Site boundTenancy() {
        // Returns the whole Site rather than only its id, because the view needs its maintenance
        // flag and message.
        return siteResolver.current()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"));
    }
}
