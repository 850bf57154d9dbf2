package mx.raldaro.runway.endpoint;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import mx.raldaro.runway.web.FilterOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.servlet.filter.OrderedFormContentFilter;
import org.springframework.http.HttpHeaders;

/**
 * Spring's {@link OrderedFormContentFilter}, standing down for requests that
 * match a contributed route.
 *
 * <p>For other requests, a {@code PUT}/{@code PATCH}/{@code DELETE} form body
 * is parsed as usual, but bounded by the cap: a declared body over it is
 * refused up front, and a body that grows past it while being read is answered
 * with a {@code 413}.
 */
public class RouteAwareFormContentFilter extends OrderedFormContentFilter {

    private static final Logger log = LoggerFactory.getLogger(RouteAwareFormContentFilter.class);

    /** Every method whose body the parent re-materializes as form fields. */
    private static final Set<String> PARSED_METHODS = Set.of("PUT", "PATCH", "DELETE");

    private final ObjectProvider<EndpointContributorRegistry> registry;
    private final long cap;

    /** Uses the default form cap. */
    public RouteAwareFormContentFilter(ObjectProvider<EndpointContributorRegistry> registry) {
        this(registry, RouteFormCaptureFilter.DEFAULT_MAX_FORM_BYTES);
    }

    /**
     * @param cap the ceiling on a parsed form body, clamped to non-negative.
     */
    public RouteAwareFormContentFilter(ObjectProvider<EndpointContributorRegistry> registry, long cap) {
        this.registry = registry;
        this.cap = Math.max(0, cap);
        setOrder(FilterOrder.CORE_FORM_CONTENT);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // Only the bodies the parent would parse are bounded.
        if (PARSED_METHODS.contains(request.getMethod())
                && EndpointDispatchFilter.isForm(request.getContentType())) {
            // An announced body over the cap is refused before parsing.
            long declared = request.getContentLengthLong();
            // Content-Length is -1 when unknown, so such a body is bounded only by the wrapper.
            if (declared > cap) {
                refuse(request, response);
                return;
            }

            // The wrapper records whether the cap was exceeded, which is what separates an
            // over-cap read from other failures below.
            BoundedBodyRequest bounded = new BoundedBodyRequest(request, cap);
            try {
                super.doFilterInternal(bounded, response, chain);
                // Returning here keeps the unbounded call below from running a second time.
                return;
            } catch (IOException | ServletException | RuntimeException failure) {
                // As in PreAuthBodyLimitFilter: only an over-cap read on an
                // uncommitted response becomes a 413.
                if (bounded.exceeded() && !response.isCommitted()) {
                    refuse(request, response);
                    return;
                }
                throw failure;
            }
        }
        // Other methods and content types reach the parent unbounded.
        super.doFilterInternal(request, response, chain);
    }

    private void refuse(HttpServletRequest request, HttpServletResponse response) {
        log.warn("{} {} refused: the form body is over the {}-byte cap "
                        + "(runway.endpoints.max-form-bytes)",
                request.getMethod(), request.getRequestURI(), cap);
        response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
        response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Without a registry bean nothing matches, so the filter applies to every request. The
        // match uses the request's own method, with no HEAD-to-GET fallback.
        EndpointContributorRegistry routes = registry.getIfAvailable();
        return routes != null && routes.match(request.getMethod(), request.getRequestURI()).isPresent();
    }
}
