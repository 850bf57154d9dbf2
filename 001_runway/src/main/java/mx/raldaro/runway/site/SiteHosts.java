package mx.raldaro.runway.site;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Normalization and cross-site conflict checks for a site's hosts — the single rule both site
 * creation and re-hosting apply, so the two paths can never drift apart.
 * <p>
 * Hosts are stored lowercase and trimmed, matching the normalization {@link SiteResolver} applies
 * to incoming hosts. Every write path must funnel its hosts through {@link #normalize}, which
 * rejects, rather than repairs, a value {@link #isValid} refuses.
 */
public final class SiteHosts {

    private static final Logger LOG = LoggerFactory.getLogger(SiteHosts.class);

    /** A hostname may not exceed 253 characters. */
    private static final int MAX_HOST_LENGTH = 253;

    /** A hostname label: alphanumeric ends, hyphens inside, at most 63 characters. */
    private static final Pattern HOST_LABEL = Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");

    /**
     * The mutex held across every check-and-write that claims hosts, so {@link #requireUnclaimed}
     * plus the save are atomic together: no two claims see each other absent.
     */
    public static final Object CLAIMS = new Object();

    private SiteHosts() {
    }

    /**
     * Lowercases and trims each host, drops blanks and exact duplicates, and rejects anything that
     * is not a bare hostname — no scheme, port, path, or wildcard.
     *
     * @param requested the hosts as given, possibly {@code null}
     * @return the normalized, unique hosts; may be empty
     * @throws IllegalArgumentException for any value that is not a hostname
     */
    public static List<String> normalize(List<String> requested) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (requested != null) {
            for (String raw : requested) {
                if (raw == null) {
                    continue;
                }
                // Locale.ROOT keeps lowercasing independent of the default locale. Lowercasing
                // happens before trimming, and a value that trims to nothing is dropped.
                String host = raw.toLowerCase(Locale.ROOT).trim();
                if (host.isEmpty()) {
                    continue;
                }
                // One invalid host rejects the whole list; nothing is partially returned.
                if (!isValid(host)) {
                    throw new IllegalArgumentException("'" + raw.trim() + "' is not a valid hostname");
                }
                out.add(host);
            }
        }
        // Duplicates collapse after normalization, and the result is immutable. For example,
        // ["A.com", " a.com "] gives ["a.com"].
        return List.copyOf(out);
    }

    /**
     * Collects which of {@code hosts} are already claimed by a <em>different</em> site.
     *
     * @param sites  site store to scan
     * @param siteId the site being created/edited (its own hosts are excluded)
     * @param hosts  the candidate hosts
     * @return the candidates held by another site, in first-seen order
     */
    public static List<String> claimedElsewhere(SiteStore sites, String siteId, List<String> hosts) {
        List<String> taken = new ArrayList<>();
        for (Site other : others(sites, siteId)) {
            for (String existing : other.hosts()) {
                // Both stored and candidate hosts are re-normalized here, so this tolerates
                // un-normalized input. requireUnclaimed compares candidates as given.
                String normalized = existing.toLowerCase(Locale.ROOT).trim();
                for (String host : hosts) {
                    // A host held by several other sites is reported once, in the caller's
                    // spelling.
                    if (host.toLowerCase(Locale.ROOT).trim().equals(normalized) && !taken.contains(host)) {
                        taken.add(host);
                    }
                }
            }
        }
        return taken;
    }

    /** As {@link #claimedElsewhere}, enforcing instead: throws on the first conflict rather than collecting. */
    public static void requireUnclaimed(SiteStore sites, String siteId, List<String> hosts) {
        for (Site other : others(sites, siteId)) {
            for (String existing : other.hosts()) {
                // This uses an exact List.contains, so the candidates must already be normalize
                // output.
                if (hosts.contains(existing.toLowerCase(Locale.ROOT).trim())) {
                    throw new IllegalArgumentException(
                            "host '" + existing + "' already belongs to site '" + other.id() + "'");
                }
            }
        }
    }

    private static List<Site> others(SiteStore sites, String selfId) {
        List<Site> out = new ArrayList<>();
        for (String id : sites.ids()) {
            // Excluding the site's own id lets an edit keep its current hosts without a conflict.
            if (id.equals(selfId)) {
                continue;
            }
            // one corrupt site.yml must not disable the whole conflict check
            try {
                // An id that find returns empty for is skipped without a warning.
                sites.find(id).ifPresent(out::add);
            } catch (RuntimeException unreadable) {
                LOG.warn("site '{}' has an unreadable site.yml; its hosts are not checked for conflicts", id);
            }
        }
        return out;
    }

    static boolean isValid(String host) {
        // Empty labels are caught here: a leading or trailing dot, or "a..b". A port, scheme, path
        // or '*' fails the label pattern below, since ':', '/' and '*' are not allowed.
        if (host.length() > MAX_HOST_LENGTH || host.startsWith(".") || host.endsWith(".") || host.contains("..")) {
            return false;
        }
        for (String label : host.split("\\.", -1)) {
            if (!HOST_LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }
}
