/*
 * Adds a CSP nonce to the script tags in a page's HTML and provides the tag walk that finds them.
 * stamp runs walk with a visitor that records an insertion in an Edits list for each script start
 * tag the allowlist permits. The edits are applied together only when the walk reaches the end of
 * the markup; otherwise the page comes back untouched. walk scans for start tags and skips
 * comments, declarations, end tags and the text of raw-text elements. It parses attributes with
 * parseTag and tracks the base URL set by the first base tag, and any markup it can't read in just
 * one way ends it with false.
 */
package mx.raldaro.runway.head;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mx.raldaro.runway.web.CspScriptAllowlist;

import org.jsoup.parser.Parser;

/**
 * Stamps a page's {@code <script>} elements with the public-page CSP nonce, and supplies the
 * tolerant tag walk {@link ScriptPreloadStripper} shares.
 *
 * <p>A script is stamped only when the page's host-allowlist policy would run it anyway: an
 * external script whose {@code src} the {@link CspScriptAllowlist} allows, or an inline one when
 * the allowlist allows inline scripts. The nonce therefore never lets a foreign script run; it
 * keeps allowed ones running under {@code 'strict-dynamic'}, where host lists no longer count.
 *
 * <p>The walk is not a full HTML parser. It finds every start tag the way a browser tokenizer
 * does (comments, raw-text elements such as {@code <script>} and {@code <textarea>}, quoted
 * attribute values), and reports failure instead of guessing whenever the markup could be read
 * more than one way or ends inside a construct.
 */
final class ScriptNonceStamper {

    /** Elements whose content is text up to their own end tag. */
    private static final Set<String> RAW_TEXT = Set.of(
            "script", "style", "textarea", "title", "xmp", "iframe", "noembed", "noframes", "noscript");

    private ScriptNonceStamper() {
    }

    /** Called for each start tag the walk finds, in document order. */
    @FunctionalInterface
    interface Visitor {
        /**
         * @param name       the tag name, ASCII lower-case
         * @param start      index of the tag's {@code <}
         * @param nameEnd    index just after the tag name
         * @param tag        the tag's attributes and end
         * @param contentEnd for a raw-text element the index of its end tag, otherwise {@code tag.end()}
         * @param base       the base URL in effect at this tag
         * @param depth      the depth the walk was started at
         */
        void visit(String name, int start, int nameEnd, Tag tag, int contentEnd, URI base, int depth);
    }

    /**
     * One start tag.
     *
     * @param attributes names ASCII lower-cased, values raw (not entity-decoded); the first of a
     *                   repeated name wins, as in a browser; a name without value maps to {@code ""}
     * @param end        index just after the closing {@code >}
     */
    record Tag(Map<String, String> attributes, int end) {
    }

    /** Edits recorded against an original text and applied together. */
    static final class Edits {

        /**
         * A removal is an Op with empty text; an insertion is an Op whose start equals its end.
         */
        private record Op(int start, int end, String text) {
        }

        private final String html;
        private final List<Op> ops = new ArrayList<>();

        Edits(final String html) {
            this.html = html;
        }

        /** Removes {@code [start, end)}. */
        void removeTag(final int start, final int end) {
            ops.add(new Op(start, end, ""));
        }

        /** Inserts {@code text} at {@code at}. */
        void insert(final int at, final String text) {
            ops.add(new Op(at, at, text));
        }

        /** The original text with every edit applied; an edit overlapping an earlier removal is skipped. */
        String result() {
            if (ops.isEmpty()) {
                return html;
            }
            // Sorted by start with List.sort, which is stable, so two insertions at the same index
            // keep the order they were recorded in.
            final List<Op> sorted = new ArrayList<>(ops);
            sorted.sort(Comparator.comparingInt(Op::start));
            // The 64 extra characters are only initial room for inserted text; the builder grows
            // if it needs more.
            final StringBuilder out = new StringBuilder(html.length() + 64);
            int cursor = 0;
            for (final Op op : sorted) {
                // Example: remove(3, 8) and insert(5, "x") sort with the removal first, which
                // moves the cursor to 8, so the insertion at 5 is dropped; an insertion at exactly
                // 8 would still be applied.
                if (op.start() < cursor) {
                    continue;
                }
                out.append(html, cursor, op.start()).append(op.text());
                cursor = op.end();
            }
            return out.append(html, cursor, html.length()).toString();
        }
    }

