package mx.raldaro.runway.security;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

/**
 * Asks the {@link TrustedDeviceIssuer} to remember the device for the realm's scope after a
 * successful login, then redirects through a {@link SimpleUrlAuthenticationSuccessHandler}.
 * A failure to remember the device never aborts the login.
 */
public final class TrustedDeviceSuccessHandler implements AuthenticationSuccessHandler {

  private final TrustedDeviceIssuer issuer;
  private final ProtectionScope.Realm realm;
  private final SiteResolver siteResolver;
  private final SimpleUrlAuthenticationSuccessHandler delegate;

  public TrustedDeviceSuccessHandler(
      TrustedDeviceIssuer issuer,
      ProtectionScope.Realm realm,
      SiteResolver siteResolver,
      String defaultTargetUrl) {
    // No null checks are made. A null site resolver is tolerated in scope().
    this.issuer = issuer;
    this.realm = realm;
    this.siteResolver = siteResolver;
    // Every successful login lands on the default target; a saved request is never replayed.
    this.delegate = new SimpleUrlAuthenticationSuccessHandler(defaultTargetUrl);
    // always redirect to the default target, ignoring any saved request
    this.delegate.setAlwaysUseDefaultTargetUrl(true);
  }

  @Override
  public void onAuthenticationSuccess(
      HttpServletRequest request, HttpServletResponse response, Authentication authentication)
      throws IOException, ServletException {
    // The device is remembered before the redirect so the credential is written onto the response
    // first. Only RuntimeException is swallowed; errors still propagate.
    try {
      issuer.rememberIfRequested(request, response, scope());
    } catch (RuntimeException ignored) {
      // the login stays session-only; the redirect still proceeds
    }
    delegate.onAuthenticationSuccess(request, response, authentication);
  }

  private ProtectionScope scope() {
    // Every realm other than APPLICATION is site-scoped. With no resolver or no resolved site,
    // forSite receives null.
    if (realm == ProtectionScope.Realm.APPLICATION) {
      return ProtectionScope.application();
    }
    return ProtectionScope.forSite(
        siteResolver == null ? null : siteResolver.current().map(Site::id)
            .orElse(null));
  }
}
