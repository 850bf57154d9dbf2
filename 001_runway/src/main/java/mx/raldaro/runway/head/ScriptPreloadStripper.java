package mx.raldaro.runway.head;

import java.net.URI;
import java.util.Set;

import mx.raldaro.runway.web.CspScriptAllowlist;

/**
 * Removes every {@code <link>} that preloads or prefetches a script-class resource whose {@code href} the
 * page's {@link CspScriptAllowlist} does not allow.
 *
 * <p>Only links in the top-level document are removed. A foreign script preload found inside an
 * {@code <iframe srcdoc>} fragment (recursively, up to {@link #MAX_DEPTH}) cannot be edited in place, so it
 * is reported as hidden and the page is returned untouched. A walk that did not complete is reported the
 * same way.
 */
public final class ScriptPreloadStripper {

    /**
     * {@code as} values under which a {@code rel=preload} link fetches a script-class resource.
     */
    private static final Set<String> SCRIPT_LIKE_AS = Set.of(
            "script", "worker", "sharedworker", "serviceworker", "audioworklet", "paintworklet", "xslt");

    /**
     * Recursion limit for the {@code srcdoc} walk; a deeper nest is reported as hidden.
     */
    static final int MAX_DEPTH = 16;

    private ScriptPreloadStripper() {
    }

    /**
     * Outcome of one strip pass. {@code hidden} means a foreign script preload sits inside an
     * {@code <iframe srcdoc>} fragment, or the walk did not complete; {@code html} is then returned
     * UNTOUCHED.
     */
    public record Result(String html, boolean hidden) {
    }

    /**
     * Strips foreign script preloads from the document, or reports them when they hide inside an
     * {@code <iframe srcdoc>} fragment. A {@code null} or empty page, or a missing allowlist or document URI,
     * is returned unchanged and not hidden.
     */
    public static Result strip(final String html, final CspScriptAllowlist allowlist, final URI document) {
        if (html == null || html.isEmpty() || allowlist == null || document == null) {
            return new Result(html, false);
        }
        // Removals are recorded against the original text and applied only if nothing is reported
        // at the end.
        final ScriptNonceStamper.Edits edits = new ScriptNonceStamper.Edits(html);
        // Array holders let the callback lambda set the flag.
        final boolean[] hidden = {false};
        // Returns false when the walk did not complete. The top-level walk starts at depth 0, with
        // the document URI as the base.
        final boolean followed = ScriptNonceStamper.walk(html, document, document, 0, true, (name, start, nameEnd,
                tag, contentEnd, base, depth) -> {
            // Once hidden, the page is returned unchanged, so further matches and srcdoc walks
            // would be wasted.
            if (hidden[0]) {
                return;
            }
            if ("link".equals(name) && foreignScriptPreload(tag, allowlist, base, document)) {
                // Only depth 0, the top-level document, can be edited in place. A match at any
                // other depth reports the page instead.
                if (depth == 0) {
                    edits.removeTag(start, tag.end());
                } else {
                    hidden[0] = true;
                }
            }
            // Passing depth + 1 makes each nested fragment count toward MAX_DEPTH. A srcdoc on a
            // top-level iframe is walked at depth 1.
            if (!hidden[0] && srcdocHides(tag, base, allowlist, document, depth + 1)) {
                hidden[0] = true;
            }
        });
        // An incomplete walk cannot prove every link was seen, so it is reported like a hidden
        // preload.
        final boolean report = hidden[0] || !followed;
        return new Result(report ? html : edits.result(), report);
    }

    /**
     * Decodes the tag's {@code srcdoc} fragment, if any, and reports whether any link anywhere under it -
     * directly or inside a nested fragment - is a foreign script preload, the walk did not complete, or the
     * depth cap is exceeded. Nothing here edits the markup.
     */
    private static boolean srcdocHides(final ScriptNonceStamper.Tag tag, final URI base,
                                       final CspScriptAllowlist allowlist, final URI document, final int depth) {
        final String srcdoc = tag.attributes().get("srcdoc");
        return srcdoc != null && hides(ScriptNonceStamper.decodeAttribute(srcdoc), base, allowlist, document, depth);
    }

