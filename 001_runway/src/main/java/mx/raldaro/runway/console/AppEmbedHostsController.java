package mx.raldaro.runway.console;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.platform.EmbedHostService;
import mx.raldaro.runway.platform.PlatformSettings;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteCspService;
import mx.raldaro.runway.site.SiteStore;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The application-realm <b>Embed Hosts</b> screen: the pool of third-party
 * hosts sites may choose from. Each row is a host, its label, and the embed
 * directives ({@link EmbedHostService#DIRECTIVES}) open to it, with how many
 * sites choose it.
 */
@Controller
public class AppEmbedHostsController {

    private static final String SCREEN = "/__app/embed-hosts";

    private final EmbedHostService hosts;

    private final PlatformAuthority platformAuthority;

    private final SiteStore sites;

    private final SiteCspService siteCsp;

    private final AppActivityLog activity;

    private final MessageSource messages;

    /**
     * Create the embed-hosts controller; {@code @Controller} for the
     * Spring container.
     *
     * @param hosts             the embed host pool
     * @param platformAuthority the shared operator guard
     * @param sites             the catalog (for per-host usage counts)
     * @param siteCsp           the chosen-host lines (for usage counts)
     * @param activity          the activity log
     * @param messages          localized strings
     */
    public AppEmbedHostsController(EmbedHostService hosts,
            PlatformAuthority platformAuthority, SiteStore sites,
            SiteCspService siteCsp, AppActivityLog activity,
            @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.hosts = hosts;
        this.platformAuthority = platformAuthority;
        this.sites = sites;
        this.siteCsp = siteCsp;
        this.activity = activity;
        this.messages = messages;
    }

    /**
     * Show the embed hosts.
     *
     * @param authentication the signed-in operator
     * @param model          the template model
     * @return the layout view
     */
    @GetMapping("/__app/embed-hosts")
    public String list(Authentication authentication, Model model) {
        platformAuthority.require(authentication);
        // How many sites choose each pool host.
        Map<String, Integer> usage = new LinkedHashMap<>();
        for (Site site : sites.findAll()) {
            for (String id : siteCsp.chosen(site.id())) {
                // Adds one per site for each chosen id. The first choice of an id creates its
                // entry.
                usage.merge(id, 1, Integer::sum);
            }
        }
        model.addAttribute("hosts", hosts.list());
        model.addAttribute("usage", usage);
        model.addAttribute("directives", EmbedHostService.DIRECTIVES);
        model.addAttribute("contentTemplate", "operator/app/embed-hosts");
        model.addAttribute("pageTitleKey", "op.embed.title");
        return "operator/op-layout";
    }

    /**
     * Create an embed host, or update the one whose id is submitted.
     *
     * @param id         the existing host's id when editing
     * @param label      the friendlier name
     * @param source     the CSP source expression
     * @param directives the directives to open the host for
     * @return a redirect back to the list
     */
    @PostMapping("/__app/embed-hosts")
    public String save(@RequestParam(required = false) String id,
            @RequestParam(required = false) String label,
            @RequestParam(required = false) String source,
            @RequestParam(name = "directives", required = false) List<String> directives,
            Authentication authentication, RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        try {
            // With no id, a new host is created. The saved record is used below because the
            // service may adjust the submitted label, source or directives.
            PlatformSettings.EmbedHost saved = hosts.save(id, label, source, directives);
            activity.record(authentication.getName(), "platform.embed-host-saved",
                    saved.id() + " " + saved.source() + " "
                            + String.join(",", saved.directives()));
            redirect.addFlashAttribute("flash", messages.getMessage(
                    "op.embed.saved", new Object[] {saved.label()}, "Saved.",
                    LocaleContextHolder.getLocale()));
        } catch (EmbedHostService.Invalid invalid) {
            // The message key is built from the service's error code. When the key has no
            // translation, the exception's own text is shown.
            redirect.addFlashAttribute("error", message(
                    "op.embed.invalid." + invalid.code(), invalid.getMessage()));
        }
        return "redirect:" + SCREEN;
    }

    /**
     * Remove an embed host from the pool.
     *
     * @param id the pool id to remove
     * @return a redirect back to the list
     */
    @PostMapping("/__app/embed-hosts/remove")
    public String remove(@RequestParam String id, Authentication authentication,
            RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        // A remove that finds nothing leaves no activity entry and no flash. The redirect still
        // happens.
        if (hosts.remove(id)) {
            activity.record(authentication.getName(), "platform.embed-host-removed", id);
            redirect.addFlashAttribute("flash", message("op.embed.removed", "Removed."));
        }
        return "redirect:" + SCREEN;
    }

    private String message(String key, String fallback) {
        return messages.getMessage(key, null, fallback, LocaleContextHolder.getLocale());
    }
}
