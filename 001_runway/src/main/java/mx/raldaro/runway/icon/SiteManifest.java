package mx.raldaro.runway.icon;

/**
 * A site's web-app manifest — the {@code manifest.yml} fields. All fields are optional.
 */
public record SiteManifest(
        String name,
        String shortName,
        String description,
        String themeColor,
        String backgroundColor,
        String display,
        String lang) {

    /** The empty manifest a site returns when none is saved. */
    public static final SiteManifest EMPTY = new SiteManifest(null, null, null, null, null, null, null);

    /** Whether at least one field is non-blank. */
    public boolean hasAny() {
        // Whitespace-only values count as absent, matching WebManifestEndpoint, which omits blank
        // fields. EMPTY returns false.
        return notBlank(name) || notBlank(shortName) || notBlank(description)
                || notBlank(themeColor) || notBlank(backgroundColor) || notBlank(display)
                || notBlank(lang);
    }

    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }
}
