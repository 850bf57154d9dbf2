package mx.raldaro.runway.icon;

import java.util.Optional;

/**
 * The closed set of <b>platform-default</b> icon slots this core layer generates from one uploaded
 * SVG. Each slot fixes a tenant-root public URL, the tenant-file path the icon bytes live at
 * (relative to the site root, see {@link SiteIconService}), and the media type the icon route
 * serves.
 *
 * <p>The SVG is the single source of truth; every other slot is generated from it.
 */
public enum SiteIcon {

    /** The SVG source itself, served as an icon and used as the basis for derivation. */
    SVG_FAVICON("svg-favicon", "/favicon.svg", "icons/favicon.svg", "image/svg+xml"),

    /** A 32px ICO fallback for {@code /favicon.ico} (PNG rendition in an ICO container). */
    FAVICON_ICO("favicon-ico", "/favicon.ico", "icons/favicon.ico", "image/x-icon"),

    /** The 180px square apple-touch icon. */
    APPLE_TOUCH("apple-touch", "/apple-touch-icon.png", "icons/apple-touch-icon.png", "image/png"),

    /** The 192px web-manifest icon (referenced from the web manifest, not from {@code <head>}). */
    ICON_192("icon-192", "/icon-192.png", "icons/icon-192.png", "image/png"),

    /** The 512px web-manifest icon (referenced from the web manifest, not from {@code <head>}). */
    ICON_512("icon-512", "/icon-512.png", "icons/icon-512.png", "image/png");

    /**
     * Keys, urls and storage paths must each be unique across slots, because the lookups return
     * the first match.
     */
    private final String key;
    private final String url;
    private final String storagePath;
    private final String contentType;

    /**
     * A new constant needs a case in the exhaustive switches in IconHeadContributor and
     * WebManifestEndpoint. It also needs an entry in IconGenerationService, or it is never
     * generated.
     */
    SiteIcon(String key, String url, String storagePath, String contentType) {
        this.key = key;
        this.url = url;
        this.storagePath = storagePath;
        this.contentType = contentType;
    }

    /** The stable identity a producer puts into {@link mx.raldaro.runway.spi.model.IconHints#iconKeys()}. */
    public String key() {
        return key;
    }

    /** The absolute tenant-root URL this slot is served at. */
    public String url() {
        return url;
    }

    /** The tenant-file path the bytes live at, relative to the site root. */
    public String storagePath() {
        return storagePath;
    }

    /** The media type the icon route serves this slot as. */
    public String contentType() {
        return contentType;
    }

    /** Looks up a slot by its {@link #key()}, if it is one this layer knows. */
    public static Optional<SiteIcon> fromKey(String key) {
        // A null key matches no constant and yields empty.
        for (SiteIcon icon : values()) {
            if (icon.key.equals(key)) {
                return Optional.of(icon);
            }
        }
        return Optional.empty();
    }

    /** Looks up a slot by its tenant-root {@link #url()}, if the path is one this layer serves. */
    public static Optional<SiteIcon> fromUrl(String url) {
        for (SiteIcon icon : values()) {
            // The match is exact and case-sensitive on the whole string, so a query string or
            // trailing slash finds nothing.
            if (icon.url.equals(url)) {
                return Optional.of(icon);
            }
        }
        return Optional.empty();
    }
}
