/*
 * Checks ids and relative paths before they become filesystem locations, and builds the keys and
 * paths derived from them. A single segment is checked with isSafeId or requireSafeId and joined
 * with resolveWithin. Multi-segment input goes through resolveConfined, which runs the textual
 * problemWith check, then normalizes, then tests containment. effectiveRealPath adds the view
 * through links that the textual checks leave out. Page paths and confined paths share hasControl,
 * so both refuse the same control characters.
 */
package mx.raldaro.runway.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * The single source of id and path safety for everything that turns request or file
 * data into a location on disk.
 *
 * <ul>
 *   <li><strong>Safe ids</strong> (site, plugin, page slug, user and template ids) match
 *       {@code [A-Za-z0-9][A-Za-z0-9._-]*}: one path segment that can never be {@code .},
 *       {@code ..}, hidden or absolute.</li>
 *   <li><strong>Confined paths</strong> are relative, slash-separated paths whose every
 *       segment is non-empty and neither {@code .} nor {@code ..}, with no backslash and no
 *       control character, so they cannot climb out of their base folder textually.</li>
 *   <li><strong>Page paths</strong> are the public URL paths pages and content are routed
 *       under.</li>
 * </ul>
 */
public final class PathSafety {

    /**
     * Must match the whole id. A letter or digit first rules out ".", "..", hidden names like
     * ".env", a leading dash and the empty string, and the alphabet has no slash, so "a.b-1"
     * passes while "a/b" does not.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    /** Joins the two parts of a {@link #compoundKey}; never part of a safe id. */
    private static final char KEY_SEPARATOR = '|';

    private PathSafety() {}

    /** True when {@code id} is one safe path segment; null is never safe. */
    public static boolean isSafeId(String id) {
        return id != null && SAFE_ID.matcher(id).matches();
    }

    /**
     * Returns {@code id} when it is a safe id.
     *
     * @throws IllegalArgumentException when it is null or unsafe
     */
    public static String requireSafeId(String id) {
        if (!isSafeId(id)) {
            throw new IllegalArgumentException("unsafe identifier: " + id);
        }
        return id;
    }

    /**
     * One key for a pair of ids, for caches, locks and namespaced permission keys. The
     * separator lies outside the safe-id alphabet, so ({@code a}, {@code b|c}) and
     * ({@code a|b}, {@code c}) cannot collide for safe ids, and every key of {@code a}
     * starts with {@code "a|"}.
     */
    public static String compoundKey(String first, String second) {
        // Nothing is validated here, so the no-collision property holds only for parts that are
        // safe ids; for example ("a", "b") gives "a|b".
        return first + KEY_SEPARATOR + second;
    }

    /**
     * True for a page URL path: absolute ({@code /} or {@code /a/b}), with no {@code ..},
     * no empty segment ({@code //}), no {@code |} or backslash and no control character.
     */
    public static boolean isSafePagePath(String path) {
        // The ".." test covers the whole string, so it refuses "/v1..2" as well as a dot segment.
        // "/" and "/a/" pass, since neither holds "//", and an empty string fails the
        // first-character test.
        if (path == null || path.isEmpty() || path.charAt(0) != '/'
                || path.contains("..") || path.contains("//")
                || path.indexOf('|') >= 0 || path.indexOf('\\') >= 0) {
            return false;
        }
        return !hasControl(path);
    }

    /**
     * {@code parent.resolve(leaf)} for a leaf that must be a safe id, so the result is always a
     * direct child of {@code parent}.
     *
     * @throws IllegalArgumentException when {@code leaf} is not a safe id
     */
    public static Path resolveWithin(Path parent, String leaf) {
        return parent.resolve(requireSafeId(leaf));
    }

    /**
     * Resolves a relative, possibly multi-segment path inside {@code base} and normalizes it.
     * The check is textual: see {@link #effectiveRealPath} for links.
     *
     * @throws IllegalArgumentException when {@code relative} is null, empty, absolute, holds a
     *                                  backslash, a control character or an empty, {@code .} or
     *                                  {@code ..} segment, or would still end up outside
     *                                  {@code base}
     */
    public static Path resolveConfined(Path base, String relative) {
        // The text is vetted before any Path is built, so a bad segment is refused with its reason
        // instead of being quietly normalized away.
        String problem = problemWith(relative);
        if (problem != null) {
            throw new IllegalArgumentException("unsafe path '" + relative + "': " + problem);
        }
        // Both sides are normalized so the prefix test compares like with like. A result equal to
        // base is refused too, so only a path strictly below base is returned.
        Path normalizedBase = base.normalize();
        Path resolved = normalizedBase.resolve(relative).normalize();
        // Path.startsWith compares whole name elements, so a sibling "ab" is not inside "a".
        if (resolved.equals(normalizedBase) || !resolved.startsWith(normalizedBase)) {
            throw new IllegalArgumentException("path escapes its folder: " + relative);
        }
        return resolved;
    }

    /**
     * The symlink-resolved form of {@code path}, which need not exist yet: the real path of its
     * deepest existing ancestor, plus the rest of the path as written.
     *
     * @throws IOException when the existing ancestor's real path cannot be read
     */
    public static Path effectiveRealPath(Path path) throws IOException {
        Path normalized = path.toAbsolutePath().normalize();
        Path existing = normalized;
        // Climbs to the deepest ancestor that exists without following links. A link whose target
        // is missing still counts as existing, so toRealPath below then throws.
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.getParent();
        }
        // Reached only when not even the root exists; the absolute, normalized path is then
        // returned with no links resolved.
        if (existing == null) {
            return normalized;
        }
        // For example, with /srv/data a link to /mnt/d and /srv/data/new/f.txt not yet created,
        // existing is /srv/data, the remainder is new/f.txt and the result is /mnt/d/new/f.txt.
        Path remainder = existing.relativize(normalized);
        Path real = existing.toRealPath();
        // An empty remainder means the whole path exists.
        return remainder.toString().isEmpty() ? real : real.resolve(remainder);
    }

    /**
     * Reports the first problem found, in this order, as text for the exception message, or null
     * when the path is acceptable.
     */
    private static String problemWith(String relative) {
        if (relative == null) return "null";
        if (relative.isEmpty()) return "empty";
        if (relative.startsWith("/")) return "absolute";
        if (relative.indexOf('\\') >= 0) return "contains a backslash";
        if (hasControl(relative)) return "contains a control character";
        // The -1 limit keeps trailing empty strings, so "a/" and "a//b" are refused too.
        for (String segment : relative.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return "has an empty, '.' or '..' segment";
            }
        }
        return null;
    }

    /** C0 controls and DEL. */
    private static boolean hasControl(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Below 0x20 covers tab, CR and LF, and 0x7f is DEL; characters above ASCII are
            // allowed.
            if (c < 0x20 || c == 0x7f) {
                return true;
            }
        }
        return false;
    }
}
