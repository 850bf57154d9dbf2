package mx.raldaro.runway.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.ClientIp;
import mx.raldaro.runway.web.RequestPaths;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Guards one credential POST path of a login chain, ahead of the username/password filter: the
 * {@link LoginFormGuard} judges the form's bot signals for the realm's scope, and, where the lock
 * applies, a client address the {@link LoginAttemptGate} has locked is turned away. A turned-away
 * request is sent back to the form with {@code ?error}, like a failed sign-in.
 *
 * <p>Only POSTs to the given path are examined; every other request passes untouched.
 */
public final class LoginProtectionFilter extends OncePerRequestFilter {

    private final String postPath;
    private final LoginAttemptGate gate;
    private final LoginFormGuard guard;
    private final ProtectionScope.Realm realm;
    private final SiteResolver siteResolver;
    private final boolean enforceLock;

    /** Guards a sign-in form: both the form guard and the attempt lock apply. */
    public LoginProtectionFilter(String postPath, LoginAttemptGate gate, LoginFormGuard guard,
                                 ProtectionScope.Realm realm, SiteResolver siteResolver) {
        this(postPath, gate, guard, realm, siteResolver, true);
    }

    /**
     * @param siteResolver the tenant realm's site resolver; {@code null} for the application realm
     * @param enforceLock  whether a locked client address is turned away; {@code false} for a form
     *                     that checks no credentials (forgot-password), where only the form guard applies
     */
    public LoginProtectionFilter(String postPath, LoginAttemptGate gate, LoginFormGuard guard,
                                 ProtectionScope.Realm realm, SiteResolver siteResolver, boolean enforceLock) {
        this.postPath = Objects.requireNonNull(postPath, "postPath");
        this.gate = Objects.requireNonNull(gate, "gate");
        this.guard = Objects.requireNonNull(guard, "guard");
        this.realm = Objects.requireNonNull(realm, "realm");
        this.siteResolver = siteResolver;
        this.enforceLock = enforceLock;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        return !"POST".equals(request.getMethod()) || !postPath.equals(RequestPaths.normalized(request));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if ((enforceLock && gate.isLocked(ClientIp.of(request)))
                || guard.check(request, scope()) != LoginFormVerdict.ALLOW) {
            response.sendRedirect(request.getContextPath() + postPath + "?error");
            return;
        }
        chain.doFilter(request, response);
    }

    private ProtectionScope scope() {
        if (realm == ProtectionScope.Realm.APPLICATION) {
            return ProtectionScope.application();
        }
        return ProtectionScope.forSite(
                siteResolver == null ? null : siteResolver.current().map(Site::id).orElse(null));
    }
}
