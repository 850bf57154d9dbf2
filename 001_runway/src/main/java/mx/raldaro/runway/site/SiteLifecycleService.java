package mx.raldaro.runway.site;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import mx.raldaro.runway.event.HostWriteScope;
import mx.raldaro.runway.i18n.SiteMessagesStore;
import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Creates sites and drives their lifecycle (rename/re-host, suspend/resume, delete), persisting each change
 * to {@code site.yml} and notifying listeners (such as the resolver and config caches) of the change.
 * <p>
 * Kept separate from {@link SiteStore}, which is pure persistence. Every mutation publishes a
 * {@link SiteChangedEvent} so caches refresh. Events are published inside a {@link HostWriteScope} so the
 * change is recognized as a host-routing mutation.
 */
@Service
public class SiteLifecycleService {

    private final SiteStore sites;
    private final StorageLayout layout;
    private final ApplicationEventPublisher events;
    private final SiteMessagesStore messages;

    public SiteLifecycleService(SiteStore sites, StorageLayout layout, ApplicationEventPublisher events,
                                SiteMessagesStore messages) {
        this.sites = Objects.requireNonNull(sites, "sites");
        this.layout = Objects.requireNonNull(layout, "layout");
        this.events = Objects.requireNonNull(events, "events");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    /**
     * Creates a site and publishes a {@link SiteChangedEvent.Kind#CREATED} (no template to apply).
     *
     * @throws IllegalStateException if a site with that id already exists
     */
    public Site create(String id, String name, List<String> hosts, Locale defaultLocale, List<Locale> locales) {
        return create(id, name, hosts, defaultLocale, locales, null);
    }

    /**
     * Creates a site and publishes a {@link SiteChangedEvent.Kind#CREATED} carrying {@code templateId};
     * {@code null} creates an empty site.
     *
     * @param templateId optional id of a template to apply to the new site, or {@code null} for an empty site
     * @throws IllegalStateException if a site with that id already exists
     */
    public Site create(String id, String name, List<String> hosts, Locale defaultLocale, List<Locale> locales,
                       String templateId) {
        // normalized first, and rejected — never repaired — when not a hostname
        List<String> normalized = SiteHosts.normalize(hosts);
        Site site;
        // The existence check, conflict check and save share one lock, so two concurrent creates
        // cannot both claim the same id or host.
        synchronized (SiteHosts.CLAIMS) {
            // fail before the cross-site check or save rewrites site.yml for an id that already exists
            if (sites.exists(id)) {
                throw new IllegalStateException("site already exists: " + id);
            }
            SiteHosts.requireUnclaimed(sites, id, normalized);
            site = new Site(id, name, normalized, defaultLocale, locales, null, SiteStatus.ACTIVE);
            sites.save(site);
        }
        // The event is published after the lock is released and only after a successful save, so
        // listeners never run while claims are blocked.
        publish(new SiteChangedEvent(site.id(), SiteChangedEvent.Kind.CREATED, templateId));
        return site;
    }

    /** Suspends a site. */
    public Site suspend(String id) {
        return transition(id, SiteStatus.SUSPENDED, SiteChangedEvent.Kind.SUSPENDED);
    }

    /** Resumes a suspended site. */
    public Site resume(String id) {
        return transition(id, SiteStatus.ACTIVE, SiteChangedEvent.Kind.RESUMED);
    }

    /**
     * Puts a site into (or out of) maintenance mode. Independent of {@link SiteStatus}.
     *
     * @param id      the site id
     * @param on      {@code true} to go into maintenance
     * @param message the optional operator message stored with the site
     * @throws IllegalArgumentException if no such site exists
     */
    public Site setMaintenance(String id, boolean on, String message) {
        // The event is published even when maintenance is already in the requested state, unlike
        // updateEditorial.
        Site site = sites.find(id).orElseThrow(() -> new IllegalArgumentException("no such site: " + id));
        Site updated = site.withMaintenance(on, message);
        sites.save(updated);
        publish(new SiteChangedEvent(id, SiteChangedEvent.Kind.UPDATED));
        return updated;
    }

    /**
     * Edits an existing site's name, default locale and supported locales (hosts unchanged); see
     * {@link #updateHosts} for re-pointing its domains. Changing the default locale also migrates the
     * site's message bundles to the new default.
     *
     * @throws IllegalArgumentException if no such site exists
     */
    public Site updateConfig(String id, String name, Locale defaultLocale, List<Locale> locales) {
        Site site = sites.find(id).orElseThrow(() -> new IllegalArgumentException("no such site: " + id));
        // migrate BEFORE the site.yml save, so the migration still keys off the OLD default; only a real
        // change triggers it
        if (!site.defaultLocale().equals(defaultLocale)) {
            try {
                // If migration fails, site.yml is not saved and no event is sent, so the old
                // default locale stays in effect.
                messages.migrateDefaultLocale(id, site.defaultLocale(), defaultLocale);
            } catch (IOException ex) {
                throw new UncheckedIOException("Failed migrating i18n bundles for default-locale change on " + id, ex);
            }
        }
        Site updated = site.withConfig(name, defaultLocale, locales);
        sites.save(updated);
        publish(new SiteChangedEvent(id, SiteChangedEvent.Kind.UPDATED));
        return updated;
    }

    /**
     * Sets a site's {@linkplain Site#editorial() editorial level}. A no-op (no event, no disk write)
     * when the requested level is already in effect.
     *
     * @throws IllegalArgumentException if no such site exists
     */
    public Site updateEditorial(String id, EditorialLevel level) {
        Objects.requireNonNull(level, "level");
        Site site = sites.find(id).orElseThrow(() -> new IllegalArgumentException("no such site: " + id));
        // Identity comparison is exact for enum constants. An unchanged level skips the write and
        // the event.
        if (site.editorial() == level) {
            return site;
        }
        Site updated = site.withEditorial(level);
        sites.save(updated);
        publish(new SiteChangedEvent(id, SiteChangedEvent.Kind.UPDATED));
        return updated;
    }

    /**
     * Re-points an existing site's domain(s), leaving its name, default locale and locales untouched — so
     * a host edit never hits {@link #updateConfig}'s locale-migration path. Publishes
     * {@link SiteChangedEvent.Kind#UPDATED} so the resolver's host index picks up the new routing.
     *
     * @throws IllegalArgumentException if no such site exists, or a host is already bound to another site
     */
    public Site updateHosts(String id, List<String> hosts) {
        return rehost(id, hosts, false, null);
    }

    /**
     * As {@link #updateHosts(String, List)}, also setting the site's canonical base URL. The URL is
     * normalized before anything is persisted.
     *
     * @throws IllegalArgumentException if no such site exists, the {@code baseUrl} is rejected, or a host is
     *                                  already bound to another site
     */
    public Site updateHosts(String id, List<String> hosts, String baseUrl) {
        // The URL is normalized before rehost, so a rejected baseUrl fails before the lock is
        // taken or anything is written.
        return rehost(id, hosts, true, SiteBaseUrl.normalize(baseUrl));
    }

    /**
     * Re-points a site's domain under the claim lock, optionally setting its base URL.
     */
    private Site rehost(String id, List<String> hosts, boolean setBase, String base) {
        Site site = sites.find(id).orElseThrow(() -> new IllegalArgumentException("no such site: " + id));
        List<String> normalized = SiteHosts.normalize(hosts);
        Site updated;
        // the claim lock makes the conflict check and the save atomic against other claims
        synchronized (SiteHosts.CLAIMS) {
            SiteHosts.requireUnclaimed(sites, id, normalized);
            updated = site.withHosts(normalized);
            // The setBase flag, not a null base, decides whether the URL is touched. The
            // two-argument updateHosts therefore keeps the stored base URL.
            if (setBase) {
                updated = updated.withBaseUrl(base);
            }
            sites.save(updated);
        }
        publish(new SiteChangedEvent(id, SiteChangedEvent.Kind.UPDATED));
        return updated;
    }

    /**
     * Deletes a site's whole folder and notifies listeners. Returns {@code false} for an unknown id.
     */
    public boolean delete(String id) {
        // An unknown id returns false without deleting anything or publishing an event.
        if (!sites.exists(id)) {
            return false;
        }
        // The folder is removed before evicting and publishing, so listeners that reload find
        // nothing on disk. If deletion throws partway, there is no eviction and no event.
        deleteRecursively(layout.siteDir(id));
        sites.evict(id);
        publish(new SiteChangedEvent(id, SiteChangedEvent.Kind.DELETED));
        return true;
    }

    /**
     * Seeds a "Default Site" only when no sites exist yet. Returns the seeded site, or empty if sites
     * already exist (so it never overwrites a configured deployment).
     */
    public Optional<Site> seedDefaultSite() {
        if (!sites.findAll().isEmpty()) {
            return Optional.empty();
        }
        // Seeding goes through create, so the default host still passes normalization and the
        // claim check.
        return Optional.of(create("default", "Default Site", List.of("localhost"),
                Locale.ENGLISH, List.of(Locale.ENGLISH)));
    }

    /**
     * Publishes a lifecycle event inside a {@link HostWriteScope}, marking it as a host-routing write.
     */
    private void publish(SiteChangedEvent event) {
        // try-with-resources closes the scope even when a listener throws.
        try (HostWriteScope ignored = HostWriteScope.enter()) {
            events.publishEvent(event);
        }
    }

    /**
     * The prior status is not checked, so suspending an already suspended site still saves and
     * publishes.
     */
    private Site transition(String id, SiteStatus status, SiteChangedEvent.Kind kind) {
        Site site = sites.find(id).orElseThrow(() -> new IllegalArgumentException("no such site: " + id));
        Site updated = site.withStatus(status);
        sites.save(updated);
        publish(new SiteChangedEvent(id, kind));
        return updated;
    }

    private static void deleteRecursively(Path dir) {
        // A folder that is already gone counts as deleted.
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order deletes children before their parents. For example, dir/a/b.yml,
            // then dir/a, then dir.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    // This UncheckedIOException escapes forEach and is not caught by the
                    // IOException handler below, so it reaches the caller.
                    throw new UncheckedIOException("deleting " + path, e);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException("walking " + dir, e);
        }
    }
}
