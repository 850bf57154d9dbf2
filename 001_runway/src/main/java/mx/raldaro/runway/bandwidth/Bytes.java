/*
 * Formats a byte count by dividing by 1024 until the value drops below 1024 or reaches PB. For
 * example, 1536 becomes "1.5 KB" and 500 stays "500 B"; zero and negatives print "0 B".
 */
package mx.raldaro.runway.bandwidth;

import java.util.Locale;

/** Tiny human byte formatter — 1.4 MB, not 1,400,000 B. */
public final class Bytes {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    private Bytes() {}

    public static String human(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }
        int unit = 0;
        double value = bytes;
        while (value >= 1024.0 && unit < UNITS.length - 1) {
            value /= 1024.0;
            unit++;
        }
        if (unit == 0) {
            return bytes + " B";
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }
}
