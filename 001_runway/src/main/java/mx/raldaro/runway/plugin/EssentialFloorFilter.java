/*
 * Fails tenant sites closed while the shared EssentialFloor flag is up: the current site is
 * resolved, and when the flag is set, a site exists and the normalized path lies outside the
 * application realm, a fixed 503 body is written and the chain stops; otherwise the request passes
 * unchanged.
 */
package mx.raldaro.runway.plugin;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.AppRealmPaths;
import mx.raldaro.runway.web.RequestPaths;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * While {@link EssentialFloor} is set, every request for a resolved site
 * answers 503, except paths of the application realm, which pass through.
 * The response is written as plain bytes.
 */
public class EssentialFloorFilter extends OncePerRequestFilter {

  private final SiteResolver resolver;
  private final EssentialFloor floor;

  public EssentialFloorFilter(SiteResolver resolver, EssentialFloor floor) {
    this.resolver = resolver;
    this.floor = floor;
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
      FilterChain chain) throws ServletException, IOException {
    // No resolved site becomes null, so such requests are never blocked.
    Site site = resolver.current().orElse(null);
    // The flag is read on every request, so clearing it lets tenant pages through again without
    // rebuilding the filter.
    if (floor.failed() && site != null
        && !AppRealmPaths.isAppRealm(RequestPaths.normalized(request))) {
      response.setStatus(503);
      response.setContentType("text/plain;charset=UTF-8");
      response.getOutputStream()
          .write("This site is temporarily unavailable.".getBytes(StandardCharsets.UTF_8));
      // Returning without calling the chain keeps every later filter and handler from running.
      return;
    }
    chain.doFilter(request, response);
  }
}
