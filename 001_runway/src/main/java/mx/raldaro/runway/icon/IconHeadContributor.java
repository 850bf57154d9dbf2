/*
 * Turns the head context's icon hints into `<head>` markup: one link per recognized icon key in
 * the hints' key order, then an optional manifest link, then an optional theme-color meta tag, all
 * joined by single newlines. Only the SVG, ICO and apple-touch slots yield a tag; `headInputs`
 * names the assets the output is built from.
 */
package mx.raldaro.runway.icon;

import java.util.List;

import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.model.HeadContext;
import mx.raldaro.runway.spi.model.IconHints;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Emits the {@code <head>} icon and manifest tags from the assembled {@link HeadContext#icons()}
 * hint, in the order of the hint's icon keys.
 */
@Component
@Order(90)
public class IconHeadContributor implements HeadContributor {

    @Override
    public String key() {
        return "runway-core-icons";
    }

    @Override
    public String render(HeadContext context) {
        IconHints hints = context.icons();
        // With no hints, or empty hints, the result is the empty string and nothing else is
        // checked.
        if (hints == null || hints.isEmpty()) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        for (String iconKey : hints.iconKeys()) {
            // Keys `fromKey` does not recognize are skipped without error, and a repeated key
            // emits its link again each time.
            SiteIcon.fromKey(iconKey).ifPresent(icon -> appendIconLink(out, icon));
        }
        if (hints.hasManifest()) {
            newline(out);
            out.append("<link rel=\"manifest\" href=\"/manifest.webmanifest\">");
        }
        // A null or blank theme color is treated as absent, so no empty `content` attribute is
        // emitted.
        if (hints.themeColor() != null && !hints.themeColor().isBlank()) {
            newline(out);
            out.append("<meta name=\"theme-color\" content=\"")
                    .append(escapeAttribute(hints.themeColor())).append("\">");
        }
        return out.toString();
    }

    private static void appendIconLink(StringBuilder out, SiteIcon icon) {
        String link = switch (icon) {
            case SVG_FAVICON -> "<link rel=\"icon\" type=\"image/svg+xml\" href=\"/favicon.svg\">";
            case FAVICON_ICO -> "<link rel=\"icon\" sizes=\"any\" href=\"/favicon.ico\">";
            case APPLE_TOUCH -> "<link rel=\"apple-touch-icon\" href=\"/apple-touch-icon.png\">";
            case ICON_192, ICON_512 -> null; // referenced from the web manifest, not from <head>
        };
        if (link != null) {
            newline(out);
            out.append(link);
        }
    }

    /**
     * A newline is added only when something is already written, so tags are separated but the
     * output never starts with one. For example, SVG plus manifest gives `<link
     * ...favicon.svg>\n<link rel="manifest" ...>`.
     */
    private static void newline(StringBuilder out) {
        if (out.length() > 0) {
            out.append('\n');
        }
    }

    /** Minimal attribute escaping for the theme color value. */
    private static String escapeAttribute(String value) {
        // Only `&`, `"`, `<` and `>` are replaced; for example `#fff"` becomes `#fff&quot;`, and
        // every other character is copied as is.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '"' -> escaped.append("&quot;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }

    @Override
    public List<String> headInputs(String siteId) {
        // The head is assembled from these assets (the manifest theme color and the icon set).
        return List.of("manifest.yml", "icons");
    }
}
