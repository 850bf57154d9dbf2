/*
 * Produces two views of the request path, raw and normalized, and runs a predicate against both.
 * The normalized form is built in three steps that each take the previous output: strip path
 * parameters, percent-decode, then collapse dot segments. eitherMatches tries raw first and builds
 * the normalized form only when raw does not match.
 */
package mx.raldaro.runway.web;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

/**
 * The request path in the forms path checks need. The container hands out the raw, still
 * percent-encoded URI; a check made only on that can be dodged with an encoded spelling
 * ({@code /%5F%5Fapp}) or a dot segment ({@code /x/../__app}), and a check made only on a decoded
 * form misses what the raw form says. {@link #eitherMatches} applies a check to both.
 */
public final class RequestPaths {

    private RequestPaths() {}

    /** The undecoded request URI below the context path, as the client sent it. */
    public static String raw(HttpServletRequest request) {
        String uri = request.getRequestURI();
        if (uri == null) {
            return null;
        }
        String context = request.getContextPath();
        // With context "/app" and URI "/app/x" this returns "/x"; with no context path the URI
        // comes back whole.
        return context != null && !context.isEmpty() && uri.startsWith(context)
                ? uri.substring(context.length())
                : uri;
    }

    /**
     * The request path within the application: percent-decoded (UTF-8), {@code ;} path
     * parameters dropped and dot segments collapsed. Null when the request has no URI, or when
     * its dot segments climb above the root.
     */
    public static String normalized(HttpServletRequest request) {
        String raw = raw(request);
        if (raw == null) {
            return null;
        }
        // Parameters are stripped before decoding, so only a literal ';' starts one and an encoded
        // %3B stays in its segment. Decoding runs before collapse, so "/x/%2e%2e/__app" becomes
        // "/x/../__app" and then "/__app".
        return collapse(decode(stripPathParameters(raw)));
    }

    /**
     * True when {@code test} holds for the raw path or for the normalized one. Null forms are
     * skipped, so the predicate never sees null.
     */
    public static boolean eitherMatches(HttpServletRequest request, Predicate<String> test) {
        String raw = raw(request);
        if (raw != null && test.test(raw)) {
            return true;
        }
        String normalized = normalized(request);
        return normalized != null && test.test(normalized);
    }

    /**
     * Percent-decodes {@code text} as UTF-8. Never throws: a {@code %} not followed by two hex
     * digits is kept as it is, and bytes that are no valid UTF-8 become U+FFFD. {@code +} is kept,
     * as it means no space in a path. Null gives {@code ""}.
     */
    public static String decode(String text) {
        if (text == null) {
            return "";
        }
        if (text.indexOf('%') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // The i + 2 bound makes sure two characters follow, so a trailing "%" or "%4" is
            // copied as text; hex digits may be either case.
            if (c == '%' && i + 2 < text.length() && hex(text.charAt(i + 1)) >= 0 && hex(text.charAt(i + 2)) >= 0) {
                // A run of escapes is gathered first, so multi-byte characters decode whole.
                bytes.write(hex(text.charAt(i + 1)) << 4 | hex(text.charAt(i + 2)));
                i += 3;
                continue;
            }
            // A non-escape character ends the run and the gathered bytes decode together, so
            // "%C3%A9" yields one é rather than two replacement characters.
            if (bytes.size() > 0) {
                out.append(bytes.toString(StandardCharsets.UTF_8));
                bytes.reset();
            }
            out.append(c);
            i++;
        }
        // Flushes a run of escapes that reaches the end of the text.
        if (bytes.size() > 0) {
            out.append(bytes.toString(StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    /** Drops the {@code ;params} of every segment: {@code /a;x=1/b} becomes {@code /a/b}. */
    private static String stripPathParameters(String path) {
        if (path.indexOf(';') < 0) {
            return path;
        }
        StringBuilder out = new StringBuilder(path.length());
        boolean skipping = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // Each slash ends a skip, so "/a;x=1/b;y" becomes "/a/b". A ';' right after a slash
            // drops that segment's text but keeps the slash.
            if (c == '/') {
                skipping = false;
            } else if (c == ';') {
                skipping = true;
            }
            if (!skipping) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Collapses {@code .} and {@code ..} segments and repeated slashes, keeping a trailing slash.
     * Null when {@code ..} climbs above the root or the path is not absolute.
     */
    private static String collapse(String path) {
        if (path.isEmpty() || path.charAt(0) != '/') {
            return path.isEmpty() ? "/" : null;
        }
        Deque<String> segments = new ArrayDeque<>();
        // The -1 limit keeps trailing empty parts, and index 0 is the empty text before the
        // leading slash.
        String[] parts = path.split("/", -1);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            // Empty parts come from repeated slashes, so "/a//b" collapses to "/a/b".
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (segments.isEmpty()) {
                    // Climbing above the root, as in "/.." or "/a/../..", makes the whole result
                    // null instead of clamping it to "/".
                    return null;
                }
                segments.removeLast();
                continue;
            }
            segments.addLast(part);
        }
        StringBuilder out = new StringBuilder(path.length());
        for (String segment : segments) {
            out.append('/').append(segment);
        }
        // "/a/" and "/a/." keep the trailing slash that says "folder".
        String last = parts[parts.length - 1];
        boolean trailing = parts.length > 1 && (last.isEmpty() || last.equals(".") || last.equals(".."));
        // An empty result is the root. "/a/./b/../c/" keeps segments a and c and ends in a slash,
        // giving "/a/c/", while "/a/.." gives "/" with only one slash.
        if (out.isEmpty() || trailing) {
            out.append('/');
        }
        return out.toString();
    }
}
