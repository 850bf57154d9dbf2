/*
 * Records which paths inside a plugin's per-site folder are personal data and answers whether a
 * given relative path falls under one of them. problemWith is static and checks one declared entry
 * on its own, so callers can vet entries before building the record. declarationCovering matches
 * paths by plain string comparison against the list as given.
 */
package mx.raldaro.runway.plugin;

import java.util.List;

/**
 * A plugin's {@code siteData} declaration: which files under its site folder
 * ({@code sites/<id>/plugins/<plugin-id>/}) hold personal data. A transfer backup
 * leaves those files out.
 *
 * <p>Each {@code personal} entry is a path relative to the plugin's site folder; an
 * entry ending in {@code /} covers the whole folder.
 *
 * @param personal the personal-data files and folders; never null after construction
 */
public record PluginSiteData(List<String> personal) {

    /**
     * Shared empty instance; List.of() is immutable, so one instance can be handed to every
     * caller.
     */
    private static final PluginSiteData NONE = new PluginSiteData(List.of());

    /** Normalises an absent list to empty. */
    public PluginSiteData {
        // Only null is replaced. A supplied list is kept as is, neither copied nor checked with
        // problemWith.
        personal = personal == null ? List.of() : personal;
    }

    /** No declaration: nothing the plugin keeps for a site is personal data. */
    public static PluginSiteData none() {
        return NONE;
    }

    /**
     * Why a declared entry cannot be used, or {@code null} when it is fine. The reason
     * reads after the entry, e.g. {@code "'../x' leaves the plugin folder"}.
     */
    public static String problemWith(String entry) {
        if (entry == null || entry.isBlank()) {
            return "is blank";
        }
        if (entry.startsWith("/")) {
            return "is absolute";
        }
        if (entry.indexOf('\\') >= 0) {
            return "contains a backslash";
        }
        // A trailing slash marks a folder; the segments before it must each be a plain name.
        String body = entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry;
        for (String segment : body.split("/", -1)) {
            if (segment.isEmpty()) {
                return "has an empty path segment";
            }
            if (segment.equals(".") || segment.equals("..")) {
                return "leaves the plugin folder";
            }
            if (segment.chars().anyMatch(Character::isISOControl)) {
                return "contains a control character";
            }
        }
        return null;
    }

    /**
     * The declared entry that covers a file, given relative to the plugin's site folder:
     * an entry equal to the path, or a folder entry ({@code …/}) that contains it.
     *
     * @return the covering entry as declared, or {@code null} when none covers the file
     */
    public String declarationCovering(String relInsidePluginFolder) {
        for (String entry : personal) {
            // A folder entry matches by prefix, so 'cache/' covers 'cache/x.json' but not 'cache'
            // itself; a file entry must equal the path exactly. The first match in list order is
            // returned.
            if (entry.endsWith("/") ? relInsidePluginFolder.startsWith(entry)
                    : relInsidePluginFolder.equals(entry)) {
                return entry;
            }
        }
        return null;
    }
}
