package mx.raldaro.runway.storage;

/**
 * Rules for <em>file names</em> that arrive from uploads: the one place an
 * end-user-chosen name is turned into a storage leaf name.
 */
public final class UploadNames {

    private UploadNames() {
    }

    /**
     * Safe storage leaf name from a client-supplied upload name, or
     * {@link IllegalArgumentException} when nothing usable remains (only dots and
     * underscores, or empty). Any directory part before the last {@code /} or {@code \}
     * is stripped. Characters other than ASCII letters, digits, {@code .}, {@code -} and
     * {@code _} are <em>replaced</em> with {@code _}: a name like
     * {@code 2026 event*.jpg} becomes {@code 2026_event_.jpg} instead of failing.
     */
    public static String safeLeaf(String filename) {
        String leaf = filename == null ? "" : filename.strip();
        // Both separators are handled on every platform. "a\b/c.txt" becomes "c.txt", and a
        // trailing separator leaves an empty leaf, which is refused below.
        int slash = Math.max(leaf.lastIndexOf('/'), leaf.lastIndexOf('\\'));
        if (slash >= 0) leaf = leaf.substring(slash + 1);
        StringBuilder safe = new StringBuilder(leaf.length());
        for (int i = 0; i < leaf.length(); i++) {
            char c = leaf.charAt(i);
            // c < 128 restricts isLetterOrDigit to ASCII. Each other UTF-16 unit becomes one "_",
            // so "é.png" becomes "_.png".
            boolean keep = c < 128 && (Character.isLetterOrDigit(c)
                    || c == '.' || c == '-' || c == '_');
            safe.append(keep ? c : '_');
        }
        String name = safe.toString();
        // An empty name passes allMatch vacuously, so it is refused too. This also refuses "." and
        // "..".
        if (name.chars().allMatch(ch -> ch == '.' || ch == '_')) {
            throw new IllegalArgumentException(
                    "no usable filename after sanitizing: " + filename);
        }
        return name;
    }
}
