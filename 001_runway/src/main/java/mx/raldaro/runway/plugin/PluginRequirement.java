package mx.raldaro.runway.plugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single plugin-to-plugin constraint from a manifest's {@code requires:} list.
 *
 * <p>Exactly three shapes are accepted, with EXACTLY ONE ASCII SPACE around the
 * operator:
 * <ul>
 *   <li>{@code id} — any installed version will do;</li>
 *   <li>{@code id >= v} — {@code v} or anything newer;</li>
 *   <li>{@code id == v} — exactly {@code v}.</li>
 * </ul>
 *
 * <p>Any other shape is REJECTED at parse time rather than reinterpreted.
 *
 * @param op      how {@code version} participates in the match ({@link Op#ANY} carries
 *                no version)
 * @param version the bound, {@code null} exactly when {@code op} is {@link Op#ANY}
 */
public record PluginRequirement(String id, PluginRequirement.Op op, PluginVersion version) {

    /** The three operators of the grammar. */
    public enum Op { ANY, AT_LEAST, EXACT }

    /**
     * Exactly one space on each side of the operator. "core >= 1.2" parses, "core  >= 1.2" does
     * not match.
     */
    private static final Pattern VERSIONED = Pattern.compile("^(\\S+) (>=|==) (\\S+)$");
    private static final Pattern BARE = Pattern.compile("^\\S+$");

    /**
     * Parses one {@code requires:} entry.
     *
     * @throws IllegalArgumentException on a malformed entry, with its own words carrying
     *         a rendering of the three accepted shapes
     */
    public static PluginRequirement parse(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("requirement is null");
        }
        // Only leading and trailing whitespace is dropped, so inner spacing still has to be exact.
        String text = raw.trim();
        // Tried first: any text without whitespace is taken whole as an id with no version.
        if (BARE.matcher(text).matches()) {
            return new PluginRequirement(text, Op.ANY, null);
        }
        Matcher m = VERSIONED.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("malformed requirement '" + raw
                    + "' (expected `id`, `id >= v`, or `id == v`, single-spaced)");
        }
        Op op = m.group(2).equals(">=") ? Op.AT_LEAST : Op.EXACT;
        return new PluginRequirement(m.group(1), op, PluginVersion.parse(m.group(3)));
    }

    /** {@code true} when an installed {@code version} satisfies this constraint (a null version satisfies only {@link Op#ANY}). */
    public boolean satisfiedBy(PluginVersion installed) {
        return switch (op) {
            case ANY -> true;
            // A null installed version fails both versioned operators, so a plugin without a
            // parsable version meets only a bare requirement.
            case AT_LEAST -> installed != null && installed.compareTo(version) >= 0;
            case EXACT -> installed != null && installed.compareTo(version) == 0;
        };
    }
}
