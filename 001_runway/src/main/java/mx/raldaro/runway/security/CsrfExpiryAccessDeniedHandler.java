/*
 * Answers access denials for a filter chain. A CSRF failure on a response not yet committed gets a
 * 403 HTML page whose single link points at the configured login URL. Every other denial is handed
 * unchanged to Spring Security's AccessDeniedHandlerImpl.
 */
package mx.raldaro.runway.security;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;
import org.springframework.security.web.csrf.CsrfException;
import org.springframework.web.util.HtmlUtils;

/**
 * Turns a CSRF rejection into a session-expired page with a link back to the login page, instead of
 * Spring Security's default response. Every other access denial goes to the default handler.
 */
public final class CsrfExpiryAccessDeniedHandler implements AccessDeniedHandler {

    /**
     * Used only as the link target of the expiry page, and HTML-escaped each time the page is
     * rendered.
     */
    private final String loginUrl;
    /**
     * Receives every non-CSRF denial, and also any CSRF denial that arrives after the response was
     * already committed.
     */
    private final AccessDeniedHandler passthrough = new AccessDeniedHandlerImpl();

    public CsrfExpiryAccessDeniedHandler(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    @Override
    public void handle(
            HttpServletRequest request,
            HttpServletResponse response,
            AccessDeniedException accessDeniedException) throws IOException, ServletException {
        // Once a response is committed, its status and headers can no longer change. In that case
        // a late CSRF failure falls through to the default handler.
        if (accessDeniedException instanceof CsrfException && !response.isCommitted()) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setContentType("text/html;charset=UTF-8");
            // no-store keeps this page out of caches, so revisiting the URL later fetches the real
            // page instead of the expiry notice.
            response.setHeader("Cache-Control", "no-store");
            // The content type with UTF-8 is set before getWriter is called, so the writer encodes
            // the page's lock icon and dash as UTF-8.
            response.getWriter().write(page(loginUrl));
            return;
        }
        passthrough.handle(request, response, accessDeniedException);
    }

    private static String page(String loginUrl) {
        // Escaping keeps quotes or angle brackets in the URL from breaking out of the href
        // attribute. A plain path such as /app/login comes out unchanged.
        String href = HtmlUtils.htmlEscape(loginUrl, StandardCharsets.UTF_8.name());
        // The backslash at the end of the first text block joins the lines, so the escaped URL
        // sits directly after href=" with no line break inside the attribute.
        return """
                <!DOCTYPE html>
                <html lang="en"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1"><meta name="robots" content="noindex"><title>Session expired</title><style>*{box-sizing:border-box}html,body{height:100%;margin:0}body{display:flex;align-items:center;justify-content:center;min-height:100%;padding:1.5rem;font-family:system-ui,-apple-system,'Segoe UI',Roboto,Helvetica,Arial,sans-serif;background:#f6f8fb;color:#1d273b}.card{max-width:32rem;width:100%;background:#fff;border:1px solid #e6e9f0;border-radius:.75rem;box-shadow:0 1px 3px rgba(29,39,59,.08);padding:2.5rem;text-align:center}.icon{font-size:2.5rem;line-height:1}.title{margin:.5rem 0 0;font-size:1.35rem;font-weight:700}.msg{margin:.75rem 0 1.5rem;color:#667082}.signin{display:inline-block;padding:.5rem 1.1rem;border-radius:.5rem;background:#4263eb;color:#fff;text-decoration:none;font-weight:600}.signin:hover{background:#364fc7}</style></head><body><div class="card"><div class="icon">🔒</div><p class="title">Your session has expired</p><p class="msg">This page's security token is no longer valid — the page may have sat open too long, or the server was restarted. Please sign in again to continue; your work was not changed.</p><a class="signin" href="\
                """ + href + """
                ">Sign in again</a></div></body></html>""";
    }
}
