package mx.raldaro.runway.plugin;

import java.util.Objects;

/**
 * A plugin's own version: strict <b>three-segment {@code MAJOR.MINOR.PATCH}</b>,
 * <b>not full semver</b>. Anything that isn't plain numeric segments is rejected
 * outright rather than best-effort parsed.
 */
public record PluginVersion(int major, int minor, int patch) implements Comparable<PluginVersion> {

    /**
     * Parses {@code raw} as {@code MAJOR[.MINOR[.PATCH]]}; a missing minor or
     * patch defaults to {@code 0}. Throws {@link IllegalArgumentException} on a
     * blank, non-numeric, negative, or >3-segment (e.g. {@code 1.2.3.4})
     * string.
     */
    public static PluginVersion parse(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("version is blank");
        }
        // A limit of -1 keeps trailing empty parts, so '1.2.' yields an empty segment and is
        // rejected instead of reading as 1.2.
        String[] parts = raw.trim().split("\\.", -1);
        if (parts.length > 3) {
            throw new IllegalArgumentException("version '" + raw + "' has more than three segments");
        }
        // Unfilled slots stay 0: '2' parses to 2.0.0.
        int[] numbers = new int[3];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = segment(parts[i], raw);
        }
        return new PluginVersion(numbers[0], numbers[1], numbers[2]);
    }

    private static int segment(String part, String raw) {
        // Signs fail this check, so '-1' and '+1' are rejected before parseInt, which would accept
        // them.
        if (part.isEmpty() || !part.chars().allMatch(c -> c >= '0' && c <= '9')) {
            // Only ASCII digits are accepted.
            throw new IllegalArgumentException("version '" + raw + "' has a non-numeric segment '"
                    + part + "' (use plain MAJOR.MINOR.PATCH)");
        }
        try {
            // Digits only reach here, so the only failure is exceeding int range, e.g.
            // '2147483648'; leading zeros parse, making '1.01' equal to '1.1'.
            return Integer.parseInt(part);
        } catch (NumberFormatException tooLarge) {
            throw new IllegalArgumentException("version '" + raw + "' segment '" + part + "' is out of range",
                    tooLarge);
        }
    }

    @Override
    public int compareTo(PluginVersion other) {
        Objects.requireNonNull(other, "other");
        int byMajor = Integer.compare(major, other.major);
        if (byMajor != 0) {
            return byMajor;
        }
        int byMinor = Integer.compare(minor, other.minor);
        if (byMinor != 0) {
            return byMinor;
        }
        return Integer.compare(patch, other.patch);
    }

    @Override
    public String toString() {
        // Always prints three segments: parse("1") prints '1.0.0'.
        return major + "." + minor + "." + patch;
    }
}
