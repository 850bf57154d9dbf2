package mx.raldaro.runway.site;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.platform.PlatformSettings;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.YamlStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * The per-site <strong>embed policy</strong>: which platform-approved {@linkplain PlatformSettings.EmbedHost
 * embed sources} a site's public pages may load. It is the <em>choice</em> layer on top of the platform
 * allowlist — the operator approves a host once ({@link PlatformSettings}), and each site then opts
 * in or out per host here. Persisted at {@code sites/{siteId}/csp.yml}.
 * <p>
 * A missing (or corrupt) file means <em>no extra sources</em>: the page keeps the platform default
 * policy. The chosen ids are sanitized on every {@link #save} (dropped if the platform no longer
 * allowlists them); the directives are <em>not</em> copied into the file, so they are always taken
 * from the current platform settings. Demand-loaded behind a {@link ConcurrentHashMap}, evicted on
 * save and when a site is deleted or restored.
 */
@Service
public class SiteCspService {

    private static final Logger log = LoggerFactory.getLogger(SiteCspService.class);

    private static final String FILE = "csp.yml";

    /** The on-disk shape: the chosen embed-source ids. */
    public record SiteCsp(List<String> hosts) {
        public SiteCsp {
            // A file without the hosts key yields an empty list. List.copyOf makes the list
            // immutable and rejects null elements, which load then turns into an empty list.
            hosts = hosts == null ? List.of() : List.copyOf(hosts);
        }
    }

    private final StorageLayout layout;
    private final YamlStore yaml;
    private final PlatformSettingsStore platform;
    /**
     * This maps siteId to chosen ids. Entries are dropped only by save and by a delete or restore
     * event.
     */
    private final Map<String, List<String>> chosen = new ConcurrentHashMap<>();

    public SiteCspService(StorageLayout layout, YamlStore yaml, PlatformSettingsStore platform) {
        this.layout = layout;
        this.yaml = yaml;
        this.platform = platform;
    }

    /** @return the embed-source ids this site has opted into (not yet resolved against the platform) */
    public List<String> chosen(String siteId) {
        // An unsafe id returns empty before the cache or the disk is touched, so it never becomes
        // a cache key.
        if (!PathSafety.isSafeId(siteId)) {
            return List.of();
        }
        // The empty fallback from a missing or corrupt file is cached too, until the next save or
        // delete/restore.
        return chosen.computeIfAbsent(siteId, this::load);
    }

    /**
     * Resolves the site's chosen ids against the <strong>current</strong> platform allowlist. An id the
     * platform has since removed drops out here, so a stale selection is silently inert.
     *
     * @return the embed hosts this site is actually allowed to load, in platform order
     */
    public List<PlatformSettings.EmbedHost> active(String siteId) {
        // The result follows platform order, not the site's order. For example, chosen [b, a]
        // against platform [a, b, c] gives [a, b].
        Set<String> ids = new LinkedHashSet<>(chosen(siteId));
        if (ids.isEmpty()) {
            return List.of();
        }
        return platform.get().embedHosts().stream().filter(host -> ids.contains(host.id())).toList();
    }

    /**
     * Groups the active embed sources by CSP directive. A host listing several directives lands under each.
     *
     * @return directive (e.g. {@code frame-src}) → the sources to add
     */
    public Map<String, List<String>> additions(String siteId) {
        // Directives keep first-seen order. For example, host A {frame-src} and host B {frame-src,
        // img-src} give frame-src→[A, B] and img-src→[B].
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (PlatformSettings.EmbedHost host : active(siteId)) {
            for (String directive : host.directives()) {
                out.computeIfAbsent(directive, d -> new ArrayList<>()).add(host.source());
            }
        }
        return out;
    }

    /**
     * Persists the site's chosen embed sources, keeping only ids the platform currently allowlists (an
     * unknown id is dropped here rather than saved dangling), de-duplicated and order-preserved.
     *
     * @param hostIds the ids the editor checked; {@code null} or empty opts the site into none
     */
    public void save(String siteId, List<String> hostIds) {
        Set<String> approved = new LinkedHashSet<>();
        platform.get().embedHosts().forEach(host -> approved.add(host.id()));
        // Unknown ids are filtered before duplicates are removed, and the editor's order is kept.
        // For example, [x, a, a] with only a approved saves [a].
        List<String> keep = (hostIds == null ? List.<String>of() : hostIds).stream()
                .filter(approved::contains)
                .distinct()
                .toList();
        try {
            // An empty selection still writes a file, holding an empty list, which reads back as
            // no extra sources.
            yaml.write(file(siteId), new SiteCsp(keep));
        } catch (IOException e) {
            throw new UncheckedIOException("could not save csp.yml for site " + siteId, e);
        }
        // The cache is evicted only after a successful write, so the next chosen() rereads the
        // file. A failed write leaves the cache as it was.
        chosen.remove(siteId);
    }

    /** Drops the cached embed policy when a site is restored or deleted, so it cannot serve stale. */
    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onSiteChanged(SiteChangedEvent event) {
        // Other kinds leave the cache alone; save evicts for its own writes.
        if (event.isWholesaleReplacement()) {
            chosen.remove(event.siteId());
        }
    }

    // A missing/corrupt file is "no extra sources" — the page renders under the platform default policy.
    private List<String> load(String siteId) {
        try {
            return yaml.read(file(siteId), SiteCsp.class).map(SiteCsp::hosts).orElse(List.of());
        } catch (IOException | RuntimeException e) {
            log.warn("could not read {} for site '{}': {}; its pages get the platform policy",
                    FILE, siteId, e.toString());
            return List.of();
        }
    }

    private Path file(String siteId) {
        return layout.siteDir(PathSafety.requireSafeId(siteId)).resolve(FILE);
    }
}
