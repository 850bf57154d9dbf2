package mx.raldaro.runway.web;

import mx.raldaro.runway.spi.FilterBand;

/**
 * Maps a {@link FilterBand} plus a plugin's offset to a position on the
 * servlet filter {@code order} axis. Each band owns a bounded order window;
 * the {@code SECURITY} band is not reachable by plugin filters.
 */
public final class PluginFilterPlacement {

    /** The inclusive order window a band places its filters in:
     *  {@code outer} is the band's outermost slot, {@code inner} its
     *  innermost. */
    public record Window(int outer, int inner) {
    }

    private PluginFilterPlacement() {
    }

    /**
     * The order window of a band; throws for {@code SECURITY}.
     */
    public static Window window(FilterBand band) {
        return switch (band) {
            // Outer slot is Integer.MIN_VALUE + 2. Offsets count inward from there.
            case EDGE_INGRESS -> new Window(-2_147_483_646, -1_000);
            // Orders between windows are unreachable by plugins, e.g. -999..-150, 0..70 and
            // 100..999.
            case EDGE_EGRESS -> new Window(-149, -1);
            case TENANT -> new Window(71, 99);
            case APPLICATION -> new Window(1_000, 1_000_000);
            case SECURITY -> throw new IllegalArgumentException(
                    "SECURITY band is not reachable by a plugin filter; it belongs to"
                            + " the kernel's realm security chains");
        };
    }

    /**
     * Resolve a declared band + offset to an order: the band's outer slot
     * plus the offset, clamped into the band's window. Throws for bands that
     * plugins cannot contribute to.
     */
    public static int resolve(FilterBand band, int offset) {
        // Checked before window(), which throws separately for SECURITY.
        if (!band.contributable()) {
            throw new IllegalArgumentException("band " + band
                    + " is not reachable by a plugin FilterContribution");
        }
        Window window = window(band);
        // Widen to long so extreme offsets cannot overflow before the clamp
        // keeps the position inside the band's window.
        long raw = (long) window.outer() + offset;
        // Example in TENANT (71–99): offset 10 gives 81, offset 50 is clamped to 99, and offset -5
        // is clamped to 71.
        return (int) Math.max(window.outer(), Math.min(window.inner(), raw));
    }
}
