package mx.raldaro.runway.head;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.web.BufferingResponseWrapper;

/**
 * A {@link BufferingResponseWrapper} that additionally holds back the two validators,
 * {@code ETag} and {@code Last-Modified}: a set or add of either is stored instead of
 * passed on, a set replacing earlier values of the same header. Reads of those headers
 * answer from the held values. They reach the real response only through
 * {@link #releaseValidators()}; {@link #dropValidators()} discards them.
 */
final class ValidatorHoldingResponse extends BufferingResponseWrapper {

    /** {@code [name, value, kind]} in arrival order; kind is {@code set} {@code add} {@code date}. */
    private final List<String[]> held = new ArrayList<>();
    /**
     * Once true, validator writes and reads pass straight through to the wrapped chain.
     */
    private boolean released;

    ValidatorHoldingResponse(final HttpServletResponse response, final long maxBufferBytes,
                             final Runnable onOverflow) {
        super(response, maxBufferBytes, onOverflow);
    }

    private static boolean isValidator(final String name) {
        if (name == null) {
            return false;
        }
        final String lower = name.toLowerCase(Locale.ROOT);
        return lower.equals("etag") || lower.equals("last-modified");
    }

    @Override
    public void setHeader(final String name, final String value) {
        if (!released && isValidator(name)) {
            // Drops every earlier held set, add or date entry of that name, ignoring case.
            held.removeIf(h -> h[0].equalsIgnoreCase(name)); // replace-set: only the last survives
            // A null set only clears the held values.
            if (value != null) {
                held.add(new String[] {name, value, "set"});
            }
            return;
        }
        super.setHeader(name, value);
    }

    @Override
    public void addHeader(final String name, final String value) {
        if (!released && isValidator(name)) {
            // A null add is ignored.
            if (value != null) {
                held.add(new String[] {name, value, "add"});
            }
            return;
        }
        super.addHeader(name, value);
    }

    @Override
    public void setDateHeader(final String name, final long date) {
        if (!released && isValidator(name)) {
            held.removeIf(h -> h[0].equalsIgnoreCase(name));
            // The date is held as decimal epoch milliseconds and parsed back on release.
            held.add(new String[] {name, Long.toString(date), "date"});
            return;
        }
        super.setDateHeader(name, date);
    }

    @Override
    public void addDateHeader(final String name, final long date) {
        if (!released && isValidator(name)) {
            held.add(new String[] {name, Long.toString(date), "date"});
            return;
        }
        super.addDateHeader(name, date);
    }

    @Override
    public boolean containsHeader(final String name) {
        if (!released && isValidator(name)) {
            // Date entries count here, although getHeader and getHeaders skip them.
            return held.stream().anyMatch(h -> h[0].equalsIgnoreCase(name));
        }
        return super.containsHeader(name);
    }

    @Override
    public String getHeader(final String name) {
        if (!released && isValidator(name)) {
            // Date entries hold raw milliseconds, not header text, so reads skip them.
            return held.stream()
                    .filter(h -> h[0].equalsIgnoreCase(name) && !"date".equals(h[2]))
                    .map(h -> h[1]).findFirst().orElse(null);
        }
        return super.getHeader(name);
    }

    @Override
    public Collection<String> getHeaders(final String name) {
        if (!released && isValidator(name)) {
            return held.stream()
                    .filter(h -> h[0].equalsIgnoreCase(name) && !"date".equals(h[2]))
                    .map(h -> h[1]).toList();
        }
        return super.getHeaders(name);
    }

    /**
     * Forwards the held validators to the real response in arrival order. Idempotent:
     * a repeat call is a no-op.
     */
    void releaseValidators() {
        if (released) {
            return;
        }
        released = true;
        // Goes to the wrapped response directly, bypassing this wrapper's overrides.
        final HttpServletResponse real = (HttpServletResponse) getResponse();
        for (final String[] h : held) {
            // Replay in arrival order keeps add-after-set sequences intact; earlier sets were
            // already collapsed when stored.
            switch (h[2]) {
                case "set" -> real.setHeader(h[0], h[1]);
                case "add" -> real.addHeader(h[0], h[1]);
                // Covers the "date" kind.
                default -> real.setDateHeader(h[0], Long.parseLong(h[1]));
            }
        }
        held.clear();
    }

    /** Discards the held validators without sending them. */
    void dropValidators() {
        // Does not set released, so validator writes after this are still held.
        held.clear();
    }
}
