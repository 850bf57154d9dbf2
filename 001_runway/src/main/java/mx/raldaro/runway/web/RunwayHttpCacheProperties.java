/*
 * Holds the Cache-Control strings for public pages, assets, plugin assets and immutable-type
 * assets, plus the file extensions that count as immutable. Spring binds the setters, and callers
 * read the OrDefault methods, which fall back to built-in strings when a value is null or blank.
 * cacheControlFor picks between the immutable and ordinary asset policy by the path's extension.
 * Extensions are normalized both for the default set and on each set call, so a lookup only has to
 * lower-case the path's suffix.
 */
package mx.raldaro.runway.web;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * HTTP cache policy config properties, bound from {@code runway.http-cache.*}.
 * A blank value takes the built-in default for that knob.
 */
@ConfigurationProperties("runway.http-cache")
public class RunwayHttpCacheProperties {

    private String publicPages = "public, max-age=300, stale-while-revalidate=60";
    private String assets = "public, max-age=86400";
    private String pluginAssets = "public, max-age=3600";
    private String immutableAssets = "public, max-age=31536000, immutable";
    /**
     * The default set passes through the same normalization as the setter, so it is stored
     * lower-case and without dots.
     */
    private Set<String> immutableExtensions = normalizeExtensions(Set.of("woff2", "woff", "ttf", "otf", "eot"));

    /** Cache-Control for content (public site) pages. */
    public String publicPagesOrDefault() {
        // The fallback repeats the field's initial value because binding can replace the field
        // with null or a blank string.
        return orDefault(publicPages, "public, max-age=300, stale-while-revalidate=60");
    }

    /** Cache-Control for assets that are not of an immutable type. */
    public String assetsOrDefault() {
        return orDefault(assets, "public, max-age=86400");
    }

    /** Cache-Control for plugin assets. */
    public String pluginAssetsOrDefault() {
        return orDefault(pluginAssets, "public, max-age=3600");
    }

    /** Cache-Control for assets with an immutable extension. */
    public String immutableAssetsOrDefault() {
        return orDefault(immutableAssets, "public, max-age=31536000, immutable");
    }

    /** The Cache-Control for an asset served at the given relative path. */
    public String cacheControlFor(String relPath) {
        return isImmutable(relPath) ? immutableAssetsOrDefault() : assetsOrDefault();
    }

    private boolean isImmutable(String relPath) {
        if (relPath == null || immutableExtensions.isEmpty()) {
            return false;
        }
        int dot = relPath.lastIndexOf('.');
        // A dot before the last slash belongs to a directory, so "v1.2/font" has no extension, and
        // a trailing dot gives an empty one; both count as not immutable.
        if (dot < 0 || dot < relPath.lastIndexOf('/') || dot == relPath.length() - 1) {
            return false;
        }
        // For example "fonts/Inter.WOFF2" yields "woff2", which matches the default set.
        return immutableExtensions.contains(relPath.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static Set<String> normalizeExtensions(Set<String> raw) {
        if (raw == null) {
            return Set.of();
        }
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String e : raw) {
            if (e == null) {
                continue;
            }
            // Entries are stripped, lower-cased and lose one leading dot, so " .WOFF2 " becomes
            // "woff2"; null or empty entries are dropped.
            String ext = e.strip().toLowerCase(Locale.ROOT);
            if (ext.startsWith(".")) {
                ext = ext.substring(1);
            }
            if (!ext.isEmpty()) {
                out.add(ext);
            }
        }
        // Set.copyOf returns an unmodifiable set, so the order kept by the LinkedHashSet is not
        // preserved.
        return Set.copyOf(out);
    }

    private static String orDefault(String value, String fallback) {
        // A non-blank value is returned trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    public String getPublicPages() {
        return publicPages;
    }

    public void setPublicPages(String publicPages) {
        this.publicPages = publicPages;
    }

    public String getAssets() {
        return assets;
    }

    public void setAssets(String assets) {
        this.assets = assets;
    }

    public String getPluginAssets() {
        return pluginAssets;
    }

    public void setPluginAssets(String pluginAssets) {
        this.pluginAssets = pluginAssets;
    }

    public String getImmutableAssets() {
        return immutableAssets;
    }

    public void setImmutableAssets(String immutableAssets) {
        this.immutableAssets = immutableAssets;
    }

    public Set<String> getImmutableExtensions() {
        return immutableExtensions;
    }

    public void setImmutableExtensions(Set<String> immutableExtensions) {
        // A null argument becomes an empty set, which makes every asset take the ordinary asset
        // policy.
        this.immutableExtensions = normalizeExtensions(immutableExtensions);
    }
}
