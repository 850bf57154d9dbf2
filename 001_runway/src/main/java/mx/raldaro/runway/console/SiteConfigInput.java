package mx.raldaro.runway.console;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Validates and normalizes the raw admin form fields for a tenancy's general config.
 *
 * <p>Pure Java, Spring-free. The raw strings are normalized at this boundary — the site name trimmed, and
 * every locale tag parsed and normalized via {@link Locale#forLanguageTag(String)}. The default locale must
 * parse and must be one of the available locales.</p>
 */
final class SiteConfigInput {

    private SiteConfigInput() {}

    /**
     * The normalized, validated fields, with the available list re-ordered so the default locale leads.
     */
    record Valid(String name, Locale defaultLocale, List<Locale> locales) {}

    /** A validation failure carrying an i18n message key plus an EN fallback. */
    static final class Invalid extends IllegalArgumentException {
        /**
         * The class extends an exception, which is Serializable, so it pins a version id.
         */
        private static final long serialVersionUID = 1L;
        private final String messageKey;

        Invalid(String messageKey, String fallback) {
            // The English fallback is the exception message, so getMessage() returns it. The key
            // is kept apart for a localized lookup.
            super(fallback);
            this.messageKey = messageKey;
        }

        String messageKey() {
            return messageKey;
        }
    }

    /**
     * Validates the raw form fields.
     *
     * <p>Checks, in order: a non-blank name; {@code defaultLocale} parsing to a real language; and
     * {@code defaultLocale} being a member of the available set parsed from {@code localeTags} (blank,
     * unparseable and duplicate tags are dropped). The available set is reordered default-first.</p>
     *
     * @param name the site-name field
     * @param defaultLocale the default-locale field (a BCP-47 tag)
     * @param localeTags the per-locale checkbox values (BCP-47 tags)
     * @return the normalized values the service writes
     * @throws Invalid when any check fails
     */
    static Valid validate(String name, String defaultLocale, List<String> localeTags) {
        // Checks run in this order and the first failure is thrown, so a blank name is reported
        // even when the locales are also wrong.
        if (name == null || name.isBlank()) {
            throw new Invalid("op.config.error.blankName", "The site name cannot be blank.");
        }
        Locale defaultLoc = parseLocale(defaultLocale);
        if (defaultLoc == null) {
            throw new Invalid("op.config.error.noDefault", "Choose a default language.");
        }
        List<Locale> available = parseLocales(localeTags);
        // forLanguageTag normalizes case, so "EN-us" matches "en-US" under Locale.equals.
        if (!available.contains(defaultLoc)) {
            throw new Invalid("op.config.error.defaultNotAvailable",
                    "The default language must be one of the available languages.");
        }
        // The name is trimmed only here. The blank check above already ran on the raw value.
        return new Valid(name.trim(), defaultLoc, defaultFirst(defaultLoc, available));
    }

    /** Splits a comma-separated list into trimmed, non-blank tags. */
    static List<String> splitTags(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) {
            return out;
        }
        // Example: "en, es,,fr " gives [en, es, fr].
        for (String token : csv.split(",")) {
            if (!token.isBlank()) {
                out.add(token.trim());
            }
        }
        return out;
    }

    /**
     * Parses each tag into a Locale, dropping blanks, duplicates and unparseable tags.
     */
    private static List<Locale> parseLocales(List<String> tags) {
        List<Locale> locales = new ArrayList<>();
        if (tags == null) {
            return locales;
        }
        for (String tag : tags) {
            Locale loc = parseLocale(tag);
            // Duplicates are compared after parsing, so "en-US" and "en-us" collapse to the first.
            if (loc != null && !locales.contains(loc)) {
                locales.add(loc);
            }
        }
        return locales;
    }

    /** Leads the available set with the default locale. */
    private static List<Locale> defaultFirst(Locale defaultLoc, List<Locale> available) {
        List<Locale> ordered = new ArrayList<>();
        // validate has already shown that defaultLoc is in available, so the result has the same
        // members. Example: default es over [en, es, fr] gives [es, en, fr].
        ordered.add(defaultLoc);
        for (Locale loc : available) {
            if (!loc.equals(defaultLoc)) {
                ordered.add(loc);
            }
        }
        return ordered;
    }

    /**
     * Parses a BCP-47 tag via {@link Locale#forLanguageTag(String)}. A blank tag yields {@code null}; a tag
     * with no language likewise yields {@code null} — {@code forLanguageTag} never throws, it yields an empty
     * language, which is treated as invalid.
     */
    private static Locale parseLocale(String tag) {
        if (tag == null || tag.isBlank()) {
            return null;
        }
        Locale loc = Locale.forLanguageTag(tag.trim());
        return loc.getLanguage().isEmpty() ? null : loc;
    }
}
