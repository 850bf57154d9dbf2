package mx.raldaro.runway.web;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.boot.webmvc.error.ErrorController;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The {@code /error} dispatch target. Requests that originated in the app realm
 * or under {@code /__} get a minimal stand-alone console error page; all others
 * get the site's error page rendered by {@link ErrorPages}, with the status
 * preserved.
 */
@Controller
public class RunwayErrorController implements ErrorController {

    private final SiteResolver siteResolver;
    private final ErrorPages errorPages;

    /**
     * @param siteResolver resolves the serving {@link mx.raldaro.runway.site.Site}
     *            (and its default locale) for the current request host
     * @param errorPages renders the configured error page HTML
     */
    public RunwayErrorController(SiteResolver siteResolver, ErrorPages errorPages) {
        this.siteResolver = Objects.requireNonNull(siteResolver, "siteResolver");
        this.errorPages = Objects.requireNonNull(errorPages, "errorPages");
    }

    /** Renders the error page for the dispatched status, preserved on the HTTP response. */
    @RequestMapping("/error")
    public ResponseEntity<String> handle(HttpServletRequest request) {
        HttpStatus status = statusOf(request);
        // The checks below run on the decoded path of the original request, not on the /error URI.
        String path = RequestPaths.decode(originalPath(request));

        // A request refused on the console host gets the site's error page even
        // when its path looks like a console path.
        boolean refusedConsole = request.getAttribute("runway.consoleHostRefused") != null;
        if (!refusedConsole && (AppRealmPaths.isAppRealm(path) || path.startsWith("/__"))) {
            // App realm leads to /__app, "/__admin"-prefixed paths (including "/__adminx") to
            // /__admin, and any other "/__" path to "/".
            String home = AppRealmPaths.isAppRealm(path)
                    ? "/__app"
                    : path.startsWith("/__admin") ? "/__admin" : "/";
            return consoleError(status, home);
        }

        // The site comes from the server name. An unknown host renders with a null site and
        // English.
        Optional<Site> site = siteResolver.resolve(request.getServerName());
        Locale locale = site.map(Site::defaultLocale).orElse(Locale.ENGLISH);
        return errorPages.render(site.orElse(null), locale, status);
    }

    /**
     * The minimal stand-alone console error page - no theme and no external
     * resources.
     */
    private static ResponseEntity<String> consoleError(HttpStatus status, String home) {
        String code = String.valueOf(status.value());
        // The code is digits only, but the reason phrase is escaped because it lands in both title
        // and body.
        String reason = escape(status.getReasonPhrase());
        String html = "<!DOCTYPE html>\n"
                + "<html lang=\"en\"><head>"
                + "<meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<meta name=\"robots\" content=\"noindex\">"
                + "<title>" + code + " " + reason + "</title>"
                + "<style>*{box-sizing:border-box}html,body{height:100%;margin:0}"
                + "body{display:flex;align-items:center;justify-content:center;min-height:100%;padding:1.5rem;"
                + "font-family:system-ui,-apple-system,'Segoe UI',Roboto,Helvetica,Arial,sans-serif;"
                + "background:#f6f8fb;color:#1d273b}"
                + ".card{max-width:32rem;width:100%;background:#fff;border:1px solid #e6e9f0;border-radius:.75rem;"
                + "box-shadow:0 1px 3px rgba(29,39,59,.08);padding:2.5rem;text-align:center}"
                + ".code{font-size:3.5rem;font-weight:700;line-height:1;color:#4263eb;letter-spacing:-.02em}"
                + ".reason{margin:.5rem 0 0;font-size:1.25rem;font-weight:600}"
                + ".msg{margin:.75rem 0 1.5rem;color:#667082}"
                + ".back{display:inline-block;padding:.5rem 1rem;border-radius:.5rem;background:#4263eb;"
                + "color:#fff;text-decoration:none;font-weight:600}"
                + ".back:hover{background:#364fc7}"
                + "</style></head><body>"
                + "<div class=\"card\"><div class=\"code\">" + code + "</div>"
                + "<p class=\"reason\">" + reason + "</p>"
                + "<p class=\"msg\">The request could not be completed.</p>"
                + "<a class=\"back\" href=\"" + escape(home) + "\">Back to the console</a>"
                + "</div></body></html>";
        // no-store keeps the console error page out of every cache.
        return ResponseEntity.status(status)
                .cacheControl(CacheControl.noStore())
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .body(html);
    }

    /** The dispatched status (falling back to 500 when the attribute is absent or bogus). */
    private static HttpStatus statusOf(HttpServletRequest request) {
        Object code = request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
        // A non-Integer attribute, or an unknown code such as 999, falls back to 500.
        if (code instanceof Integer i) {
            HttpStatus resolved = HttpStatus.resolve(i);
            if (resolved != null) {
                return resolved;
            }
        }
        return HttpStatus.INTERNAL_SERVER_ERROR;
    }

    /** The path the original request was dispatched from, else the current URI. */
    private static String originalPath(HttpServletRequest request) {
        Object uri = request.getAttribute(RequestDispatcher.ERROR_REQUEST_URI);
        return uri instanceof String s ? s : request.getRequestURI();
    }

    /** Minimal HTML escape for values spliced into the console error page. */
    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // "&" is replaced first so the entities added after it are not escaped a second time.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
