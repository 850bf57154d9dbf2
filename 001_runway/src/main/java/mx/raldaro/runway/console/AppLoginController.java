package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import mx.raldaro.runway.mail.PlatformMailer;
import mx.raldaro.runway.recovery.RecoveryLinks;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The application-realm login page, with account recovery enabled only when
 * the mailer is configured ({@link PlatformMailer#isConfigured()}) <b>and</b>
 * a reset link base can be built ({@link RecoveryLinks#appBase}).
 */
@Controller
public class AppLoginController {

    private final PlatformMailer mailer;

    private final RecoveryLinks links;

    /**
     * Create the app login controller.
     *
     * @param mailer the platform mailer
     * @param links  the reset-link builder
     */
    public AppLoginController(PlatformMailer mailer, RecoveryLinks links) {
        this.mailer = mailer;
        this.links = links;
    }

    /**
     * Show the app login with recovery enabled only when it can work.
     *
     * @param model the template model
     * @return the app login view name
     */
    @GetMapping("/app/login")
    public String login(Model model, HttpServletRequest request) {
        // Recovery is offered only when mail can be sent and a reset-link base can be built from
        // this request. If either is missing, the page shows no recovery option.
        model.addAttribute("recoveryEnabled", mailer.isConfigured() && links.appBase(request).isPresent());
        return "operator/login-app";
    }
}
