package mx.raldaro.runway.web;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The {@code X-Forwarded-For} chain: parsing every header line into one bounded chain, and choosing the client
 * address from it.
 *
 * <p>All lines of the header are split on commas and joined, in the order received, into a single chain, newest
 * entry last. Only the newest {@link #MAX_ENTRIES} entries are kept, each cut to {@link #MAX_ENTRY_LENGTH}
 * characters; the full count is recorded alongside.</p>
 *
 * @see TrustedForwardedHeaderFilter
 */
public final class ForwardedFor {

    public static final String HEADER = "X-Forwarded-For";

    /** The number of newest entries kept from the chain. */
    static final int MAX_ENTRIES = 32;

    /** The length an entry is cut to before it is kept. */
    static final int MAX_ENTRY_LENGTH = 64;

    private ForwardedFor() {}

    /**
     * A parsed chain, newest entry last.
     *
     * @param entries the newest {@value #MAX_ENTRIES} entries of the chain
     * @param total how many entries were parsed; greater than the size of {@code entries} when older entries were
     *     dropped
     */
    public record Chain(List<String> entries, int total) {

        /** No forwarded headers at all. */
        public static final Chain NONE = new Chain(List.of(), 0);

        /**
         * The kept entries, oldest first, joined for logging; a leading ellipsis marks that older entries were
         * dropped.
         */
        public String text() {
            String joined = String.join(", ", entries);
            return total > entries.size() ? "…, " + joined : joined;
        }
    }

    /**
     * Parses all {@value #HEADER} header values into a single bounded chain, in the order received. Entries are kept
     * as sent, malformed ones included; {@link #client} decides what to make of them.
     *
     * @param headers every value of the header, or null
     */
    public static Chain chain(Enumeration<String> headers) {
        List<String> entries = new ArrayList<>();
        int total = 0;
        if (headers != null) {
            while (headers.hasMoreElements()) {
                String raw = headers.nextElement();
                if (raw == null) {
                    continue;
                }
                // The -1 limit keeps trailing empty pieces, and the isEmpty check then drops them,
                // so "a,,b," counts 2 entries.
                for (String entry : raw.split(",", -1)) {
                    String cur = entry.strip();
                    if (cur.isEmpty()) {
                        continue;
                    }
                    // Count every entry, but keep only the newest MAX_ENTRIES.
                    total++;
                    // A cut entry is 64 characters plus "…", which makes 65. address() refuses
                    // anything over 64, so a cut entry never parses as an address.
                    entries.add(cur.length() > MAX_ENTRY_LENGTH
                            ? cur.substring(0, MAX_ENTRY_LENGTH) + "…"
                            : cur);
                    // With 40 entries, the last 32 are kept and total is 40, so text() begins with
                    // "…, ".
                    if (entries.size() > MAX_ENTRIES) {
                        entries.removeFirst();
                    }
                }
            }
        }
        return new Chain(List.copyOf(entries), total);
    }

    /**
     * Walks the chain from the newest entry and returns the first address not in {@code trusted}.
     *
     * @param chain the parsed chain
     * @param trusted the addresses of trusted proxies
     * @param peer the direct peer address, returned when an entry is not an address or the chain is empty
     */
    public static String client(Chain chain, CidrSet trusted, String peer) {
        List<String> entries = chain.entries();
        String latest = null;
        // The walk starts at the newest entry, the hop added by the proxy nearest to us.
        for (int i = entries.size() - 1; i >= 0; i--) {
            latest = address(entries.get(i));
            if (latest == null) {
                // An entry that is no address ends the walk; the direct peer is used instead.
                return peer;
            }
            if (!trusted.contains(latest)) {
                return latest;
            }
        }
        // Every entry was trusted: the oldest one names the client; an empty chain falls back to the peer.
        return latest == null ? peer : latest;
    }

    /**
     * The address of one entry: optionally quoted, an IPv4 address with an optional port, an IPv6 address, or a
     * bracketed IPv6 address with an optional port. Zone ids and host names are refused.
     *
     * @return the address without quotes, brackets or port, or {@code null} when the entry is no address
     */
    static String address(String entry) {
        if (entry == null) {
            return null;
        }
        String local = entry.strip();
        // A quoted-string value: the quotes are not part of the address.
        if (local.length() >= 2 && local.startsWith("\"") && local.endsWith("\"")) {
            local = local.substring(1, local.length() - 1).strip();
        }
        // A '%' marks an IPv6 zone id, which is refused.
        if (local.isEmpty() || local.length() > MAX_ENTRY_LENGTH || local.indexOf('%') >= 0) {
            return null;
        }
        if (local.startsWith("[")) {
            // Bracketed IPv6, optionally followed by a port.
            int close = local.indexOf(']');
            if (close < 0) {
                return null;
            }
            String after = local.substring(close + 1);
            // Anything after the bracket must be a port, as in "[2001:db8::1]:8443", which gives
            // "2001:db8::1".
            if (!after.isEmpty() && !isPort(after)) {
                return null;
            }
            local = local.substring(1, close);
            // Only an IPv6 address belongs inside the brackets.
            if (local.indexOf(':') < 0) {
                return null;
            }
        } else {
            int colon = local.indexOf(':');
            // Exactly one colon is an IPv4 address with a port; several colons are a plain IPv6 address.
            if (colon >= 0 && colon == local.lastIndexOf(':')) {
                if (!isPort(local.substring(colon))) {
                    return null;
                }
                local = local.substring(0, colon);
                // A host name with a port is refused.
                if (local.indexOf('.') < 0) {
                    return null;
                }
            }
        }
        // Only literal addresses are accepted; nothing is resolved.
        try {
            // ofLiteral parses the text only and never does a name lookup, so host names fail
            // here.
            InetAddress.ofLiteral(local);
            return local;
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * A colon followed by one to five decimal digits.
     */
    private static boolean isPort(String afterColon) {
        // A length of 2 to 6 means a colon plus 1 to 5 digits. Only the digits are checked, not
        // the numeric range.
        if (afterColon.length() < 2 || afterColon.length() > 6 || afterColon.charAt(0) != ':') {
            return false;
        }
        for (int i = 1; i < afterColon.length(); i++) {
            char digit = afterColon.charAt(i);
            if (digit < '0' || digit > '9') {
                return false;
            }
        }
        return true;
    }
}
