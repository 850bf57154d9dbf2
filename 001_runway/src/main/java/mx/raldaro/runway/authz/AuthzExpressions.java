package mx.raldaro.runway.authz;

import java.util.Objects;

import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.spi.service.AccessCheck;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The {@code authz} bean behind {@link AccessCheck}: it resolves a permission key against the
 * {@link PermissionCatalog} to a {@link Permission} and checks it with
 * {@link AuthorizationService#mayAccess} for the signed-in principal in the current tenancy scope.
 *
 * <p>Fail-closed: any unresolvable input -- an unknown or undeclared key, a tenant permission with no
 * tenancy in scope, or no signed-in principal -- yields {@code false}.
 */
@Component("authz")
public class AuthzExpressions implements AccessCheck {

    private final AuthorizationService authz;
    private final PermissionCatalog catalog;
    private final SiteResolver siteResolver;

    public AuthzExpressions(
            AuthorizationService authz,
            PermissionCatalog catalog,
            SiteResolver siteResolver) {
        this.authz = Objects.requireNonNull(authz, "authz");
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.siteResolver = Objects.requireNonNull(siteResolver, "siteResolver");
    }

    /** {@code true} iff the signed-in principal may access the permission {@code permissionKey}. */
    @Override
    public boolean may(String permissionKey) {
        var principal = currentPrincipal();
        if (principal == null) {
            return false;
        }
        // An unknown or undeclared key resolves to false without consulting the service.
        var permission = catalog.find(permissionKey).orElse(null);
        if (permission == null) {
            return false;
        }
        // Application permissions are checked with a null tenancy. A tenant permission outside any
        // resolved site also gets null, and mayAccess refuses it.
        var tenancyId = permission.realm() == Realm.APPLICATION ? null : currentTenancyId();
        return authz.mayAccess(principal, permission, tenancyId);
    }

    /** {@code true} iff the signed-in principal may access {@code permissionKey} within the named tenancy. */
    public boolean mayInTenancy(String permissionKey, String tenancyId) {
        var principal = currentPrincipal();
        if (principal == null) {
            return false;
        }
        var permission = catalog.find(permissionKey).orElse(null);
        if (permission == null || permission.realm() == Realm.APPLICATION) {
            // A tenant check names the tenancy scope; an application-realm key has none.
            return false;
        }
        // The caller's tenancyId is used instead of the current site. A null tenancyId makes
        // mayAccess return false.
        return authz.mayAccess(principal, permission, tenancyId);
    }

    /**
     * The signed-in Runway principal, or {@code null} if there is none. An authentication whose
     * principal is not a {@link RunwayUserDetails}, such as an anonymous one, yields {@code null}.
     */
    private static RunwayUserDetails currentPrincipal() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // An authentication reporting isAuthenticated() false counts as no principal.
        if (authentication == null || !authentication.isAuthenticated()) {
            return null;
        }
        var principal = authentication.getPrincipal();
        // Any other principal type, such as the anonymous principal, yields null and so false.
        return principal instanceof RunwayUserDetails user ? user : null;
    }

    private String currentTenancyId() {
        // Null when no site resolves for the current request.
        return siteResolver.current().map(Site::id).orElse(null);
    }
}
