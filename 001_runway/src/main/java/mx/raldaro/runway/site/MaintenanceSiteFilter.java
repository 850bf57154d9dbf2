/*
 * For each request, finds the current site through the resolver and, when that site is flagged for
 * maintenance, not suspended, and the request path is outside the exempt editing surfaces, writes
 * a 503 response with a retry hint and an HTML holding page instead of continuing the chain. Every
 * other request, including one with no resolved site, passes on unchanged. The page shows the
 * site's own note, HTML-escaped, or a generic sentence when the note is blank.
 */
package mx.raldaro.runway.site;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import mx.raldaro.runway.web.AppRealmPaths;
import mx.raldaro.runway.web.RequestPaths;
import mx.raldaro.runway.web.TenantConsolePaths;

import org.springframework.http.HttpHeaders;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Serves a {@link Site#maintenance() maintenance-flagged} site with HTTP
 * {@code 503 Service Unavailable}, {@code Retry-After: 3600} and a holding page, except on the
 * admin/writer {@link AppRealmPaths app realm} and the tenant {@link TenantConsolePaths console},
 * which stay reachable so editors and operators can keep working. A suspended site is not handled
 * by this filter.
 */
public class MaintenanceSiteFilter extends OncePerRequestFilter {

  private final SiteResolver resolver;

  public MaintenanceSiteFilter(SiteResolver resolver) {
    this.resolver = resolver;
  }

  @Override
  protected void doFilterInternal(
      HttpServletRequest request, HttpServletResponse response, FilterChain chain)
      throws ServletException, IOException {
    Site site = resolver.current().orElse(null);
    // A suspended site falls through to the chain here, and the exemption is tested on the path as
    // returned by RequestPaths.normalized.
    if (site != null && site.maintenance() && !site.suspended() && !isExempt(RequestPaths.normalized(request))) {
      response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      // The retry hint is 3600 seconds, one hour.
      response.setHeader(HttpHeaders.RETRY_AFTER, "3600");
      response.setContentType("text/html;charset=UTF-8");
      response.getOutputStream().write(page(site).getBytes(StandardCharsets.UTF_8));
      // Returning without calling the chain means no later filter or handler sees this request.
      return;
    }
    chain.doFilter(request, response);
  }

  /** Editing surfaces stay up during maintenance so editors can work. */
  private static boolean isExempt(String path) {
    return AppRealmPaths.isAppRealm(path) || TenantConsolePaths.isConsole(path);
  }

  private static String page(Site site) {
    String note = site.maintenanceMessage();
    // Only the site's note is escaped; the fixed fallback sentence has no markup to escape.
    String message =
        note == null || note.isBlank() ? "This site is temporarily down for maintenance. Please check back shortly." : escape(note);
    // The message goes in as a format argument, so a percent sign inside it is copied as is, not
    // read as a format directive.
    return """
        <!DOCTYPE html>
        <html lang="en"><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <title>Down for maintenance</title>
        <style>
          body{font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif;background:#f6f8fb;color:#334;
               display:flex;min-height:100vh;margin:0;align-items:center;justify-content:center}
          .card{max-width:32rem;padding:2.5rem;text-align:center}
          h1{font-size:1.5rem;margin:0 0 .75rem}
          p{line-height:1.6;color:#5a6a7a;margin:0}
          .icon{font-size:3rem;margin-bottom:1rem}
        </style></head>
        <body><div class="card">
          <div class="icon">&#128736;</div>
          <h1>Down for maintenance</h1>
          <p>%s</p>
        </div></body></html>
        """
        .formatted(message);
  }

  private static String escape(String s) {
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped again; for example "<" becomes "&lt;", not "&amp;lt;".
    return s.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;");
  }
}
