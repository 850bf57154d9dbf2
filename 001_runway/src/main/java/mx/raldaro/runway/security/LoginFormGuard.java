package mx.raldaro.runway.security;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The anti-bot check in front of the login chain's credential POSTs.
 */
public interface LoginFormGuard {

    /** Name of the hidden honeypot field the login form carries. */
    String HONEYPOT_FIELD = "website";

    /**
     * Checks the request's bot signals for the given scope and reports what the protection filter
     * should do.
     */
    LoginFormVerdict check(HttpServletRequest request, ProtectionScope scope);
}
