package mx.raldaro.runway.security;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Default {@link LoginFormGuard}: allows every form. Runway imposes no anti-bot policy of its own;
 * a protection plugin supplies a {@code @Primary} guard.
 */
public final class PermissiveLoginFormGuard implements LoginFormGuard {

    @Override
    public LoginFormVerdict check(HttpServletRequest request, ProtectionScope scope) {
        return LoginFormVerdict.ALLOW;
    }
}