    /** True when the page already holds {@code nonce} anywhere, for instance in copied markup. */
    static boolean carriesNonce(final String html, final String nonce) {
        // A plain substring search over the whole page, markup and text alike; a null or empty
        // nonce gives false.
        return html != null && nonce != null && !nonce.isEmpty() && html.contains(nonce);
    }

    /**
     * Adds {@code nonce="…"} to every top-level {@code <script>} the allowlist permits. The page is
     * returned unchanged when it can't be walked reliably.
     *
     * @param document the page's URL, which relative sources resolve against; may be null, in
     *                 which case no external script is stamped
     */
    static String stamp(final String html, final String nonce, final CspScriptAllowlist allowlist,
                        final URI document) {
        // Without an allowlist no script can be judged, so nothing is stamped.
        if (html == null || html.isEmpty() || nonce == null || nonce.isEmpty() || allowlist == null) {
            return html;
        }
        final Edits edits = new Edits(html);
        // The leading space separates the attribute from the tag name it follows.
        final String attribute = " nonce=\"" + nonce + "\"";
        // The document URL also serves as the starting base, and followBase lets a same-origin
        // base tag change how later script sources resolve.
        final boolean followed = walk(html, document, document, 0, true,
                (name, start, nameEnd, tag, contentEnd, base, depth) -> {
                    // Inserted right after the name, so it comes before any nonce already there;
                    // the first of two same-named attributes is the one a browser keeps.
                    if ("script".equals(name) && permitted(tag, allowlist, base, document)) {
                        edits.insert(nameEnd, attribute);
                    }
                });
        // All or nothing: when the walk stops early, the insertions already recorded for earlier
        // scripts are dropped too.
        return followed ? edits.result() : html;
    }

    private static boolean permitted(final Tag script, final CspScriptAllowlist allowlist, final URI base,
                                     final URI document) {
        final String src = script.attributes().get("src");
        // Only a missing src counts as inline; src="" is present, so it is judged as an external
        // URL.
        if (src == null) {
            return allowlist.allowsInline();
        }
        // Character references are decoded first, so src="a.js?x=1&amp;y=2" is judged as
        // "a.js?x=1&y=2".
        return allowlist.allowsUrl(decodeAttribute(src), base, document);
    }

    /**
     * Walks the start tags of {@code markup}.
     *
     * @param document   the top-level document URL
     * @param base       the base URL in effect where the markup starts
     * @param depth      passed through to the visitor ({@code srcdoc} nesting level)
     * @param followBase whether the first {@code <base href>} changes the base for the tags after
     *                   it; a base that is not same-origin with the current one can't be judged, and
     *                   ends the walk as unreliable
     * @return false when the markup could not be walked to its end reliably
     */
    static boolean walk(final String markup, final URI document, final URI base, final int depth,
                        final boolean followBase, final Visitor visitor) {
        final int n = markup.length();
        URI effective = base;
        boolean baseSeen = false;
        int i = 0;
        while (true) {
            // Every branch below moves i past the current "<", so the loop always makes progress
            // and ends.
            final int lt = markup.indexOf('<', i);
            // A lone "<" at the very end is text.
            if (lt < 0 || lt + 1 >= n) {
                return true;
            }
            final char c = markup.charAt(lt + 1);
            if (c == '!') {
                // Covers comments, doctypes and CDATA; one that never closes makes the rest of the
                // markup unreadable.
                final int next = skipDeclaration(markup, lt);
                if (next < 0) {
                    return false;
                }
                i = next;
            } else if (c == '?') {
                // A processing instruction is a bogus comment up to the first ">".
                final int gt = markup.indexOf('>', lt + 2);
                if (gt < 0) {
                    return false;
                }
                i = gt + 1;
            } else if (c == '/') {
                // "</" as the last two characters is text, and nothing follows it.
                if (lt + 2 >= n) {
                    return true;
                }
                final char after = markup.charAt(lt + 2);
                if (isAsciiLetter(after)) {
                    // End tags are tokenized like start tags; their attributes are dropped.
                    final Tag end = parseTag(markup, nameEnd(markup, lt + 2));
                    if (end == null) {
                        return false;
                    }
                    i = end.end();
                } else if (after == '>') {
                    // "</>" is dropped entirely, as a browser does.
                    i = lt + 3;
                } else {
                    // Anything else after "</", such as "</3", is a bogus comment that runs to the
                    // next ">".
                    final int gt = markup.indexOf('>', lt + 2);
                    if (gt < 0) {
                        return false;
                    }
                    i = gt + 1;
                }
            } else if (isAsciiLetter(c)) {
                final int nameEnd = nameEnd(markup, lt + 1);
                // The name runs to whitespace, "/" or ">", and is lowered, so "<DIV>" gives "div".
                final String name = asciiLower(markup.substring(lt + 1, nameEnd));
                final Tag tag = parseTag(markup, nameEnd);
                if (tag == null) {
                    return false;
                }
                int contentEnd = tag.end();
                // Everything after a plaintext start tag is text, so a contentEnd at the end of
                // the markup makes the walk return true after this visit.
                if ("plaintext".equals(name)) {
                    contentEnd = n;
                } else if (RAW_TEXT.contains(name)) {
                    // "<script/>" closes itself in SVG but opens a script in HTML.
                    if ("script".equals(name) && markup.charAt(tag.end() - 2) == '/') {
                        return false;
                    }
                    // contentEnd is the index of the closing "</script", so the next pass reads
                    // that end tag and moves past it.
                    contentEnd = endTag(markup, name, tag.end());
                    if (contentEnd < 0) {
                        return false;
                    }
                    // A comment-like "<!--" with a "<script" inside script text switches the
                    // browser into the double-escaped state, which this walk does not follow.
                    if ("script".equals(name) && escapesScript(markup, tag.end(), contentEnd)) {
                        return false;
                    }
                }
                // The visitor gets the base in effect before this tag, so a base tag's own href
                // doesn't apply to the tag itself.
                visitor.visit(name, lt, nameEnd, tag, contentEnd, effective, depth);
                // Only the first base tag that has an href is considered, and a base tag without
                // href doesn't count as that first one.
                if (followBase && !baseSeen && "base".equals(name) && tag.attributes().containsKey("href")) {
                    // Only the first <base href> counts.
                    baseSeen = true;
                    // The href is decoded and then resolved against the current base; a null
                    // result ends the walk as unreliable.
                    final URI resolved = CspScriptAllowlist.sameOriginBase(
                            decodeAttribute(tag.attributes().get("href")), effective);
                    if (resolved == null) {
                        return false;
                    }
                    effective = resolved;
                }
                if (contentEnd >= n) {
                    return true;
                }
                // Resumes after the tag, or for raw text at its end tag, so the text inside a
                // raw-text element is never scanned for tags.
                i = contentEnd;
            } else {
                // "<" before anything else ("< 3", "<1") is text.
                i = lt + 1;
            }
        }
    }

