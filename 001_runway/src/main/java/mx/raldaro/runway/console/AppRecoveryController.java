/*
 * Runs password recovery for platform-authority accounts in two steps, first mailing a reset link
 * and then accepting a new password from that link's token. The request step builds the link only
 * when RecoveryLinks returns a base URL for the current host, and it always redirects to the same
 * confirmation page. The reset step checks the token with validateApp before showing the form,
 * checks the password locally, and only then calls resetApp. All screens share the chrome
 * attributes and the PRG redirects.
 */
package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Function;

import mx.raldaro.runway.recovery.PasswordRecoveryService;
import mx.raldaro.runway.recovery.RecoveryLinks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The platform-authority (application-realm) password-recovery screens, served at bare {@code /app/...}
 * paths: requesting a reset link, and setting a new password from a valid token.
 */
@Controller
public class AppRecoveryController {

    private static final Logger log = LoggerFactory.getLogger(AppRecoveryController.class);

    /**
     * The brand is shown on the screens and passed to requestApp along with the link builder.
     */
    private static final String BRAND = "Runway";
    /**
     * Passwords shorter than this are rejected as "weak" before the reset service is called.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private final PasswordRecoveryService recovery;
    private final RecoveryLinks links;

    public AppRecoveryController(PasswordRecoveryService recovery, RecoveryLinks links) {
        this.recovery = recovery;
        this.links = links;
    }

    @GetMapping("/app/forgot-password")
    public String forgot(@RequestParam(required = false) String sent, Model model) {
        chrome(model, "/app/forgot-password");
        // Only whether sent is present matters; a bare ?sent, as the redirect after posting adds,
        // counts as present.
        model.addAttribute("sent", sent != null);
        return "operator/recovery-forgot";
    }

    @PostMapping("/app/forgot-password")
    public String requestLink(@RequestParam(required = false) String email, Locale locale, HttpServletRequest request) {
        // The link must point at the platform console under this host; a host that isn't known to the
        // console gets no link at all.
        var base = links.appBase(request);
        if (base.isPresent()) {
            // The token is URL-encoded into the reset link.
            Function<String, String> linkFor =
                    token -> base.get() + "/app/reset?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
            log.info("password recovery requested on the console; a link, if mailed, points at {}", base.get());
            // The email is passed as given, including null, and the service's result is not
            // inspected.
            recovery.requestApp(email, BRAND, linkFor, locale);
        } else {
            log.warn("password recovery requested on a host that is not the console's known address;"
                    + " no link sent (set runway.console.hosts, or give the default site a public host name or a base URL)");
        }
        // The same redirect follows whether or not a link was built, so the response does not
        // differ by host or by email.
        return "redirect:/app/forgot-password?sent";
    }

    @GetMapping("/app/reset")
    public String resetForm(@RequestParam(required = false) String token, Model model) {
        chrome(model, "/app/reset");
        // A token that validateApp finds gives a form with the account's username; any other
        // token, null included, marks the page invalid.
        recovery.validateApp(token).ifPresentOrElse(t -> {
            model.addAttribute("valid", true);
            model.addAttribute("token", token);
            model.addAttribute("username", t.username());
        }, () -> model.addAttribute("valid", false));
        return "operator/recovery-reset";
    }

    @PostMapping("/app/reset")
    public String doReset(@RequestParam(required = false) String token, @RequestParam(required = false) String password,
            @RequestParam(required = false) String confirm, Model model) {
        // The local checks run before the token is used, so a weak or mismatched password never
        // reaches resetApp.
        String error = passwordError(password, confirm);
        if (error != null) {
            chrome(model, "/app/reset");
            // The form is shown again as valid with the token kept, so the user can retry; the
            // token itself is checked only when resetApp runs.
            model.addAttribute("valid", true);
            model.addAttribute("token", token);
            model.addAttribute("error", error);
            return "operator/recovery-reset";
        }
        // Only the OK outcome counts as success and sends the user to login with a reset notice;
        // every other outcome shows the invalid-link page.
        if (recovery.resetApp(token, password) == PasswordRecoveryService.ResetOutcome.OK) {
            return "redirect:/app/login?reset";
        }
        chrome(model, "/app/reset");
        model.addAttribute("valid", false);
        return "operator/recovery-reset";
    }

    private void chrome(Model model, String postUrl) {
        model.addAttribute("brand", BRAND);
        model.addAttribute("accentBorder", "border-primary");
        model.addAttribute("accentBtn", "btn-primary");
        model.addAttribute("loginUrl", "/app/login");
        model.addAttribute("postUrl", postUrl);
    }

    /**
     * A null password or one of 7 characters gives "weak"; "longenough" with confirm "longenougH",
     * or with a null confirm, gives "mismatch"; null means both checks passed.
     */
    private static String passwordError(String password, String confirm) {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) return "weak";
        if (!password.equals(confirm)) return "mismatch";
        return null;
    }
}
