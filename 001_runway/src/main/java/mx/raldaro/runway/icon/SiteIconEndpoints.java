/*
 * Registers one GET tenant route per `SiteIcon` slot and answers each by mapping the request path
 * back to its slot. It then reads that site's stored bytes through `SiteIconService` and returns
 * them with per-slot headers. An unknown path or a slot with no stored bytes yields 404.
 */
package mx.raldaro.runway.icon;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.model.SurfacePosture;

import org.springframework.stereotype.Component;

/**
 * Serves each generated icon at its tenant-root URL — the {@link SiteIcon} slots.
 *
 * <p>The SVG source is served with {@code Content-Security-Policy: sandbox} so a standalone SVG
 * navigation is inert.
 */
@Component
public class SiteIconEndpoints implements EndpointContributor {

    private static final SurfacePosture POSTURE = new SurfacePosture(false, false, true);

    private final SiteIconService icons;

    public SiteIconEndpoints(SiteIconService icons) {
        this.icons = icons;
    }

    @Override
    public String key() {
        return "core.site-icons";
    }

    @Override
    public List<Route> routes() {
        // Both the routes and the lookup in `handle` come from `SiteIcon.url()`, so a new slot
        // gets its route with no change here; five slots give five routes.
        return Arrays.stream(SiteIcon.values())
                .map(icon -> new Route("GET", icon.url(), Realm.TENANT, POSTURE))
                .toList();
    }

    @Override
    public RouteResponse handle(RouteRequest request) {
        // An empty result from either `fromUrl` or `read` falls through to `notFound`, so a slot
        // without bytes answers 404 rather than an empty 200.
        return SiteIcon.fromUrl(request.path())
                .flatMap(icon -> icons.read(request.site().id(), icon)
                        .map(bytes -> new RouteResponse(200, headers(icon), bytes)))
                .orElseGet(RouteResponse::notFound);
    }

    private static final String SVG = "image/svg+xml";
    private static final String CACHE = "public, max-age=3600";

    /**
     * The `sandbox` CSP is added only when the content type equals `image/svg+xml`, which is just
     * `SVG_FAVICON`. Every slot is cacheable publicly for 3600 seconds.
     */
    static Map<String, String> headers(SiteIcon icon) {
        if (SVG.equals(icon.contentType())) {
            return Map.of("Content-Type", icon.contentType(), "Cache-Control", CACHE,
                    "Content-Security-Policy", "sandbox");
        }
        return Map.of("Content-Type", icon.contentType(), "Cache-Control", CACHE);
    }
}
