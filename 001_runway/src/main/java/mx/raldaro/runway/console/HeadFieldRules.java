package mx.raldaro.runway.console;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The validation rules the operator enforces for the {@code <head>} fields of a site. A pure function each, throwing
 * {@link SiteConfigInput.Invalid} so the page can mark the exact field.
 */
final class HeadFieldRules {

    /** The accepted Twitter card types. */
    static final List<String> TWITTER_CARDS = List.of("summary", "summary_large_image");

    /** The display modes the installed-app manifest accepts. */
    static final List<String> DISPLAY_MODES = List.of("fullscreen", "standalone", "minimal-ui", "browser");

    /** A hex colour as authors write one: {@code #rgb}, {@code #rgba}, {@code #rrggbb} or {@code #rrggbbaa}. */
    private static final Pattern HEX_COLOUR = Pattern.compile("#(?:[0-9a-fA-F]{3,4}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

    /**
     * An Open Graph type is a short token — {@code website}, {@code article}, {@code video.movie}, {@code book}.
     */
    private static final Pattern OG_TYPE = Pattern.compile("[a-z][a-z0-9_]*(?:[.:][a-z][a-z0-9_]*)?");

    private HeadFieldRules() {
    }

    static String twitterCard(String value) {
        return oneOf(value, TWITTER_CARDS, "op.rules.twitterCard",
                "The Twitter card must be summary or summary_large_image, or empty for automatic.");
    }

    static String display(String value) {
        return oneOf(value, DISPLAY_MODES, "op.rules.display",
                "Display must be fullscreen, standalone, minimal-ui or browser, or empty.");
    }

    static String ogType(String value) {
        String v = blankToNull(value);
        // The length limit and the pattern both apply to the stripped value, and the pattern is
        // matched in lower case, so "Article" passes and anything over 40 characters is refused
        // whatever its form.
        if (v != null && (v.length() > 40 || !OG_TYPE.matcher(v.toLowerCase(Locale.ROOT)).matches())) {
            throw new SiteConfigInput.Invalid("op.rules.ogType",
                    "The content type must be an Open Graph type such as website or article.");
        }
        // Always stored in lower case, so "Video.Movie" is saved as "video.movie".
        return v == null ? null : v.toLowerCase(Locale.ROOT);
    }

    static String colour(String value) {
        String v = blankToNull(value);
        // Either case of hex digit is accepted as written and lower-cased on return: "#0D6EFD" is
        // stored as "#0d6efd".
        if (v != null && !HEX_COLOUR.matcher(v).matches()) {
            throw new SiteConfigInput.Invalid("op.rules.colour",
                    "A colour must be written as #rrggbb, such as #0d6efd.");
        }
        return v == null ? null : v.toLowerCase(Locale.ROOT);
    }

    /**
     * A BCP 47 tag — {@code en}, {@code es}, {@code pt-BR}.
     */
    static String language(String value) {
        String v = blankToNull(value);
        if (v == null) {
            return null;
        }
        Locale parsed = Locale.forLanguageTag(v);
        // forLanguageTag reads anything, so a bare word parses and means nothing. Require a language subtag of two or three
        // letters and a tag that round-trips unchanged.
        if (parsed.getLanguage().length() < 2 || parsed.getLanguage().length() > 3
                || !parsed.toLanguageTag().equalsIgnoreCase(v)) {
            throw new SiteConfigInput.Invalid("op.rules.language",
                    "The language must be a language tag such as en, es or pt-BR.");
        }
        // The canonical form is returned, not the input: "pt-br" passes the case-insensitive
        // round-trip and is stored as "pt-BR".
        return parsed.toLanguageTag();
    }

    /**
     * Blank means "automatic" and yields null, never an error. Matching ignores case and the
     * lower-case form is returned, so "Summary" is stored as "summary".
     */
    private static String oneOf(String value, List<String> allowed, String key, String fallback) {
        String v = blankToNull(value);
        if (v == null) {
            return null;
        }
        String lower = v.toLowerCase(Locale.ROOT);
        if (!allowed.contains(lower)) {
            throw new SiteConfigInput.Invalid(key, fallback);
        }
        return lower;
    }

    private static String blankToNull(String value) {
        // Whitespace-only input counts as absent; anything else is stripped at both ends.
        return value == null || value.isBlank() ? null : value.strip();
    }
}
