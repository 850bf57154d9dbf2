package mx.raldaro.runway.log;

import java.util.List;

/**
 * One filtered, paged window over a journal, newest entries first.
 *
 * @param rows        the window ({@code limit} entries at most)
 * @param offset      entries skipped before the window
 * @param hasMore     a matching entry exists past the window
 * @param truncated   a byte or line-scan budget was exhausted, or a file could not be read,
 *                    before the journal end —
 *                    the result is a recent-biased sample, not a full scan
 * @param scanned     raw lines examined
 */
public record AuditPage(
        List<AuditEntry> rows,
        int offset,
        boolean hasMore,
        boolean truncated,
        long scanned) {

    public AuditPage {
        // Defensive, unmodifiable copy; List.copyOf rejects null rows and null elements.
        rows = List.copyOf(rows);
    }

    /**
     * The offset is kept so callers can echo the requested page.
     */
    public static AuditPage empty(int offset) {
        return new AuditPage(List.of(), offset, false, false, 0);
    }
}
