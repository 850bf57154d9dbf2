package mx.raldaro.runway.endpoint;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import mx.raldaro.runway.site.SiteResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.WebUtils;

/**
 * Captures a routed form body once, bounded by the capture cap, and passes a
 * {@link CapturedFormRequest} downstream so later readers replay the same bytes.
 *
 * <p>Only URL-encoded and multipart bodies are considered, and only when the
 * request matches a contributed route while a site is current; everything else
 * passes through untouched. A body over the cap is answered with a {@code 413}.
 */
public class RouteFormCaptureFilter extends OncePerRequestFilter {

    /**
     * The default pre-authentication form ceiling, 256 KiB; operators set
     * {@code runway.endpoints.max-form-bytes}.
     */
    public static final long DEFAULT_MAX_FORM_BYTES = 256 * 1024;

    private static final Logger log = LoggerFactory.getLogger(RouteFormCaptureFilter.class);

    private final EndpointContributorRegistry registry;
    private final SiteResolver sites;
    private final long captureCap;

    /**
     * Uses the default form cap.
     *
     * @param maxBodyBytes upper limit on a body
     */
    public RouteFormCaptureFilter(EndpointContributorRegistry registry,
                                  SiteResolver sites,
                                  long maxBodyBytes) {
        this(registry, sites, maxBodyBytes, DEFAULT_MAX_FORM_BYTES);
    }

    /**
     * @param maxBodyBytes upper limit on a body
     * @param maxFormBytes form ceiling; the capture reads the min of the two,
     *                     never below zero
     */
    public RouteFormCaptureFilter(EndpointContributorRegistry registry,
                                  SiteResolver sites,
                                  long maxBodyBytes,
                                  long maxFormBytes) {
        this.registry = registry;
        this.sites = sites;
        // This is the same derivation as the pre-auth cap: maxBodyBytes 1048576 with maxFormBytes
        // 262144 gives 262144, and a negative result becomes 0.
        this.captureCap = Math.max(0, Math.min(maxFormBytes, maxBodyBytes));
    }

    /** The ceiling this capture enforces. */
    public long captureCap() {
        return captureCap;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // Requests that are neither URL-encoded nor multipart pass on before the registry is
        // consulted.
        boolean form = EndpointDispatchFilter.isForm(request.getContentType());
        if (!form && !EndpointDispatchFilter.isMultipart(request.getContentType())) {
            chain.doFilter(request, response);
            return;
        }
        // The request's own method is matched, with no HEAD-to-GET fallback.
        var route = registry.match(request.getMethod(), request.getRequestURI());
        if (route.isEmpty() || sites.current().isEmpty()) {
            // Not a routed request: left to the rest of the chain.
            chain.doFilter(request, response);
            return;
        }

        byte[] body;
        try {
            // An announced body over the cap is refused before the first byte
            // is read; a body without a Content-Length is bounded while reading.
            long declared = request.getContentLengthLong();
            // Content-Length is -1 when unknown, so such bodies go to the bounded read.
            if (declared > captureCap) {
                throw new EndpointDispatchFilter.BodyTooLargeException();
            }
            // Multipart bodies are read whole into memory here, under the same cap as URL-encoded
            // ones.
            body = EndpointDispatchFilter.readBounded(request.getInputStream(), captureCap, declared);
        } catch (EndpointDispatchFilter.BodyTooLargeException tooLarge) {
            log.warn("endpoint '{}' rejected {} {}: form body exceeds the {}-byte cap "
                            + "(runway.endpoints.max-form-bytes)",
                    route.get().contributor().key(), request.getMethod(), request.getRequestURI(),
                    captureCap);
            // The chain is not continued, and no Cache-Control header is set on this 413.
            response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            return;
        }

        // Downstream, isCaptured and the dispatch filter find this wrapper through
        // WebUtils.getNativeRequest, even beneath further wrappers.
        chain.doFilter(new CapturedFormRequest(request, body,
                EndpointDispatchFilter.charsetOf(request), form), response);
    }

    /** Whether the request wraps a {@link CapturedFormRequest}. */
    public static boolean isCaptured(ServletRequest request) {
        // getNativeRequest unwraps ServletRequestWrapper layers until it finds the type, and
        // returns null when none matches.
        return WebUtils.getNativeRequest(request, CapturedFormRequest.class) != null;
    }
}
