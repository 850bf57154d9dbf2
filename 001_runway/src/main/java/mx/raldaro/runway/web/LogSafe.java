/*
 * Turns a client-supplied header value into a short, single-line, printable-ASCII string for log
 * output.
 */
package mx.raldaro.runway.web;

/**
 * Copies of client-supplied text made safe for a log line: a header value can carry line
 * breaks (forged log lines), terminal escapes or simply megabytes of text.
 */
public final class LogSafe {

    /** The longest header copy written to a log. */
    private static final int MAX_HEADER_CHARS = 256;

    private LogSafe() {}

    /**
     * A printable-ASCII copy of a header value, capped at {@value #MAX_HEADER_CHARS} characters
     * (a cut copy ends in {@code ...}). Control and non-ASCII characters become {@code ?}; a
     * missing header gives {@code -}.
     */
    public static String header(String value) {
        if (value == null) {
            return "-";
        }
        // Counted in UTF-16 chars: a 300-character value keeps its first 256 and gains "...", for
        // 259 in all, and a surrogate pair becomes "??".
        int length = Math.min(value.length(), MAX_HEADER_CHARS);
        StringBuilder out = new StringBuilder(length + 3);
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            // Tab, CR, LF, DEL and everything above ASCII fail this range test.
            out.append(c >= ' ' && c < 127 ? c : '?');
        }
        if (value.length() > MAX_HEADER_CHARS) {
            out.append("...");
        }
        return out.toString();
    }
}
