package mx.raldaro.runway.endpoint;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * A separate, smaller body ceiling for requests that are not signed in.
 *
 * <p>Signed-in requests, requests whose form was already captured and
 * multipart requests pass through untouched. For the rest, a declared body
 * over the cap is refused, a form without a declared length is read bounded
 * and replayed, and any other body is bounded while downstream filters read it.
 * An over-cap body is answered with a {@code 413}.
 */
public final class PreAuthBodyLimitFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(PreAuthBodyLimitFilter.class);

    private final long cap;

    public PreAuthBodyLimitFilter(long cap) {
        // The cap is clamped here as well because the filter can be built directly, not only
        // through PreAuthBodyLimit.
        this.cap = Math.max(0, cap);
    }

    /** The ceiling this filter enforces. */
    public long cap() {
        return cap;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        String contentType = request.getContentType();
        // Signed-in, already captured and multipart requests are not bounded here.
        if (signedIn() || RouteFormCaptureFilter.isCaptured(request)
                || EndpointDispatchFilter.isMultipart(contentType)) {
            chain.doFilter(request, response);
            return;
        }
        // An announced body over the cap is refused before it is read.
        long declared = request.getContentLengthLong();
        // Content-Length is -1 when unknown, which never exceeds the cap.
        if (declared > cap) {
            refuse(request, response, "declares " + declared + " bytes");
            return;
        }
        // A form without a declared length is read here, bounded while reading.
        if (EndpointDispatchFilter.isForm(contentType) && declared < 0) {
            byte[] body;
            try {
                body = EndpointDispatchFilter.readBounded(request.getInputStream(), cap);
            } catch (EndpointDispatchFilter.BodyTooLargeException tooLarge) {
                refuse(request, response, "streams a form past the cap");
                return;
            }
            // An empty form keeps the original request; otherwise the read bytes
            // are replayed downstream.
            chain.doFilter(body.length == 0 ? request
                    : new CapturedFormRequest(request, body,
                    EndpointDispatchFilter.charsetOf(request)), response);
            return;
        }

        BoundedBodyRequest bounded = new BoundedBodyRequest(request, cap);
        try {
            chain.doFilter(bounded, response);
        } catch (IOException | ServletException | RuntimeException failure) {
            // Only a failure after the cap was exceeded becomes a 413, and only
            // while the response is not yet committed; anything else is rethrown.
            if (bounded.exceeded() && !response.isCommitted()) {
                refuse(request, response, "streams a body past the cap");
                return;
            }
            // failure is effectively final, so this multi-catch rethrow keeps the original
            // exception type.
            throw failure;
        }
    }

    private void refuse(HttpServletRequest request, HttpServletResponse response, String why) {
        log.warn("{} {} refused before sign-in: the body {} — over the {}-byte cap "
                + "(runway.endpoints.max-form-bytes)", request.getMethod(), request.getRequestURI(),
                why, cap);
        response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
        response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
    }

    /** Whether the security context holds an authenticated, non-anonymous principal. */
    static boolean signedIn() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // An anonymous token reports itself as authenticated, hence the explicit type check.
        return authentication != null && authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken);
    }
}
