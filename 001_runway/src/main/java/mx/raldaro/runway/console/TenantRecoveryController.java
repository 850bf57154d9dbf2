package mx.raldaro.runway.console;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import mx.raldaro.runway.recovery.PasswordRecoveryService;
import mx.raldaro.runway.recovery.RecoveryLinks;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/// The tenant site's lost-password pages: request a reset link, then set a new
/// password with it. These pages reuse
/// {@code operator/recovery-forgot} and {@code operator/recovery-reset}; only the
/// chrome differs (site brand name, accent classes, the post URL).
///
/// The request page answers the same "sent" whatever was asked, so it does not
/// reveal which addresses belong to an account.
///
/// The reset link is built on the site's configured public address, looked up
/// through [RecoveryLinks] for the site that [SiteResolver] resolves — never on
/// the Host header of the request. When no such address exists, nothing is
/// mailed and a warning is logged.
@Controller
public class TenantRecoveryController {
    private static final Logger log = LoggerFactory.getLogger(TenantRecoveryController.class);
    /**
     * Passwords shorter than this are rejected as "weak". The count is in Java chars, so a
     * character outside the BMP counts as two.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private final PasswordRecoveryService recovery;
    private final SiteResolver siteResolver;
    private final RecoveryLinks links;

    public TenantRecoveryController(PasswordRecoveryService recovery, SiteResolver siteResolver,
            RecoveryLinks links) {
        this.recovery = recovery;
        this.siteResolver = siteResolver;
        this.links = links;
    }

    @GetMapping("/forgot-password")
    public String forgot(@RequestParam(required = false) String sent, Model model) {
        chrome(model, "/forgot-password");
        // Only the presence of the parameter matters, not its value. The redirect in requestLink
        // adds it with no value.
        model.addAttribute("sent", sent != null);
        return "operator/recovery-forgot";
    }

    @PostMapping("/forgot-password")
    public String requestLink(@RequestParam(required = false) String email, Locale locale) {
        // One uniform answer whatever the outcome: whether an account exists for
        // the submitted address, or whether this site has a public address to
        // link to, is not revealed to the caller.
        Optional<Site> site = siteResolver.current();
        Optional<String> base = site.flatMap(links::siteBase);
        if (base.isPresent()) {
            // The token is URL-encoded so characters such as '+' or '&' survive the query string
            // intact.
            Function<String, String> linkFor = token -> base.get() + "/reset?token="
                    + URLEncoder.encode(token, StandardCharsets.UTF_8);
            log.info("password recovery requested for site '{}'; a link, if mailed, points at {}",
                    site.get().id(), base.get());
            recovery.requestTenant(site.get().id(), email, brand(), linkFor, locale);
        } else {
            log.warn("password recovery requested for site '{}', which has no public address "
                    + "to link to (no host name, or only localhost and no base URL); no link sent",
                    site.map(Site::id).orElse("?"));
        }
        // Both branches end in this same redirect, so the caller cannot tell a mailed link from a
        // skipped one.
        return "redirect:/forgot-password?sent";
    }

    @GetMapping("/reset")
    public String resetForm(@RequestParam(required = false) String token, Model model) {
        chrome(model, "/reset");
        // With no resolved site, siteId is null and validateTenant receives it as is.
        String siteId = siteResolver.current().map(Site::id).orElse(null);
        recovery.validateTenant(token, siteId).ifPresentOrElse(
                grant -> {
                    model.addAttribute("valid", true);
                    model.addAttribute("token", token);
                    model.addAttribute("username", grant.username());
                },
                () -> model.addAttribute("valid", false));
        return "operator/recovery-reset";
    }

    @PostMapping("/reset")
    public String doReset(@RequestParam(required = false) String token,
            @RequestParam(required = false) String password,
            @RequestParam(required = false) String confirm, Model model) {
        // The password is checked before the token. On a weak or mismatched password the form
        // comes back with valid=true and the token is not examined; only resetTenant below judges
        // it.
        String error = passwordError(password, confirm);
        if (error != null) {
            chrome(model, "/reset");
            model.addAttribute("valid", true);
            model.addAttribute("token", token);
            model.addAttribute("error", error);
            return "operator/recovery-reset";
        }
        String siteId = siteResolver.current().map(Site::id).orElse(null);
        if (recovery.resetTenant(token, siteId, password) == PasswordRecoveryService.ResetOutcome.OK) {
            return "redirect:/login?reset";
        }
        chrome(model, "/reset");
        model.addAttribute("valid", false);
        return "operator/recovery-reset";
    }

    private String brand() {
        return siteResolver.current().map(Site::name).orElse("Runway");
    }

    private void chrome(Model model, String postUrl) {
        model.addAttribute("brand", brand());
        model.addAttribute("accentBorder", "border-success");
        model.addAttribute("accentBtn", "btn-success");
        model.addAttribute("loginUrl", "/login");
        model.addAttribute("postUrl", postUrl);
    }

    /// {@code null} when acceptable. Mismatch is its own signal rather than a
    /// generic "weak".
    private static String passwordError(String password, String confirm) {
        // A missing password counts as weak. Length is tested before the match, so a short
        // mismatched pair reports "weak".
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return "weak";
        }
        if (!password.equals(confirm)) {
            return "mismatch";
        }
        return null;
    }
}
