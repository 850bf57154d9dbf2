package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Objects;
import java.util.function.Consumer;

import mx.raldaro.runway.security.AccountStateFilter;
import mx.raldaro.runway.security.LoginAttemptGate;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.web.ClientIp;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Shared core of the self-service account flows (change password and change profile). Controllers delegate here and
 * inject what differs — a save callback and the per-surface paths and collaborators.
 *
 * <p>Changing the password and changing the recovery email are gated by {@link #verifyCurrent}. A wrong password is
 * recorded on the per-IP gate and on a per-session counter; once the counter reaches its cap the caller is signed out
 * and sent to sign in again. A correct password clears the counter.
 */
final class AccountSupport {

    /** Wrong current passwords allowed before the caller is signed out and sent to sign in again. */
    static final int MAX_WRONG_PASSWORDS = 5;

    /** Key prefix for a session's current-password counter; the realm and principal id are appended. */
    static final String WRONG_PASSWORDS_KEY = "runway.account.wrong-passwords|";

    /**
     * Static helpers only; never instantiated.
     */
    private AccountSupport() {}

    /**
     * The collaborators and per-surface choices a self-service account action needs.
     *
     * @param encoder       hashes a new password and verifies the current one
     * @param gate          the per-IP attempt gate the verification consults
     * @param messages      resolves localized flash messages
     * @param screen        this surface's path, redirected to on success and after every non-lockout rejection
     * @param loginPath     the sign-in page a locked-out caller is sent to
     * @param counter       the current-password attempt counter
     * @param onWrongPassword records a wrong current password, given the caller's ip
     */
    record Checks(PasswordEncoder encoder, LoginAttemptGate gate, MessageSource messages, String screen,
            String loginPath, WrongPasswordCounter counter, Consumer<String> onWrongPassword) {

        /**
         * Nulls are rejected when the record is built, so a miswired surface fails at
         * construction, not partway through a password check.
         */
        Checks {
            Objects.requireNonNull(encoder, "encoder");
            Objects.requireNonNull(gate, "gate");
            Objects.requireNonNull(counter, "counter");
            Objects.requireNonNull(messages, "messages");
            Objects.requireNonNull(screen, "screen");
            Objects.requireNonNull(loginPath, "loginPath");
            Objects.requireNonNull(onWrongPassword, "onWrongPassword");
        }
    }

    /** The authenticated console caller, or a 403 when unauthenticated. */
    static RunwayUserDetails principal(Authentication authentication) {
        if (authentication == null || !(authentication.getPrincipal() instanceof RunwayUserDetails details)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "not authenticated");
        }
        return details;
    }

    /**
     * Changes the signed-in user's own password, gated by the current one.
     *
     * @param self       the caller, against whom the current password and the change are checked
     * @param current    the caller's current password
     * @param newPassword the new password
     * @param confirm    the confirmation; must equal {@code newPassword}
     * @param checks     the surface's collaborators and paths (see {@link Checks})
     * @param save       persists the updated caller
     * @param redirect   the flash-attribute sink
     * @param request    the current request, consulted for the session and ip, and re-bound in place after the write
     * @return a {@code redirect:} to {@code checks.screen()}, or to {@code loginPath?reverify} when signed out
     */
    static String changePassword(User self, String current, String newPassword, String confirm, Checks checks,
            Consumer<User> save, RedirectAttributes redirect, HttpServletRequest request) {
        // The current password is verified first. A wrong one is counted against the caller even
        // when the new password is blank or mismatched.
        String refused = verifyCurrent(self, current, "op.account.error.currentNeeded", "Enter your current password.",
                checks, redirect, request);
        if (refused != null) {
            return refused;
        }
        if (newPassword == null || newPassword.isBlank()) {
            redirect.addFlashAttribute("error", message(checks, "op.account.error.newBlank",
                    "The new password must not be blank."));
            return "redirect:" + checks.screen();
        }
        if (!newPassword.equals(confirm)) {
            redirect.addFlashAttribute("error", message(checks, "op.account.error.mismatch",
                    "The new password and its confirmation do not match."));
            return "redirect:" + checks.screen();
        }
        // The password is hashed only after both checks pass. The plain value is never stored on
        // the user.
        User updated = self.withPasswordHash(checks.encoder().encode(newPassword));
        save.accept(updated);
        // The write comes first, then the request is re-bound to the updated user.
        AccountStateFilter.rebindIfSelf(request, updated);
        redirect.addFlashAttribute("flash", message(checks, "op.account.passwordChanged",
                "Your password has been changed. Any other session signed in as you has been signed out."));
        return "redirect:" + checks.screen();
    }

    /**
     * Changes the signed-in user's own display name and recovery email.
     *
     * <p>An invalid combination is refused without writing. A <em>changed</em> recovery email requires re-entering the
     * current password, while a display-name-only edit needs none.</p>
     */
    static String changeProfile(User self, String displayName, String email, String current, Checks checks,
            Consumer<User> save, RedirectAttributes redirect, HttpServletRequest request) {
        User updated;
        try {
            // An invalid combination returns before save, so nothing is written. The error key is
            // "op.users.error." plus the exception's code, and its message is the fallback text.
            updated = ConsoleUserService.withProfile(self, displayName, email);
        } catch (ConsoleUserService.UserEditException invalid) {
            redirect.addFlashAttribute("error",
                    message(checks, "op.users.error." + invalid.code(), invalid.getMessage()));
            return "redirect:" + checks.screen();
        }

        // The comparison is on the normalized value from withProfile. A display-name-only edit
        // skips verification, so current may then be null or blank.
        boolean emailChanging = !self.recoveryEmail().equals(updated.recoveryEmail());
        if (emailChanging) {
            String refused = verifyCurrent(self, current, "op.account.profile.needsPassword",
                    "Enter your current password to change your recovery email.", checks, redirect, request);
            if (refused != null) {
                return refused;
            }
        }

        save.accept(updated);
        AccountStateFilter.rebindIfSelf(request, updated);
        redirect.addFlashAttribute("flash",
                message(checks, "op.account.profile.saved", "Your profile has been saved."));
        return "redirect:" + checks.screen();
    }

    /**
     * Confirms {@code current} against the caller's stored hash.
     *
     * <p>Returns {@code null} only on a correct password. Otherwise it returns the {@code redirect:} the caller must
     * return: back to {@link Checks#screen()} with an error flashed, or to {@link Checks#loginPath()} with
     * {@code ?reverify} once the caller has been signed out.</p>
     */
    private static String verifyCurrent(User self, String current, String blankMessageKey, String blankMessage,
            Checks checks, RedirectAttributes redirect, HttpServletRequest request) {
        // An empty current password is refused before the gate and the counter, so it costs no
        // attempt.
        if (current == null || current.isEmpty()) {
            redirect.addFlashAttribute("error", message(checks, blankMessageKey, blankMessage));
            return "redirect:" + checks.screen();
        }
        String ip = ClientIp.of(request);
        // A locked ip is refused before the counter is reserved, so these refusals do not advance
        // the session counter.
        if (checks.gate().isLocked(ip)) {
            redirect.addFlashAttribute("error", message(checks, "op.login.locked",
                    "Too many failed sign-in attempts from your network. Wait a few minutes, then try again."));
            return "redirect:" + checks.screen();
        }
        HttpSession session = request.getSession(false);
        // The key is scoped to session, realm and principal. For session "s1" and principal "42"
        // it is the prefix, then "s1|", the realm, then "|42". Without a session "-" stands in, so
        // all sessionless calls for one principal share a counter.
        String key = WRONG_PASSWORDS_KEY + (session == null ? "-" : session.getId()) + "|" + self.realm() + "|"
                + self.principalId();
        // The attempt number is taken before the password is checked. A correct password then
        // resets it, so only consecutive wrong attempts add up.
        int attempt = checks.counter().reserve(key);
        // Beyond the cap, the caller is signed out without the password being checked at all.
        if (attempt > MAX_WRONG_PASSWORDS) {
            AccountStateFilter.signOutIfSelf(request, self);
            return "redirect:" + checks.loginPath() + "?reverify";
        }
        if (checks.encoder().matches(current, self.passwordHash())) {
            checks.counter().reset(key);
            return null;
        }
        // Each wrong password is recorded on both the per-ip gate and the surface's callback.
        checks.gate().recordFailure(ip);
        checks.onWrongPassword().accept(ip);
        // With a cap of 5, wrong attempts 1 to 4 flash an error. The 5th signs the caller out and
        // sends them to loginPath?reverify.
        if (attempt == MAX_WRONG_PASSWORDS) {
            AccountStateFilter.signOutIfSelf(request, self);
            return "redirect:" + checks.loginPath() + "?reverify";
        }
        redirect.addFlashAttribute("error", message(checks, "op.account.error.currentIncorrect",
                "The current password is incorrect."));
        return "redirect:" + checks.screen();
    }

    private static String message(Checks checks, String key, String fallback) {
        // The fallback text is used when the key does not resolve in the current thread's locale.
        return checks.messages().getMessage(key, null, fallback, LocaleContextHolder.getLocale());
    }
}
