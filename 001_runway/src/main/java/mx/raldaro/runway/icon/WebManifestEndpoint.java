package mx.raldaro.runway.icon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.model.SurfacePosture;

import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;

/**
 * Serves the web-app manifest. It composes the site's {@code manifest.yml} with the icon slots
 * actually present into Web App Manifest JSON.
 *
 * <p>Returns 404 when neither any manifest field nor any manifest icon is present.
 */
@Component
public class WebManifestEndpoint implements EndpointContributor {

    private static final SurfacePosture POSTURE = new SurfacePosture(false, false, true);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SiteManifestService manifests;
    private final SiteIconService icons;

    public WebManifestEndpoint(SiteManifestService manifests, SiteIconService icons) {
        this.manifests = manifests;
        this.icons = icons;
    }

    @Override
    public String key() {
        return "core.web-manifest";
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route("GET", "/manifest.webmanifest", Realm.TENANT, POSTURE));
    }

    @Override
    public RouteResponse handle(RouteRequest request) {
        String siteId = request.site().id();
        SiteManifest manifest = manifests.get(siteId);
        List<Map<String, String>> iconEntries = iconEntries(siteId);
        // Returns 404 only when both are empty. A present ICON_192 alone is enough to serve a
        // manifest containing just "icons".
        if (!manifest.hasAny() && iconEntries.isEmpty()) {
            return RouteResponse.notFound();
        }

        // LinkedHashMap keeps the JSON members in the order written. Blank fields are left out
        // rather than emitted as null or "".
        Map<String, Object> doc = new LinkedHashMap<>();
        put(doc, "name", manifest.name());
        put(doc, "short_name", manifest.shortName());
        put(doc, "description", manifest.description());
        put(doc, "lang", manifest.lang());
        put(doc, "display", manifest.display());
        put(doc, "theme_color", manifest.themeColor());
        put(doc, "background_color", manifest.backgroundColor());
        if (!iconEntries.isEmpty()) {
            doc.put("icons", iconEntries);
        }

        return new RouteResponse(200, Map.of(
                "Content-Type", "application/manifest+json; charset=utf-8",
                "Cache-Control", "public, max-age=3600"), JSON.writeValueAsBytes(doc));
    }

    /** The manifest icon entries for the slots present on the tenant root. */
    private List<Map<String, String>> iconEntries(String siteId) {
        List<Map<String, String>> entries = new ArrayList<>();
        // Entries come out in enum order: SVG ("any"), then 192, then 512. With only ICON_192
        // present the result is [{"src":"/icon-192.png","sizes":"192x192","type":"image/png"}].
        for (SiteIcon icon : icons.presentSlots(siteId)) {
            String sizes = manifestSizes(icon);
            if (sizes == null) {
                continue; // not referenced from the manifest
            }
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("src", icon.url());
            entry.put("sizes", sizes);
            entry.put("type", icon.contentType());
            entries.add(entry);
        }
        return entries;
    }

    /** The {@code sizes} the manifest names a slot at, or {@code null} for slots not in the manifest. */
    private static String manifestSizes(SiteIcon icon) {
        // Exhaustive enum switch, so a new SiteIcon constant needs a case here.
        return switch (icon) {
            case ICON_192 -> "192x192";
            case ICON_512 -> "512x512";
            case SVG_FAVICON -> "any"; // scalable
            case FAVICON_ICO, APPLE_TOUCH -> null; // head favicons, not manifest icons
        };
    }

    private static void put(Map<String, Object> doc, String key, String value) {
        if (value != null && !value.isBlank()) {
            // Values are stripped, so " #fff " is written as "#fff".
            doc.put(key, value.strip());
        }
    }
}
