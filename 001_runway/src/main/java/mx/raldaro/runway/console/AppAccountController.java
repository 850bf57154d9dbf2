/*
 * Handles the operator's own account page at /__app/account. The GET loads the caller's stored
 * User and renders the account fragment. The two POSTs reload that User and delegate the password
 * or profile change to AccountSupport. Each POST builds a fresh Checks bound to the caller and
 * passes a save callback that writes the updated User to AppUserStore and then records the change
 * on the activity log. Lookups use the principal id from the authentication, so an unauthenticated
 * caller, or one with no stored account, gets a 403.
 */
package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.security.AppUserStore;
import mx.raldaro.runway.security.LoginAttemptGate;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.security.User;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Self-service password and profile change for the signed-in operator on {@code /__app/account}, sharing its flow
 * via {@link AccountSupport}. The operator can change only their own password (gated by the current one) and own
 * display name and recovery email; each change is recorded on the activity log.
 */
@Controller
public class AppAccountController {

    private final AppUserStore users;
    private final PasswordEncoder passwordEncoder;
    private final AppActivityLog activity;
    private final LoginAttemptGate loginGate;
    private final MessageSource messages;
    /**
     * Counts wrong current passwords per session, realm and principal. It is handed to
     * AccountSupport through Checks, which reserves and resets its keys.
     */
    private final WrongPasswordCounter wrongPasswords;

    public AppAccountController(AppUserStore users, PasswordEncoder passwordEncoder, AppActivityLog activity,
            LoginAttemptGate loginGate, @Qualifier("operatorAwareMessageSource") MessageSource messages,
            WrongPasswordCounter wrongPasswords) {
        this.wrongPasswords = wrongPasswords;
        this.users = users;
        this.passwordEncoder = passwordEncoder;
        this.activity = activity;
        this.loginGate = loginGate;
        this.messages = messages;
    }

    @GetMapping("/__app/account")
    public String form(Authentication authentication, Model model) {
        model.addAttribute("self", self(authentication));
        // Passed to the shared account template as the target the password form posts to.
        model.addAttribute("accountAction", "/__app/account");
        model.addAttribute("contentTemplate", "operator/account");
        model.addAttribute("pageTitleKey", "op.account.title");
        return "operator/op-layout";
    }

    @PostMapping("/__app/account")
    public String change(@RequestParam String currentPassword, @RequestParam String newPassword,
            @RequestParam String confirmPassword, Authentication authentication, RedirectAttributes redirect,
            HttpServletRequest request) {
        // AccountSupport checks the current password against this stored User's hash, not against
        // the principal object.
        User self = self(authentication);
        return AccountSupport.changePassword(self, currentPassword, newPassword, confirmPassword, checks(self),
                updated -> {
            users.save(updated);
            // Runs only after AccountSupport has accepted the current password and the new one.
            // The activity entry uses the username of the User as loaded before the change.
            activity.record(self.username(), "account.password-changed", "");
        }, redirect, request);
    }

    @PostMapping("/__app/account/profile")
    public String profile(@RequestParam(required = false) String displayName,
            @RequestParam(required = false) String recoveryEmail,
            @RequestParam(required = false) String currentPassword, Authentication authentication,
            RedirectAttributes redirect, HttpServletRequest request) {
        User self = self(authentication);
        return AccountSupport.changeProfile(self, displayName, recoveryEmail, currentPassword, checks(self),
                updated -> {
            users.save(updated);
            activity.record(self.username(), "account.profile-changed", "");
        }, redirect, request);
    }

    /**
     * This console's wiring for {@link AccountSupport}: the infrastructure beans plus the wrong-password audit and the
     * {@code /__app/} paths, redirecting to {@code /app/login} when the caller must re-authenticate.
     */
    private AccountSupport.Checks checks(User self) {
        // Built per request because the wrong-password callback captures this caller's username
        // and logs each failed check with the client ip. A plain wrong password returns to
        // /__app/account, while reaching the wrong-password cap signs the caller out and redirects
        // to /app/login?reverify.
        return new AccountSupport.Checks(passwordEncoder, loginGate, messages, "/__app/account", "/app/login",
                wrongPasswords, ip -> activity.record(self.username(), "account.password-check-failed",
                        "ip=" + ip));
    }

    private User self(Authentication authentication) {
        RunwayUserDetails principal = AccountSupport.principal(authentication);
        // An authenticated principal with no stored account gets a 403, the same status as a
        // missing authentication.
        return users.findByPrincipalId(principal.principalId())
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.FORBIDDEN, "no account"));
    }

}
