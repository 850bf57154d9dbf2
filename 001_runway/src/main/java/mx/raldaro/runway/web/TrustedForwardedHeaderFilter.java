/*
 * Decides per request whether forwarded headers are believed by checking the connection peer
 * against the trusted CIDR set. It first records the decision as a ProxyResolution request
 * attribute. It then hands the request to one of two Spring ForwardedHeaderFilter instances. A
 * remove-only one serves untrusted peers or disabled forwarding. An applying one serves the rest,
 * and its inner chain wraps the request so the remote address becomes the client resolved from
 * X-Forwarded-For.
 */
package mx.raldaro.runway.web;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.ForwardedHeaderFilter;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Applies forwarded headers only when they come from a trusted proxy.
 *
 * <p>When forwarded headers are enabled and the connection peer is inside the trusted ranges,
 * the request is rebased: {@code getRemoteAddr()} answers the client address
 * {@link ForwardedFor#client} picks from the {@code X-Forwarded-For} chain (skipping trusted
 * hops), and scheme, host and port follow {@code Forwarded} / {@code X-Forwarded-Proto/Host/Port}
 * through Spring's {@link ForwardedHeaderFilter}. From any other peer, or with the feature off,
 * the forwarded headers are removed unread, so nothing downstream can be fooled by them.
 *
 * <p>Either way the decision is published as a {@link ProxyResolution} request attribute.
 */
public class TrustedForwardedHeaderFilter extends OncePerRequestFilter {

    private final CidrSet trusted;
    private final boolean forwardedHeaders;
    /** Rewrites scheme, host and port from the forwarded headers, and removes them. */
    private final ForwardedHeaderFilter applying = new ForwardedHeaderFilter();
    /** Only removes the forwarded headers. */
    private final ForwardedHeaderFilter removing = new ForwardedHeaderFilter();

    /**
     * @param trusted          the peers whose forwarded headers are believed
     * @param forwardedHeaders whether forwarded headers are honoured at all
     */
    public TrustedForwardedHeaderFilter(CidrSet trusted, boolean forwardedHeaders) {
        this.trusted = trusted;
        this.forwardedHeaders = forwardedHeaders;
        // Set once here; without it the second instance would apply the headers just like the
        // first.
        this.removing.setRemoveOnly(true);
    }

    @Override
    protected boolean shouldNotFilterAsyncDispatch() {
        // Returning false here and below makes the filter run on async and error dispatches too,
        // so those dispatches see the same rebased or stripped request rather than the raw
        // forwarded headers.
        return false;
    }

    @Override
    protected boolean shouldNotFilterErrorDispatch() {
        return false;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String peer = request.getRemoteAddr();
        boolean peerTrusted = trusted.contains(peer);
        // Parsed even when the headers are not honoured, so the attribute always carries what the
        // request sent.
        ForwardedFor.Chain forwarded = ForwardedFor.chain(request.getHeaders(ForwardedFor.HEADER));
        boolean honoured = forwardedHeaders && peerTrusted;
        // Null whenever the headers are not honoured.
        String client = honoured ? ForwardedFor.client(forwarded, trusted, peer) : null;
        // Set on the original request before any wrapping, so it is there whichever branch runs.
        request.setAttribute(ProxyResolution.ATTRIBUTE,
                new ProxyResolution(peer, peerTrusted, honoured, forwarded, client));
        if (!honoured) {
            // The remove-only filter strips the forwarded headers and passes the request on,
            // keeping the real peer as the remote address.
            removing.doFilter(request, response, chain);
            return;
        }
        // Spring's filter would take the client address from the leftmost X-Forwarded-For entry,
        // which any client can write; the address chosen above replaces it inside its wrapper.
        applying.doFilter(request, response,
                (req, res) -> chain.doFilter(new ClientAddressRequest((HttpServletRequest) req, client), res));
    }

    /** Answers the resolved client address as the remote address. */
    private static final class ClientAddressRequest extends HttpServletRequestWrapper {

        private final String client;

        ClientAddressRequest(HttpServletRequest request, String client) {
            super(request);
            this.client = client;
        }

        @Override
        public String getRemoteAddr() {
            // getRemoteHost answers the same address, so no name lookup happens for the rebased
            // client.
            return client;
        }

        @Override
        public String getRemoteHost() {
            return client;
        }
    }
}
