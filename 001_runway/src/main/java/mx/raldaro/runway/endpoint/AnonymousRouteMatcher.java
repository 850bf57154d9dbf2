package mx.raldaro.runway.endpoint;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.AppRealmPaths;
import mx.raldaro.runway.web.RequestPaths;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.web.util.matcher.RequestMatcher;

/// Whether a request is a POST to an anonymous plugin route on a bound site, outside the App realm.
public final class AnonymousRouteMatcher implements RequestMatcher {

  private final ObjectProvider<EndpointContributorRegistry> registry;
  private final SiteResolver siteResolver;

  /// Wire the registry the anonymity flags come from and the resolver the site check reads.
  ///
  /// The registry is reached lazily, through the provider, at match time.
  public AnonymousRouteMatcher(ObjectProvider<EndpointContributorRegistry> registry, SiteResolver siteResolver) {
    this.registry = Objects.requireNonNull(registry, "registry");
    this.siteResolver = Objects.requireNonNull(siteResolver, "siteResolver");
  }

  @Override
  public boolean matches(HttpServletRequest request) {
    // This is checked first because the registry admits only POST for anonymous routes.
    if (!"POST".equalsIgnoreCase(request.getMethod())) {
      return false;
    }
    String uri = request.getRequestURI();
    // App-realm paths and requests without a bound site never count as anonymous plugin routes.
    if (uri == null
        || RequestPaths.eitherMatches(request, AppRealmPaths::isAppRealm)
        || siteResolver.current().isEmpty()) {
      return false;
    }
    // A null provider result means no registry exists yet, so no route counts as anonymous.
    EndpointContributorRegistry routes = registry.getIfAvailable();
    // The lookup uses the request URI, which excludes the query string, so it is an exact match on
    // the path alone.
    return routes != null && routes.isAnonymous(request.getMethod(), uri);
  }

  @Override
  public String toString() {
    return "AnonymousRouteMatcher[POST, anonymous plugin routes on a bound site]";
  }
}
