package mx.raldaro.runway.security;

import java.util.function.Supplier;

import mx.raldaro.runway.site.SiteResolver;

import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.authorization.AuthorizationResult;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.stereotype.Component;

/**
 * Authorization for the tenant realm: a request passes only for an authenticated principal with a
 * tenant role that is bound to the currently resolved site. A master must be assigned to the site;
 * a site user must be the same principal stored under that username in the site's user store.
 */
@Component
public class TenantSiteAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {

  private final SiteResolver siteResolver;
  private final SiteUserStore siteUsers;

  public TenantSiteAuthorizationManager(SiteResolver siteResolver, SiteUserStore siteUsers) {
    this.siteResolver = java.util.Objects.requireNonNull(siteResolver, "siteResolver");
    this.siteUsers = java.util.Objects.requireNonNull(siteUsers, "siteUsers");
  }

  @Override
  public AuthorizationResult authorize(
      Supplier<? extends Authentication> authentication, RequestAuthorizationContext context) {
    var auth = authentication.get();
    // Spring's anonymous token reports itself authenticated but does not carry a RunwayUserDetails
    // principal, so it is denied here.
    if (auth == null || !auth.isAuthenticated()
        || !(auth.getPrincipal() instanceof RunwayUserDetails principal)) {
      return new AuthorizationDecision(false);
    }
    var site = siteResolver.current().orElse(null);
    if (site == null) {
      // no resolvable site: deny
      return new AuthorizationDecision(false);
    }
    // Authorities are matched exactly, case included, against the three ROLE_-prefixed names.
    if (hasTenantRole(principal)) {
      return new AuthorizationDecision(assignedToCurrentSite(principal, site.id()));
    }
    // principals without a tenant role never pass here
    return new AuthorizationDecision(false);
  }

  private static boolean hasTenantRole(RunwayUserDetails principal) {
    return principal.getAuthorities().stream()
        .map(GrantedAuthority::getAuthority)
        .anyMatch(
            authority ->
                authority.equals("ROLE_SUPERADMIN")
                    || authority.equals("ROLE_ADMIN")
                    || authority.equals("ROLE_OPERATOR"));
  }

  private boolean assignedToCurrentSite(RunwayUserDetails principal, String siteId) {
    // A master is judged on the assignment its principal carries, without rereading the master
    // store.
    if (principal.master()) {
      // a master passes on its own site assignment
      return principal.assignedTo(siteId);
    }
    // a site user must still be the same principal stored under that username in the site
    return siteUsers.findByUsername(siteId, principal.getUsername())
        .map(stored -> stored.principalId().equals(principal.principalId()))
        .orElse(false);
  }
}