    private static boolean hides(final String markup, final URI base, final CspScriptAllowlist allowlist,
                                 final URI document, final int depth) {
        // An empty fragment holds no links.
        if (markup.isEmpty()) {
            return false;
        }
        // Too deep counts as hidden: with MAX_DEPTH 16, a fragment at depth 17 is reported without
        // being parsed.
        if (depth > MAX_DEPTH) {
            return true;
        }
        final boolean[] found = {false};
        // Relative hrefs in the fragment resolve against the enclosing base, while the allowlist
        // still judges against the top-level document.
        final boolean followed = ScriptNonceStamper.walk(markup, document, base, depth, true,
                (name, start, nameEnd, tag, contentEnd, innerBase, tagDepth) -> {
            // After the first hit, found short-circuits, so no further srcdoc fragments are
            // decoded or walked.
            if (!found[0] && ("link".equals(name) && foreignScriptPreload(tag, allowlist, innerBase, document)
                    || srcdocHides(tag, innerBase, allowlist, document, tagDepth + 1))) {
                found[0] = true;
            }
        });
        return found[0] || !followed;
    }

    /**
     * True when the link is a script-class preload ({@code rel=modulepreload}, {@code rel=prefetch}, or
     * {@code rel=preload} with a script-like {@code as}) whose {@code href} the allowlist does not allow.
     * Relative hrefs resolve against {@code base}.
     */
    static boolean foreignScriptPreload(final ScriptNonceStamper.Tag link, final CspScriptAllowlist allowlist,
                                        final URI base, final URI document) {
        final String href = link.attributes().get("href");
        // A link without href fetches nothing, so it is never stripped.
        if (href == null || !scriptClassPreload(link)) {
            return false;
        }
        // The href is entity-decoded before the allowlist check.
        return !allowlist.allowsUrl(ScriptNonceStamper.decodeAttribute(href), base, document);
    }

    private static boolean scriptClassPreload(final ScriptNonceStamper.Tag link) {
        final String rel = link.attributes().get("rel");
        if (rel == null) {
            return false;
        }
        // Collected across all tokens because modulepreload or prefetch anywhere wins. For
        // example, "preload modulepreload" is script-class with no as at all.
        boolean preload = false;
        for (final String token : tokens(ScriptNonceStamper.decodeAttribute(rel))) {
            if ("modulepreload".equals(token) || "prefetch".equals(token)) {
                return true;  // script-class regardless of as
            }
            preload |= "preload".equals(token);
        }
        if (!preload) {
            return false;
        }
        final String as = link.attributes().get("as");
        // A plain preload without as is not treated as script-class.
        if (as == null) {
            return false;
        }
        // as is trimmed and ASCII-lowercased first, so " Script " matches "script".
        return SCRIPT_LIKE_AS.contains(ScriptNonceStamper.asciiLower(
                trimAsciiWhitespace(ScriptNonceStamper.decodeAttribute(as))));
    }

    /** rel is an ASCII-case-insensitive token set; tokens split on ASCII whitespace. */
    private static String[] tokens(final String value) {
        // Trimming first keeps the split from yielding an empty leading token. "  Preload
        // Prefetch " gives ["preload", "prefetch"]; an all-space value gives [""], which matches
        // nothing.
        return ScriptNonceStamper.asciiLower(trimAsciiWhitespace(value)).split("[ \t\n\f\r]+");
    }

    /**
     * Strips only characters isSpace accepts from both ends; an all-space value becomes empty.
     */
    private static String trimAsciiWhitespace(final String value) {
        int from = 0;
        int to = value.length();
        while (from < to && ScriptNonceStamper.isSpace(value.charAt(from))) {
            from++;
        }
        while (to > from && ScriptNonceStamper.isSpace(value.charAt(to - 1))) {
            to--;
        }
        return value.substring(from, to);
    }
}
