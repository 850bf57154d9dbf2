package mx.raldaro.runway.web;

import jakarta.servlet.Filter;

import mx.raldaro.runway.spi.FilterBand;

/**
 * Contributes a servlet {@link Filter} to the filter chain, placed in a {@link FilterBand} at an offset.
 */
public interface FilterContribution {

    Filter filter();

    /** The band this contribution registers into. */
    FilterBand band();

    /** Order within its band. */
    default int offset() {
        // With the default, contributions in one band share offset 0.
        return 0;
    }

    /** A label for the filter. */
    default String name() {
        // Two contributions of the same class get the same label. An anonymous class has an empty
        // simple name, which leaves just "plugin-".
        return "plugin-" + getClass().getSimpleName();
    }
}
