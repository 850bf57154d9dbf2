package mx.raldaro.runway.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The type taxonomy a {@code @SETTING} field's {@link PluginSettingDef#type()}
 * names, and the coercion that turns the admin form's raw string into a typed
 * value.
 */
public enum SettingType {
    STRING, TEXT, SECRET, INT, DECIMAL, BOOLEAN, ENUM, LIST;

    /**
     * Resolves a declared type string, tolerant of case and surrounding
     * whitespace; a {@code null} or unknown type resolves to {@link #STRING}.
     */
    public static SettingType of(String type) {
        if (type == null) {
            return STRING;
        }
        try {
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return STRING;
        }
    }

    /**
     * Coerces the raw form string to this type, enforcing the numeric / boolean /
     * enum shape (secrets coerce as plain text).
     *
     * @param def   the {@code @SETTING} field, for its {@link PluginSettingDef#range()}
     * @param value the raw form input, or {@code null}
     * @return the typed value, or {@code null} when there is nothing to store
     * @throws SettingValidationException if the value does not fit the type
     */
    public Object coerce(PluginSettingDef def, String value) {
        // Blank input means nothing to store for every type except TEXT, which keeps
        // whitespace-only input as entered.
        if (value == null || (value.isBlank() && this != TEXT)) {
            return null;
        }
        return switch (this) {
            case STRING, ENUM -> coerceScalar(def, value.trim());
            // TEXT and SECRET are stored untrimmed; all other scalars are trimmed first.
            case TEXT, SECRET -> value;
            case INT -> coerceInt(def, value.trim());
            case DECIMAL -> coerceDecimal(def, value.trim());
            case BOOLEAN -> coerceBoolean(value.trim());
            case LIST -> coerceList(value);
        };
    }

    private Object coerceScalar(PluginSettingDef def, String value) {
        if (this == ENUM) {
            List<String> allowed = splitRange(def.range());
            // An ENUM with no declared options accepts any value, and matching is case-sensitive.
            if (!allowed.isEmpty() && !allowed.contains(value)) {
                throw new SettingValidationException(def.key(),
                        "'" + value + "' is not one of " + allowed,
                        "op.config.invalid.notOneOf", value, String.join(", ", allowed));
            }
        }
        return value;
    }

    private Object coerceInt(PluginSettingDef def, String value) {
        long n;
        try {
            // INT values are stored as Long, so inputs beyond the int range but within long are
            // accepted.
            n = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new SettingValidationException(def.key(),
                    "'" + value + "' is not a whole number",
                    "op.config.invalid.notWhole", value);
        }
        // Range '1..10' gives inclusive bounds 1 and 10; '5..' is open above, and an unparseable
        // bound falls back to the open limit on that side only.
        long[] bounds = numericRange(def.range());
        if (n < bounds[0] || n > bounds[1]) {
            String range = bounds[0] + ".." + bounds[1];
            throw new SettingValidationException(def.key(),
                    value + " is outside the allowed range " + range,
                    "op.config.invalid.outOfRange", value, range);
        }
        return n;
    }

    private Object coerceDecimal(PluginSettingDef def, String value) {
        java.math.BigDecimal n;
        try {
            n = new java.math.BigDecimal(value);
        } catch (NumberFormatException e) {
            throw new SettingValidationException(def.key(),
                    "'" + value + "' is not a decimal number",
                    "op.config.invalid.notDecimal", value);
        }
        String range = def.range();
        if (range != null && range.contains("..")) {
            // '0.5..1.5' splits into '0.5' and '1.5', and a blank side leaves that side open;
            // unlike INT, one bad bound disables both bounds.
            String[] parts = range.split("\\.\\.", 2);
            java.math.BigDecimal lo;
            java.math.BigDecimal hi;
            try {
                lo = parts[0].isBlank() ? null : new java.math.BigDecimal(parts[0].trim());
                hi = parts.length < 2 || parts[1].isBlank() ? null : new java.math.BigDecimal(parts[1].trim());
            } catch (NumberFormatException e) {
                return n; // unparseable bounds → coerce but do not range-enforce
            }
            if ((lo != null && n.compareTo(lo) < 0) || (hi != null && n.compareTo(hi) > 0)) {
                throw new SettingValidationException(def.key(),
                        value + " is outside the allowed range " + range,
                        "op.config.invalid.outOfRange", value, range);
            }
        }
        return n;
    }

    private Object coerceBoolean(String value) {
        // Anything else, including 'off', 'no', '0' and unknown words, is false; this never
        // throws.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on")
                || value.equals("1") || value.equalsIgnoreCase("yes");
    }

    private Object coerceList(String value) {
        List<String> items = new ArrayList<>();
        // Commas and newlines both separate, empty items are dropped and trim removes stray '\r':
        // 'a,,b\n' gives [a, b].
        for (String part : value.split("[,\\n]")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        return items;
    }

    /** The ENUM options a field's {@link PluginSettingDef#range()} declares; empty when it doesn't. */
    public static List<String> allowedValues(String range) {
        return splitRange(range);
    }

    private static List<String> splitRange(String range) {
        if (range == null || range.isBlank()) {
            return List.of();
        }
        List<String> items = new ArrayList<>();
        // Options may be separated by commas or pipes: 'low|medium, high' gives [low, medium,
        // high].
        for (String part : range.split("[,|]")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        return items;
    }

    private static long[] numericRange(String range) {
        long lo = Long.MIN_VALUE;
        long hi = Long.MAX_VALUE;
        if (range != null && range.contains("..")) {
            String[] parts = range.split("\\.\\.", 2);
            lo = parseBound(parts[0], lo);
            hi = parts.length > 1 ? parseBound(parts[1], hi) : hi;
        }
        return new long[]{lo, hi};
    }

    private static long parseBound(String bound, long fallback) {
        try {
            return bound == null || bound.isBlank() ? fallback : Long.parseLong(bound.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
