package mx.raldaro.runway.site;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import mx.raldaro.runway.web.AppRealmPaths;
import mx.raldaro.runway.web.RequestPaths;

import org.springframework.web.filter.OncePerRequestFilter;

/// Gates a request arriving on a suspended tenant's host.
///
/// A suspended tenant keeps its binding and files, but its public surface stops answering:
/// requests outside the app realm get a `503` with a plain text body. The app realm stays
/// reachable so the tenant can still be operated.
///
/// @see SiteContextFilter
public class SuspendedSiteFilter extends OncePerRequestFilter {

  private final SiteResolver resolver;

  /// @param resolver resolves the current request's site, if it has one
  public SuspendedSiteFilter(SiteResolver resolver) {
    this.resolver = resolver;
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                  FilterChain chain) throws ServletException, IOException {
    var site = resolver.current().orElse(null);
    // Requests with no resolved site, or for an unsuspended one, pass through untouched; for a
    // suspended site only app-realm paths go on.
    if (site != null && site.suspended() && !isExempt(RequestPaths.normalized(request))) {
      response.setStatus(503);
      response.setContentType("text/plain;charset=UTF-8");
      response.getOutputStream().write("This site is temporarily unavailable.".getBytes(StandardCharsets.UTF_8));
      // The chain is not called, so later filters and handlers never see the request.
      return;
    }
    chain.doFilter(request, response);
  }

  private static boolean isExempt(String path) {
    return AppRealmPaths.isAppRealm(path);
  }
}