    /** Skips a comment, doctype or CDATA section at {@code lt}; -1 when it does not end. */
    private static int skipDeclaration(final String markup, final int lt) {
        // A comment ends at whichever of "-->" and "--!>" comes first: "<!-- a --!> b -->" ends
        // just after "--!>".
        if (markup.startsWith("<!--", lt)) {
            // "<!-->" and "<!--->" are complete (empty) comments.
            if (markup.startsWith("<!-->", lt)) {
                return lt + 5;
            }
            if (markup.startsWith("<!--->", lt)) {
                return lt + 6;
            }
            // The search starts after "<!--", so the opener's own dashes can't close it; the two
            // short forms above overlap the opener and are handled first.
            final int close = markup.indexOf("-->", lt + 4);
            final int bang = markup.indexOf("--!>", lt + 4);
            if (close < 0 && bang < 0) {
                return -1;
            }
            return bang >= 0 && (close < 0 || bang < close) ? bang + 4 : close + 3;
        }
        // A doctype or any other "<!" form runs to the first ">".
        final int gt = markup.indexOf('>', lt + 2);
        if (gt < 0) {
            return -1;
        }
        if (markup.startsWith("<![CDATA[", lt)) {
            // In HTML content this ends at the first ">", in SVG or MathML at "]]>": only
            // when both agree is the reading certain.
            final int cdataEnd = markup.indexOf("]]>", lt + 9);
            // Both readings must end at the same ">": "<![CDATA[x]]>" passes, while
            // "<![CDATA[a>b]]>" has an earlier ">" and returns -1.
            return cdataEnd >= 0 && cdataEnd + 2 == gt ? gt + 1 : -1;
        }
        return gt + 1;
    }

    /** Index after a tag name starting at {@code from}. */
    private static int nameEnd(final String markup, final int from) {
        // The scan can stop at the end of the markup, and parseTag then returns null.
        int p = from;
        while (p < markup.length()) {
            final char ch = markup.charAt(p);
            if (isSpace(ch) || ch == '/' || ch == '>') {
                break;
            }
            p++;
        }
        return p;
    }

