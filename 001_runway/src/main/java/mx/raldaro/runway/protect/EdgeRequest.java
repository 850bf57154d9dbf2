package mx.raldaro.runway.protect;

/**
 * A request as seen at the edge, before any controller or page code runs.
 * Built by {@link EdgeRejectFilter} for each inbound request and handed to
 * the {@link EdgeGuard} for an allow/reject decision.
 *
 * <p>Deliberately small: who is asking (as the IP {@link mx.raldaro.runway.web.ClientIp}
 * resolves), what they are trying to do, and the {@code User-Agent}. The guard
 * decides policy from these.
 *
 * @param clientIp  the client address as resolved by {@link mx.raldaro.runway.web.ClientIp}
 * @param method    HTTP method, e.g. {@code GET}
 * @param path      request URI as received
 * @param userAgent {@code User-Agent} header, or {@code null} if absent
 */
public record EdgeRequest(String clientIp, String method, String path, String userAgent) {

    /**
     * The three-argument form leaves userAgent null, the same as a request with no User-Agent
     * header.
     */
    public EdgeRequest(String clientIp, String method, String path) {
        this(clientIp, method, path, null);
    }
}
