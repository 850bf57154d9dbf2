package mx.raldaro.runway.editorial;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Line-based diff between two texts, built on a longest-common-subsequence table. Inputs whose
 * table would exceed {@link #MAX_CELLS} are reported as too large instead of diffed.
 */
public final class LineDiff {

    /** The LCS table is (n+1) x (m+1) ints; beyond this the view reports honestly instead. ~16 MB max. */
    static final int MAX_CELLS = 4_000_000;
    /** Unchanged lines kept around each change. */
    static final int CONTEXT = 3;

    private LineDiff() {
    }

    /** One line of output. */
    public enum Kind { SAME, REMOVED, ADDED, FOLD }

    public record Row(Kind kind, String text) {
        /** The row's class token — fixed by {@link Kind}, never by content. */
        public String css() {
            return this.kind.name().toLowerCase(Locale.ROOT);
        }
    }

    /** Rows to render; {@code changed} false means the two texts are identical. */
    public record Result(List<Row> rows, boolean changed, boolean tooLarge) {
        public Result {
            rows = List.copyOf(rows);
        }
    }

    public static Result diff(final String before, final String after) {
        // Null is treated as empty text.
        final String a = before == null ? "" : before;
        final String b = after == null ? "" : after;
        // Identical texts give no rows and changed false.
        if (a.equals(b)) {
            return new Result(List.of(), false, false);
        }
        final String[] x = lines(a);
        final String[] y = lines(b);
        // Trim shared head and tail before building the table.
        int head = 0;
        while (head < x.length && head < y.length && x[head].equals(y[head])) {
            head++;
        }
        int tail = 0;
        // The tail is bounded by what the head left, so the two never overlap. With x=[a] and
        // y=[a,a], head is 1 and tail stays 0.
        while (tail < x.length - head && tail < y.length - head
                && x[x.length - 1 - tail].equals(y[y.length - 1 - tail])) {
            tail++;
        }
        final int n = x.length - head - tail;
        final int m = y.length - head - tail;
        // Computed in long to avoid int overflow. 2000 changed lines on each side give 2001 × 2001
        // = 4,004,001 cells, which is too large; the result still reports changed.
        if ((long) (n + 1) * (m + 1) > MAX_CELLS) {
            return new Result(List.of(), true, true);
        }
        // lcs[i][j] = length of the longest common subsequence of x[head+i..] and y[head+j..].
        final int[][] lcs = new int[n + 1][m + 1];
        // Filled from the end, so each cell reads cells already computed.
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = x[head + i].equals(y[head + j])
                        ? lcs[i + 1][j + 1] + 1
                        : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        final List<Row> raw = new ArrayList<>(head + n + m + tail);
        for (int k = 0; k < head; k++) {
            raw.add(new Row(Kind.SAME, x[k]));
        }
        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && x[head + i].equals(y[head + j])) {
                raw.add(new Row(Kind.SAME, x[head + i]));
                i++;
                j++;
            } else if (i < n && (j == m || lcs[i + 1][j] >= lcs[i][j + 1])) {
                // Ties remove first, so a change reads as its deletion then its insertion.
                raw.add(new Row(Kind.REMOVED, x[head + i]));
                i++;
            } else {
                raw.add(new Row(Kind.ADDED, y[head + j]));
                j++;
            }
        }
        // Tail lines are equal in both texts, so taking them from x is enough.
        for (int k = x.length - tail; k < x.length; k++) {
            raw.add(new Row(Kind.SAME, x[k]));
        }
        return new Result(fold(raw), true, false);
    }

    /** Collapses long unchanged runs, keeping {@link #CONTEXT} lines next to each change. */
    private static List<Row> fold(final List<Row> raw) {
        final List<Row> out = new ArrayList<>();
        int k = 0;
        while (k < raw.size()) {
            if (raw.get(k).kind() != Kind.SAME) {
                out.add(raw.get(k++));
                continue;
            }
            final int start = k;
            while (k < raw.size() && raw.get(k).kind() == Kind.SAME) {
                k++;
            }
            final int end = k;
            // A run at the very start needs no leading context, and a run at the very end needs no
            // trailing context.
            final int keepHead = start == 0 ? 0 : CONTEXT;
            final int keepTail = end == raw.size() ? 0 : CONTEXT;
            final int length = end - start;
            // The +1 keeps a run whole when folding would hide only one line. A middle run of 7 is
            // kept whole; a run of 8 becomes 3, a fold of 2, then 3.
            if (length <= keepHead + keepTail + 1) {
                // Too short to be worth folding.
                out.addAll(raw.subList(start, end));
            } else {
                out.addAll(raw.subList(start, start + keepHead));
                // The fold row's text is the number of hidden lines.
                out.add(new Row(Kind.FOLD, Integer.toString(length - keepHead - keepTail)));
                out.addAll(raw.subList(end - keepTail, end));
            }
        }
        return out;
    }

    private static String[] lines(final String text) {
        // The -1 limit keeps trailing empties, so "a\n" gives ["a", ""]. Empty text yields no
        // lines rather than one empty line.
        return text.isEmpty() ? new String[0] : text.split("\\R", -1);
    }
}