    /** Parses attributes from {@code p} to the closing {@code >}; null when the markup ends first. */
    private static Tag parseTag(final String markup, final int from) {
        final int n = markup.length();
        final Map<String, String> attributes = new LinkedHashMap<>();
        int p = from;
        while (true) {
            // A "/" between attributes is skipped like whitespace, so "<a/href=x>" still reads
            // href.
            while (p < n && (isSpace(markup.charAt(p)) || markup.charAt(p) == '/')) {
                p++;
            }
            if (p >= n) {
                return null;
            }
            if (markup.charAt(p) == '>') {
                return new Tag(Collections.unmodifiableMap(attributes), p + 1);
            }
            final int nameStart = p;
            // A leading "=" belongs to the name.
            if (markup.charAt(p) == '=') {
                p++;
            }
            while (p < n) {
                final char ch = markup.charAt(p);
                if (isSpace(ch) || ch == '/' || ch == '>' || ch == '=') {
                    break;
                }
                p++;
            }
            final String name = asciiLower(markup.substring(nameStart, p));
            while (p < n && isSpace(markup.charAt(p))) {
                p++;
            }
            // Markup that ends inside a tag gives null, and the walk then reports failure.
            if (p >= n) {
                return null;
            }
            String value = "";
            if (markup.charAt(p) == '=') {
                p++;
                while (p < n && isSpace(markup.charAt(p))) {
                    p++;
                }
                if (p >= n) {
                    return null;
                }
                final char quote = markup.charAt(p);
                // A quoted value runs to the matching quote and may hold ">": title="a>b" stays
                // one value.
                if (quote == '"' || quote == '\'') {
                    final int close = markup.indexOf(quote, p + 1);
                    if (close < 0) {
                        return null;
                    }
                    value = markup.substring(p + 1, close);
                    p = close + 1;
                } else if (quote != '>') {
                    final int valueStart = p;
                    // An unquoted value stops only at whitespace or ">", so a "/" inside it stays
                    // part of the value.
                    while (p < n && !isSpace(markup.charAt(p)) && markup.charAt(p) != '>') {
                        p++;
                    }
                    value = markup.substring(valueStart, p);
                }
            }
            attributes.putIfAbsent(name, value);
        }
    }

    /** Index of the end tag of raw-text element {@code name} at or after {@code from}; -1 when none. */
    private static int endTag(final String markup, final String name, final int from) {
        int p = from;
        while (true) {
            final int at = markup.indexOf("</", p);
            if (at < 0) {
                return -1;
            }
            final int after = at + 2 + name.length();
            // The name is matched without regard to case and must be followed by whitespace, "/"
            // or ">". "</SCRIPT >" ends a script, but "</scripts>" does not, and neither does
            // "</script" at the very end of the markup.
            if (markup.regionMatches(true, at + 2, name, 0, name.length()) && after < markup.length()) {
                final char ch = markup.charAt(after);
                if (isSpace(ch) || ch == '/' || ch == '>') {
                    return at;
                }
            }
            // Continues past this "</" to look for the next candidate.
            p = at + 2;
        }
    }

    /**
     * Lowers the text first, so "<SCRIPT" after "<!--" counts too; a "<script" that comes before
     * the comment opener does not.
     */
    private static boolean escapesScript(final String markup, final int from, final int to) {
        final String text = asciiLower(markup.substring(from, to));
        final int comment = text.indexOf("<!--");
        return comment >= 0 && text.indexOf("<script", comment) >= 0;
    }

    /** Decodes HTML character references in an attribute value. */
    static String decodeAttribute(final String value) {
        // Decoded with jsoup's rules for attribute values rather than its rules for text.
        return value == null ? null : Parser.unescapeEntities(value, true);
    }

    /** Lower-cases ASCII letters only, as HTML does for names. */
    static String asciiLower(final String value) {
        // A copy is made only at the first upper-case letter, so a name that is already lower case
        // comes back as the same object; other characters, even non-ASCII letters, are left alone.
        StringBuilder out = null;
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            if (ch >= 'A' && ch <= 'Z') {
                if (out == null) {
                    out = new StringBuilder(value);
                }
                out.setCharAt(i, (char) (ch + ('a' - 'A')));
            }
        }
        return out == null ? value : out.toString();
    }

    /** HTML's ASCII whitespace: space, tab, line feed, form feed, carriage return. */
    static boolean isSpace(final char ch) {
        // Unlike Character.isWhitespace, this leaves out the vertical tab and all other Unicode
        // spaces.
        return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\f' || ch == '\r';
    }

    private static boolean isAsciiLetter(final char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }
}
