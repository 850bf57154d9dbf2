/*
 * Keeps the platform's list of approved embed hosts in PlatformSettingsStore. save runs validate
 * to canonicalize and check the input, then merged folds the result into the stored list inside
 * platform.update. remove filters the stored list by id through the same update call. Both writers
 * are synchronized on this instance, and each rejection is an Invalid whose code tells callers
 * which check failed.
 */
package mx.raldaro.runway.platform;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Platform-governed embed allow-list: approved content hosts, each with the
 * CSP directives it may join, stored in the platform settings.
 */
@Service
public class EmbedHostService {

    /** The CSP directive families a host may join. */
    public static final List<String> DIRECTIVES =
            List.of("frame-src", "img-src", "media-src", "connect-src", "style-src", "font-src");

    /**
     * One DNS-style label: 1 to 63 lowercase letters, digits or dashes, not starting or ending
     * with a dash.
     */
    private static final String LABEL = "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?";
    private static final Pattern SOURCE = Pattern
            .compile("https://(\\*\\.)?" + LABEL + "(?:\\." + LABEL + ")+(:[0-9]{1,5})?");
    /**
     * An id is 1 to 40 characters from the same alphabet, with no leading or trailing dash.
     */
    private static final Pattern ID = Pattern
            .compile("[a-z0-9](?:[a-z0-9-]{0,38}[a-z0-9])?");

    private static final int MAX_LABEL = 80;
    /**
     * Checked only when a new id is added, so edits to existing hosts still go through at the cap.
     */
    private static final int MAX_HOSTS = 100;

    private final PlatformSettingsStore platform;

    public EmbedHostService(PlatformSettingsStore platform) {
        this.platform = platform;
    }

    /** Rejection carrying a machine-readable {@link #code()}. */
    public static final class Invalid extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        private final String code;

        public Invalid(String code, String message) {
            super(message);
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    public List<PlatformSettings.EmbedHost> list() {
        return platform.get().embedHosts();
    }

    /**
     * Approve a host, or re-approve one under the same id (edit: directives or
     * source change). A different id may not reuse an already-approved source.
     */
    public synchronized PlatformSettings.EmbedHost save(String id, String label, String source,
                                                        List<String> directives) {
        PlatformSettings.EmbedHost host = validate(id, label, source, directives);
        platform.update(current -> current.withEmbedHosts(merged(current.embedHosts(), host)));
        return host;
    }

    private static List<PlatformSettings.EmbedHost> merged(List<PlatformSettings.EmbedHost> approved,
                                                           PlatformSettings.EmbedHost host) {
        List<PlatformSettings.EmbedHost> next = new ArrayList<>();
        boolean replaced = false;
        for (PlatformSettings.EmbedHost existing : approved) {
            // A matching id is replaced in place, so the host keeps its position in the list.
            if (existing.id().equals(host.id())) {
                next.add(host);
                replaced = true;
                continue;
            }
            if (existing.source().equals(host.source())) {
                throw new Invalid("duplicate",
                        "that source is already approved as '" + existing.id() + "'");
            }
            next.add(existing);
        }
        if (!replaced) {
            // For example, with 100 hosts stored, re-saving an existing id succeeds, but a new id
            // throws tooMany.
            if (next.size() >= MAX_HOSTS) {
                throw new Invalid("tooMany", "at most " + MAX_HOSTS + " hosts can be approved");
            }
            next.add(host);
        }
        return next;
    }

    /** Removes an approval; returns whether one existed. */
    public synchronized boolean remove(String id) {
        // The lambda cannot assign a local variable, so this holder carries the result out of the
        // update.
        AtomicBoolean removed = new AtomicBoolean();
        platform.update(current -> {
            List<PlatformSettings.EmbedHost> next = new ArrayList<>(current.embedHosts());
            // When no host matches, the current settings are returned unchanged instead of as a
            // copy.
            if (!next.removeIf(host -> host.id().equals(id))) return current;
            removed.set(true);
            return current.withEmbedHosts(next);
        });
        return removed.get();
    }

    static PlatformSettings.EmbedHost validate(String id, String label, String source,
                                               List<String> directives) {
        String cleanId = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        if (!ID.matcher(cleanId).matches()) {
            throw new Invalid("badId", "the id uses lowercase letters, digits and dashes, such as youtube");
        }
        String cleanLabel = label == null ? "" : label.strip();
        if (cleanLabel.isEmpty() || cleanLabel.length() > MAX_LABEL) {
            throw new Invalid("badLabel", "give it a name of up to " + MAX_LABEL + " characters");
        }
        String cleanSource = source == null ? "" : source.strip().toLowerCase(Locale.ROOT);
        while (cleanSource.endsWith("/")) {
            cleanSource = cleanSource.substring(0, cleanSource.length() - 1);
        }
        if (!SOURCE.matcher(cleanSource).matches()) {
            throw new Invalid("badSource",
                    "the source must be https:// and a host, such as https://www.youtube-nocookie.com");
        }
        Set<String> chosen = new LinkedHashSet<>();
        // A null list is treated as empty and ends in noDirective. Repeated directives collapse in
        // the set.
        for (String directive : directives == null ? List.<String>of() : directives) {
            String d = directive == null ? "" : directive.strip().toLowerCase(Locale.ROOT);
            if (!DIRECTIVES.contains(d)) {
                throw new Invalid("badDirective", "not a directive a host can join: " + directive);
            }
            chosen.add(d);
        }
        if (chosen.isEmpty()) {
            throw new Invalid("noDirective", "choose at least one directive the host may join");
        }
        // canonical order: the stored directives are stable however they were chosen
        List<String> ordered = DIRECTIVES.stream().filter(chosen::contains).toList();
        // Choosing img-src then frame-src is stored as [frame-src, img-src], following the order
        // of DIRECTIVES.
        return new PlatformSettings.EmbedHost(cleanId, cleanLabel, cleanSource, ordered);
    }
}
