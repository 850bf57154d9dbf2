package mx.raldaro.runway.authz;

import java.util.Objects;
import java.util.function.Supplier;

import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.authorization.AuthorizationResult;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;

/**
 * An {@link AuthorizationManager} that permits a request only when the authenticated user holds
 * the configured {@link Permission}, as decided by the {@link AuthorizationService}.
 *
 * <p>Application-realm permissions are checked with no tenancy scope; other permissions are
 * checked against the currently resolved site's id, if any. A principal that is not a
 * {@link RunwayUserDetails} is denied.
 */
public final class PermissionAuthorizationManager
        implements AuthorizationManager<RequestAuthorizationContext> {

    private final Permission permission;
    private final AuthorizationService authz;
    private final SiteResolver siteResolver;

    /**
     * Package-private; instances are created from within this package.
     */
    PermissionAuthorizationManager(Permission permission,
            AuthorizationService authz, SiteResolver siteResolver) {
        this.permission = Objects.requireNonNull(permission, "permission");
        this.authz = Objects.requireNonNull(authz, "authz");
        this.siteResolver = Objects.requireNonNull(siteResolver, "siteResolver");
    }

    @Override
    public AuthorizationResult authorize(Supplier<? extends Authentication> authentication,
            RequestAuthorizationContext context) {
        // The supplier is read once per decision.
        Authentication auth = authentication.get();
        // Denies a missing or unauthenticated Authentication. It also denies any principal that is
        // not a RunwayUserDetails.
        if (auth == null || !auth.isAuthenticated()
                || !(auth.getPrincipal() instanceof RunwayUserDetails principal)) {
            return new AuthorizationDecision(false);
        }
        // Tenant-realm permissions take the site resolved for this request. When none resolves,
        // they are checked with a null tenancy, the same scope as application permissions.
        String tenancyId = permission.realm() == Realm.APPLICATION
                ? null // application realm: no Tenancy scope
                : siteResolver.current().map(Site::id).orElse(null);
        return new AuthorizationDecision(authz.mayAccess(principal, permission, tenancyId));
    }
}
