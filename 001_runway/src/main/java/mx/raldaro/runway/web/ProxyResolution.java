package mx.raldaro.runway.web;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The outcome of the proxy {@linkplain ForwardedHeaderFilter header filter},
 * recorded as a request attribute so it can be read without re-parsing
 * anything.
 *
 * @param peer the connection peer the filter saw
 * @param peerTrusted whether that peer is inside the trusted list
 * @param honoured whether its forwarded headers were applied
 * @param forwardedFor the parsed {@code X-Forwarded-For} chain
 * @param clientIp the resolved client address the request was rebased to, or
 *            {@code null} when no rebasing took place
 */
public record ProxyResolution(
        String peer, boolean peerTrusted, boolean honoured, ForwardedFor.Chain forwardedFor, String clientIp) {

    /** The request attribute this is published under. */
    public static final String ATTRIBUTE = ProxyResolution.class.getName();

    /**
     * The resolution recorded on {@code request}, or {@code null} when none was
     * recorded.
     */
    public static ProxyResolution of(HttpServletRequest request) {
        // Any other value under the attribute, including one of a different type, reads as absent
        // instead of failing with a ClassCastException.
        return request.getAttribute(ATTRIBUTE) instanceof ProxyResolution resolution ? resolution : null;
    }
}
