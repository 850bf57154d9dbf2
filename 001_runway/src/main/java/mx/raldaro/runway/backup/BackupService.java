package mx.raldaro.runway.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import mx.raldaro.runway.event.HostWriteScope;
import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.PluginSiteData;
import mx.raldaro.runway.plugin.RunningPlugins;
import mx.raldaro.runway.plugin.SettingType;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.site.SiteHosts;
import mx.raldaro.runway.site.SiteStatus;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.spi.BackupParticipant;
import mx.raldaro.runway.spi.model.SiteRef;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.Yaml;
import mx.raldaro.runway.storage.Zips;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Backup and restore of individual tenant sites.
 *
 * <p>A backup is a ZIP snapshot of one site: its content directory under
 * {@code site/}, the data of every {@link BackupParticipant} under
 * {@code plugin-data/<key>/}, and a {@code manifest.yml} describing the archive.
 * A backup without participant sections still restores; the participants then
 * simply have nothing to import.
 *
 * <p>Storage layout:
 * <pre>
 *   &lt;backups&gt;/&lt;site-id&gt;/backup-&lt;timestamp&gt;.zip
 * </pre>
 *
 * <p>Backup and restore of one site are serialised by a per-site lock.
 */
@Service
public class BackupService {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);

    private static final String SITE_PREFIX = "site/";
    /** {@code plugin-data/<key>/<key-relative path>} (data of backup participants). */
    private static final String PLUGIN_PREFIX = "plugin-data/";

    private static final String MANIFEST = "manifest.yml";

    /**
     * Work area of an in-flight restore, below the sites directory.
     *
     * <ul>
     *   <li>{@code staging/} — what the zip held, before it goes live.</li>
     *   <li>{@code old/} — what was live, held as a rollback copy.</li>
     *   <li>{@code late/} — transient files written into the site folder while the
     *       swap was running; they are folded into the restored site without
     *       overwriting its files.</li>
     * </ul>
     */
    static final String WORK_DIR = ".restore-work";

    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneId.systemDefault());

    private final StorageLayout layout;
    private final SiteStore sites;
    private final BackupParticipantRegistry participants;
    private final ApplicationEventPublisher events;
    private final BackupProperties.Retention retention;
    private final long maxEntryBytes;
    /**
     * Optional: the running plugins, whose declarations decide what a transfer
     * export omits and which setting values it blanks. Absent in stripped-down
     * wiring.
     */
    private final RunningPlugins runningPlugins;
    /**
     * Optional: a second destination each stored backup is mirrored to, so a backup
     * survives the loss of this server. Off when empty.
     */
    private final Path offsiteDir;

    /** One lock per site id, so concurrent backup/restore calls serialise. */
    private final ConcurrentMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public BackupService(StorageLayout layout, SiteStore sites, BackupParticipantRegistry participants,
                         ApplicationEventPublisher events) {
        this(layout, sites, participants, events, new BackupProperties());
    }

    public BackupService(StorageLayout layout, SiteStore sites, BackupParticipantRegistry participants,
                         ApplicationEventPublisher events, BackupProperties properties) {
        // Without running plugins, transfer exports leave out every plugin data tree and blank
        // only encrypted or secret-looking values.
        this(layout, sites, participants, events, properties, (RunningPlugins) null);
    }

    @Autowired
    public BackupService(StorageLayout layout, SiteStore sites, BackupParticipantRegistry participants,
                         ApplicationEventPublisher events, BackupProperties properties,
                         ObjectProvider<RunningPlugins> runningPlugins) {
        // getIfAvailable yields null when no RunningPlugins bean exists, the same path as the
        // constructor above.
        this(layout, sites, participants, events, properties, runningPlugins.getIfAvailable());
    }

    public BackupService(StorageLayout layout, SiteStore sites, BackupParticipantRegistry participants,
                         ApplicationEventPublisher events, BackupProperties properties,
                         RunningPlugins runningPlugins) {
        this.runningPlugins = runningPlugins;
        this.layout = layout;
        this.sites = sites;
        this.participants = participants;
        this.events = events;
        this.retention = properties.getRetention();
        // A zero or negative max-entry-bytes falls back to 268435456 bytes (256 MiB), the
        // per-entry cap on reads during restore.
        this.maxEntryBytes = properties.getMaxEntryBytes() > 0
                ? properties.getMaxEntryBytes() : 268435456L;
        String offsite = properties.getOffsiteDir();
        // Blank or unset disables mirroring; the value is trimmed before use.
        this.offsiteDir = (offsite == null || offsite.isBlank()) ? null : Path.of(offsite.trim());
    }

    /** A stored backup: its file name plus size and last modification time. */
    public record StoredBackup(String name, long sizeBytes, String modifiedAt) {}

    /**
     * What a backup is for. It decides what the archive may contain.
     */
    public enum BackupPurpose {
        /**
         * This host, if it comes back. Secrets and participant data ride along, so a
         * restore brings the site back without anyone re-entering a key.
         */
        RESTORE,
        /**
         * Moving a site to another server. Participant data is left out, user,
         * permission and bandwidth files are withheld, undeclared or pending plugin
         * data is omitted, and secret setting values are blanked.
         */
        TRANSFER;

        /** Whether participant data and secret values go into the archive. */
        public boolean carriesSecrets() {
            // TRANSFER is the only other purpose, so everything that is not RESTORE is stripped.
            return this == RESTORE;
        }
    }

    /**
     * Streams a ZIP backup of the given site to {@code out} in the <b>restore</b>
     * format, secrets included. {@link #create} writes to a file this way.
     *
     * @param siteId the site to back up
     */
    public void backup(String siteId, OutputStream out) throws IOException {
        backup(siteId, out, BackupPurpose.RESTORE);
    }

    /**
     * Streams a ZIP backup of the given site to {@code out}.
     *
     * @param siteId the site to back up
     * @throws IOException on I/O failure
     */
    public void backup(String siteId, OutputStream out, BackupPurpose purpose) throws IOException {
        requireSafe(siteId);
        ReentrantLock lock = lockFor(siteId);
        lock.lock();
        try {
            Path siteDir = layout.siteDir(siteId);
            BufferedOutputStream buffered = new BufferedOutputStream(out);
            ZipOutputStream zip = new ZipOutputStream(buffered);

            // The participant set as it stands now: the manifest lists it so drift
            // between backup and restore is visible on restore — empty in transfer
            // mode, which exports no participant data.
            List<String> keys = purpose.carriesSecrets()
                    ? participants.all().stream().map(BackupParticipant::key).sorted().toList()
                    : List.of();

            Map<String, PluginSiteData> declarations = loadedSiteData();
            // Transfer mode omits data, so the manifest says what was left out.
            List<String> omitted = purpose.carriesSecrets() ? List.of()
                    : omissions(siteDir, declarations);
            zip.putNextEntry(new ZipEntry(MANIFEST));
            // The version written is the one requireSupportedFormat accepts.
            Yaml.write(zip, new BackupManifest(siteId, "1.2.0",
                    Instant.now().toString(), keys, purpose.name(), BackupManifest.SUPPORTED_FORMAT_VERSION, omitted));
            zip.closeEntry();

            // A site without a directory still yields an archive holding only the manifest, which
            // restore refuses.
            if (Files.isDirectory(siteDir)) {
                zipTree(zip, siteDir, purpose, declarations);
            }
            if (purpose.carriesSecrets()) {
                SiteRef ref = new SiteRef(siteId);
                for (BackupParticipant participant : participants.all()) {
                    try {
                        // An export failure aborts the whole backup rather than skipping the
                        // participant.
                        participant.export(new ZipBackup.Writer(zip, participant.key()), ref);
                    } catch (IOException | RuntimeException failure) {
                        // Name the component and its plugin, so the failure can be traced.
                        throw new IOException("backup participant '" + participant.key()
                                + "' (plugin '" + participants.guard().pluginOf(participant)
                                + "') failed to export site '" + siteId + "': " + failure.getMessage(),
                                failure);
                    }
                }
            }
            // finish writes the central directory without closing the stream, so the caller's out
            // stays open. flush pushes the buffered tail through, since the buffer is never closed
            // either.
            zip.finish();
            buffered.flush();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Restores a site from a ZIP backup stream: the live site directory is replaced
     * wholly by the backup's content, participants import their data, the cached site
     * is evicted and a {@link SiteChangedEvent}{@code (RESTORED)} is published.
     *
     * <p>The archive is read completely into a staging folder first, so a bad zip is
     * rejected before the current site is touched; the swap is then a pair of
     * directory renames. Hosts the backup names that another site now answers on are
     * dropped from the restored site.
     */
    public void restore(String siteId, InputStream in) throws IOException {
        restore(siteId, in, false);
    }

    /**
     * {@link #restore(String, InputStream)} that can keep the live site's routing.
     * With {@code keepRouting}, the restored site keeps the hosts and base URL of the
     * site that was live, instead of the backup's.
     */
    public void restore(String siteId, InputStream in, boolean keepRouting) throws IOException {
        requireSafe(siteId);
        ReentrantLock lock = lockFor(siteId);
        // The whole restore runs inside a host-write scope, with the site lock held.
        try (HostWriteScope scope = HostWriteScope.enter()) {
            lock.lock();
            try {
                doRestore(siteId, in, keepRouting);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Whether the current thread holds the backup/restore lock of the given site.
     */
    public boolean isSiteLockHeldByCurrentThread(String siteId) {
        // get rather than lockFor, so asking does not create a lock.
        ReentrantLock lock = locks.get(siteId);
        return lock != null && lock.isHeldByCurrentThread();
    }

    /** The replacement itself — called with {@code siteId}'s lock and a host-write scope held. */
    private void doRestore(String siteId, InputStream in, boolean keepRouting) throws IOException {
        // The live record must be read before the swap, because afterwards the store holds the
        // backup's site.yml. With no live site the restore fails before anything is touched.
        Site live = keepRouting
                ? sites.find(siteId).orElseThrow(() -> new IOException("no site " + siteId)) : null;
        Staged staged = stageAndSwap(siteId, in, true);
        if (live != null) {
            keepRouting(siteId, live);
        } else {
            // The snapshot's hosts survive the swap as they were; any another site
            // owns now are taken out.
            releaseHostsClaimedElsewhere(siteId);
        }
        // The cache may still hold the pre-restore site.
        sites.evict(siteId);
        events.publishEvent(new SiteChangedEvent(siteId, SiteChangedEvent.Kind.RESTORED));
        importParticipants(siteId, staged.pluginData());
        // An unsettled swap keeps its work folder for the next restore or start to settle.
        if (staged.settled()) {
            deleteRecursively(staged.work());
        }
        log.info("restored site '{}' from backup", siteId);
    }

    /**
     * A restore onto the running site only replaces content: the site keeps its
     * hosts and base URL.
     */
    private void keepRouting(String siteId, Site live) throws IOException {
        // Evict first, or find could return the cached pre-restore site and the comparison below
        // would see no change.
        sites.evict(siteId);
        Site restored = sites.find(siteId)
                .orElseThrow(() -> new IOException("the restored site has no record"));
        // Nothing is saved when the backup already had the same routing.
        if (restored.hosts().equals(live.hosts())
                && Objects.equals(restored.baseUrl(), live.baseUrl())) {
            return;
        }
        sites.save(restored.withHosts(live.hosts()).withBaseUrl(live.baseUrl()));
        log.info("restored site '{}' keeps its hosts and base URL (the backup's were {} and {})",
                siteId, restored.hosts(), restored.baseUrl());
    }

    /**
     * Drops from the restored site any host another site answers for now.
     *
     * <p>Runs under the host claim lock, so a concurrent host change cannot leave two
     * sites owning one domain.
     */
    private void releaseHostsClaimedElsewhere(String siteId) {
        // A missing or unreadable record is left as it is.
        sites.evict(siteId);
        Site restored;
        try {
            restored = sites.find(siteId).orElse(null);
        } catch (RuntimeException unreadable) {
            return;
        }
        if (restored == null) {
            return;
        }
        // The same monitor guards the claim check and save in createFromBackupLocked, so reading
        // other sites' hosts and saving this one cannot interleave with a creation.
        synchronized (SiteHosts.CLAIMS) {
            List<String> taken = SiteHosts.claimedElsewhere(sites, siteId, restored.hosts());
            if (taken.isEmpty()) {
                return;
            }
            // The remaining hosts keep their order. If every host is taken, the site is saved with
            // none.
            List<String> kept = restored.hosts().stream().filter(host -> !taken.contains(host)).toList();
            sites.save(restored.withHosts(kept));
            log.warn("restored site '{}' without host(s) {}: another site answers on them now", siteId, taken);
        }
    }

    /**
     * Creates a new site from an uploaded backup.
     *
     * <p>The site's locales, base URL and editorial settings come from the archive's
     * {@code site.yml}; {@code name} (when given) replaces the site's name, and
     * {@code hosts} comes from the caller, not the archive. The archive is staged
     * completely before it becomes a site, so a bad upload is rejected before anything
     * is created or claimed.
     *
     * @throws IOException if the zip is not a valid site backup
     * @throws IllegalStateException if a site with {@code newId} already exists
     * @throws IllegalArgumentException if a host fails the format or uniqueness rules
     */
    public Site createFromBackup(String newId, String name, List<String> hosts,
                                 InputStream in) throws IOException {
        requireSafe(newId);
        // Fail before reading the archive, and check again inside the lock right
        // before the save.
        List<String> normalizedHosts = SiteHosts.normalize(hosts);
        SiteHosts.requireUnclaimed(sites, newId, normalizedHosts);
        hosts = normalizedHosts;
        // Host-write scope before the site lock, the same order restore uses.
        try (HostWriteScope scope = HostWriteScope.enter()) {
            return createFromBackupLocked(newId, name, hosts, in);
        }
    }

    private Site createFromBackupLocked(String newId, String name, List<String> hosts,
                                        InputStream in) throws IOException {
        ReentrantLock lock = lockFor(newId);
        lock.lock();
        try {
            // Inside the lock: only the lock decides which of two racing callers is first.
            if (sites.exists(newId)) {
                throw new IllegalStateException("a site with id '" + newId + "' already exists");
            }
            // keepTransient false: there is no replaced site whose logs could be carried.
            Staged staged = stageAndSwap(newId, in, false);
            try {
                Site source = sites.find(newId).orElseThrow(() -> new IOException("restored site.yml is unreadable"));
                // A null or blank name falls back to the archive's name; a given one is stripped
                // of surrounding whitespace.
                String siteName = name != null && !name.isBlank() ? name.strip() : source.name();
                // Status is ACTIVE whatever the archive said, and the two arguments after it are
                // fixed too. Only name, locales, base URL and editorial come from the archive.
                Site created = new Site(newId, siteName, hosts, source.defaultLocale(), source.locales(),
                        source.baseUrl(), SiteStatus.ACTIVE, false, null, source.editorial());
                // The claim check and the write are one step under the host lock:
                // two creations taking the same domain would otherwise both read it free.
                synchronized (SiteHosts.CLAIMS) {
                    SiteHosts.requireUnclaimed(sites, newId, hosts);
                    sites.save(created);
                }
                sites.evict(newId);
                events.publishEvent(SiteChangedEvent.createdFromBackup(newId));
                importParticipants(newId, staged.pluginData());
                log.info("created site '{}' from an uploaded backup", newId);
                return created;
            } catch (IOException | RuntimeException e) {
                // A failure after the swap must not leave a site on disk that the
                // caller was told was never created.
                sites.evict(newId);
                // Deletes the swapped-in folder so a failed creation leaves no site directory; the
                // work folder goes in finally either way.
                deleteRecursively(layout.siteDir(newId));
                throw e;
            } finally {
                // With keepTransient false, stageAndSwap either throws or returns settled, so the
                // work folder can go unconditionally.
                deleteRecursively(staged.work());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Hands every installed participant its section of the archive. A participant
     * that fails is recorded as a {@link ContributionGuard.Axis#BACKUP_IMPORT
     * backup-import} incident; the restore itself still completes.
     */
    private void importParticipants(String siteId, Map<String, Map<String, byte[]>> pluginData) {
        SiteRef ref = new SiteRef(siteId);
        // Only participants installed now are called. Each gets a reader, empty when the archive
        // has no section for it, and data for uninstalled keys is dropped.
        for (BackupParticipant participant : participants.all()) {
            try {
                participant.importInto(
                        new ZipBackup.Reader(pluginData.getOrDefault(participant.key(), Map.of())), ref);
            } catch (RuntimeException | LinkageError e) {
                // Linkage as well as Runtime: a plugin built against another release
                // can fail with a NoClassDefFoundError here.
                participants.guard().record(participant, ContributionGuard.Axis.BACKUP_IMPORT,
                        participant.key(), e);
            } catch (IOException e) {
                participants.guard().record(participant, ContributionGuard.Axis.BACKUP_IMPORT,
                        participant.key(), e);
            }
        }
    }

    /**
     * Creates a stored backup of the given site, then applies the retention policy and
     * mirrors the backup off-host when configured.
     *
     * @param siteId the site to back up
     * @return the created backup's file name (for later {@link #file(String, String) download}
     *         or {@link #restoreStored restore})
     * @throws IOException on I/O failure
     */
    public String create(String siteId) throws IOException {
        requireSafe(siteId);
        Path dir = backupDir(siteId);
        Files.createDirectories(dir);
        // Fixed-width fields from year down to millisecond make names sort as strings in time
        // order. list and both prunes rely on that for newest-first.
        String name = "backup-" + STAMP.format(Instant.now()) + ".zip";
        Path file = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(file)) {
            backup(siteId, out);
        } catch (IOException | RuntimeException e) {
            // An incomplete archive must not be listed or counted as a backup.
            try {
                Files.deleteIfExists(file);
            } catch (IOException cleanup) {
                e.addSuppressed(cleanup);
            }
            throw e;
        }
        log.info("created backup '{}' for site '{}'", name, siteId);
        // Local retention runs first; the mirror then applies the same policy to the off-host
        // folder.
        prune(siteId);
        mirrorOffsite(siteId, name, file);
        return name;
    }

    /**
     * Copies a stored backup to the off-host directory (when set). Best-effort: the
     * local backup is already written, so a missing or unwritable mount is a WARN, not
     * a failed backup.
     */
    private void mirrorOffsite(String siteId, String name, Path localFile) {
        if (offsiteDir == null) {
            return;
        }
        try {
            Path dir = PathSafety.resolveWithin(offsiteDir, siteId);
            Files.createDirectories(dir);
            // A copy of the same name already off-host is overwritten.
            Files.copy(localFile, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            log.info("mirrored backup '{}' for site '{}' to off-host {}", name, siteId, dir);
            pruneOffsiteDir(dir, siteId);
        } catch (IOException | RuntimeException e) {
            log.warn("off-host backup mirror failed for site '{}' (local backup succeeded): {}", siteId, e.toString());
        }
    }

    /**
     * Applies the same retention policy to the off-host copies (count and age), so the
     * off-host tree does not grow forever. Names sort by timestamp, so newest-first is
     * a reverse name sort.
     */
    private void pruneOffsiteDir(Path dir, String siteId) {
        if (retention.getMaxCount() <= 0 && retention.getMaxAgeDays() <= 0) {
            return;
        }
        List<Path> zips;
        try (Stream<Path> entries = Files.list(dir)) {
            zips = entries.filter(p -> p.getFileName().toString().endsWith(".zip"))
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .toList();
        } catch (IOException e) {
            log.warn("could not list off-host backups for site '{}' to prune: {}", siteId, e.toString());
            return;
        }
        List<Path> victims = new ArrayList<>();
        int max = retention.getMaxCount();
        if (max > 0 && zips.size() > max) {
            // Example: with max-count 5 and 8 zips sorted newest first, entries 5 to 7 (the three
            // oldest) are deleted.
            victims.addAll(zips.subList(max, zips.size()));
        }
        int ageDays = retention.getMaxAgeDays();
        if (ageDays > 0) {
            Instant cutoff = Instant.now().minus(Duration.ofDays(ageDays));
            for (Path p : zips) {
                try {
                    // Off-host age comes from the copy's own modification time; a file whose time
                    // cannot be read is kept.
                    if (Files.getLastModifiedTime(p).toInstant().isBefore(cutoff) && !victims.contains(p)) {
                        victims.add(p);
                    }
                } catch (IOException ignored) {
                    /* keep */
                }
            }
        }
        for (Path victim : victims) {
            try {
                if (Files.deleteIfExists(victim)) {
                    log.info("pruned off-host backup '{}' for site '{}'", victim.getFileName(), siteId);
                }
            } catch (IOException e) {
                log.warn("could not prune off-host backup '{}': {}", victim, e.toString());
            }
        }
    }

    /**
     * Prunes a site's stored backups to the retention policy: keeps only the newest
     * max-count (0 = unbounded) and deletes any older than max-age-days
     * (0 = unbounded). Runs under the site lock. A disabled (0/0) policy is a no-op.
     */
    private void prune(String siteId) {
        if (retention.getMaxCount() <= 0 && retention.getMaxAgeDays() <= 0) {
            return;
        }
        ReentrantLock lock = lockFor(siteId);
        // ReentrantLock, so this also works when the caller already holds the site lock.
        lock.lock();
        try {
            List<StoredBackup> stored = list(siteId);
            List<StoredBackup> victims = new ArrayList<>();
            int max = retention.getMaxCount();
            if (max > 0 && stored.size() > max) {
                // list() is newest-first, so anything past the newest max-count is excess.
                victims.addAll(stored.subList(max, stored.size()));
            }
            int ageDays = retention.getMaxAgeDays();
            if (ageDays > 0) {
                Instant cutoff = Instant.now().minus(Duration.ofDays(ageDays));
                for (StoredBackup b : stored) {
                    // modifiedAt is parsed back with Instant.parse, which works because describe
                    // writes Instant.toString; the two must change together.
                    if (Instant.parse(b.modifiedAt()).isBefore(cutoff) && !victims.contains(b)) {
                        // contains keeps a backup that is both over the count and over age from
                        // being deleted twice.
                        victims.add(b);
                    }
                }
            }
            for (StoredBackup victim : victims) {
                if (delete(siteId, victim.name())) {
                    log.info("pruned stored backup '{}' for site '{}' (retention policy)", victim.name(), siteId);
                }
            }
        } catch (RuntimeException e) {
            // Best-effort: a failed prune must not fail an already-completed create().
            log.warn("backup retention prune failed for site '{}' (backup itself succeeded)", siteId, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lists a site's stored backups, newest first.
     *
     * @param siteId the site whose backups to list
     */
    public List<StoredBackup> list(String siteId) {
        // Unsafe id → nothing stored under it. Reads take no lock.
        if (!PathSafety.isSafeId(siteId)) {
            return List.of();
        }
        Path dir = backupDir(siteId);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.filter(p -> p.getFileName().toString().endsWith(".zip"))
                    .map(BackupService::describe)
                    .sorted(Comparator.comparing(StoredBackup::name).reversed())
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException("listing backups for " + siteId, e);
        }
    }

    /**
     * Resolves a stored backup for download. Empty for an unknown name, including
     * any attempt to smuggle a path component through the name.
     *
     * @param siteId the site the backup belongs to
     * @param name the backup's file name, as returned by {@link #list(String)}/{@link #create}
     * @return the backup file, or empty if no such backup exists
     */
    public Optional<Path> file(String siteId, String name) {
        Path resolved = resolveBackup(siteId, name);
        return resolved != null && Files.isRegularFile(resolved) ? Optional.of(resolved) : Optional.empty();
    }

    /**
     * Deletes a stored backup. No-op for an unknown name.
     *
     * @param siteId the site the backup belongs to
     * @param name the backup's file name
     * @return whether a backup was actually deleted
     */
    public boolean delete(String siteId, String name) {
        Path resolved = resolveBackup(siteId, name);
        if (resolved == null) {
            return false;
        }
        try {
            // False when the name is well formed but no such file exists.
            return Files.deleteIfExists(resolved);
        } catch (IOException e) {
            throw new UncheckedIOException("deleting backup " + name, e);
        }
    }

    /**
     * Restores a site directly from a stored backup (as listed by {@link #list}).
     *
     * @throws IOException if the backup does not exist or is not a valid site backup
     */
    public void restoreStored(String siteId, String name) throws IOException {
        restoreStored(siteId, name, false);
    }

    /** Restores from a stored backup, optionally keeping the site's routing; see above. */
    public void restoreStored(String siteId, String name, boolean keepRouting) throws IOException {
        Path resolved = resolveBackup(siteId, name);
        if (resolved == null || !Files.isRegularFile(resolved)) {
            throw new IOException("no such backup: " + name);
        }
        try (InputStream in = Files.newInputStream(resolved)) {
            restore(siteId, in, keepRouting);
        }
    }

    /**
     * Zips everything under {@code root} into the archive with a {@code site/} prefix
     * — except the {@linkplain #isTransient transient} trees, which are runtime
     * state rather than site content.
     *
     * <p>In {@linkplain BackupPurpose#TRANSFER transfer mode} it also leaves out
     * {@link #isWithheldFromTransfer user, permission and bandwidth data}, pending
     * template work and undeclared or personal plugin data, and runs
     * {@code site.yml} and plugin settings through {@link #sanitiseForTransfer}.
     */
    private void zipTree(ZipOutputStream zip, Path root, BackupPurpose purpose,
                         Map<String, PluginSiteData> declarations) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            // Sorted, so the same tree always yields entries in the same order.
            for (Path file : walk.sorted().toList()) {
                // Directories get no entries of their own, since restore creates parents as
                // needed. Symbolic links are skipped, not followed.
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                // Entry names always use '/', also where the platform separator is a backslash.
                String rel = root.relativize(file).toString().replace('\\', '/');
                // Transient trees are left out in every mode; the withheld, pending and
                // personal-data checks apply only to transfer.
                if (!isTransient(rel) && (purpose.carriesSecrets() || (!isWithheldFromTransfer(rel)
                        && pendingWorkOmission(rel) == null
                        && personalDataOmission(rel, declarations) == null))) {
                    // Only transfer asks for a sanitised copy; null means the file's bytes are
                    // copied as they are.
                    byte[] sanitised = purpose.carriesSecrets() ? null : sanitiseForTransfer(rel, file);
                    ZipEntry entry = new ZipEntry(SITE_PREFIX + rel);
                    // Carry the modification time; restore sets it back on the file.
                    entry.setLastModifiedTime(Files.getLastModifiedTime(file));
                    zip.putNextEntry(entry);
                    if (sanitised != null) {
                        zip.write(sanitised);
                    } else {
                        Files.copy(file, zip);
                    }
                    zip.closeEntry();
                }
            }
        }
    }

    /** Site-relative trees of transient runtime state (logs and counters). */
    static final List<String> TRANSIENT_DIRS = List.of("logs", "stats");

    /**
     * Returns whether a site-relative path is excluded as transient runtime state.
     * Matches the tree itself and everything below it — not a sibling that merely
     * shares the prefix.
     */
    private static boolean isTransient(String rel) {
        // Example: "logs" and "logs/a.log" match, "logsheet.txt" does not.
        return TRANSIENT_DIRS.stream().anyMatch(dir -> rel.equals(dir) || rel.startsWith(dir + "/"));
    }

    /** Adds one {@code plugin-data/<key>/<key-relative>} zip entry to its participant's bucket. */
    private static void collectPluginEntry(Map<String, Map<String, byte[]>> into, String rest, byte[] bytes) {
        // Example: "k/a/b.json" goes to bucket "k" as "a/b.json". Entries with no key, nothing
        // after the slash or no slash at all are dropped, and a repeated path replaces the earlier
        // bytes.
        int slash = rest.indexOf('/');
        if (slash > 0 && slash < rest.length() - 1) {
            into.computeIfAbsent(rest.substring(0, slash), (unused) -> new LinkedHashMap<>())
                    .put(rest.substring(slash + 1), bytes);
        }
    }

    /** Call for after the manifest has been read: only then does "which keys" exist. */
    private void warnParticipantDrift(String siteId, BackupManifest manifest,
                                      Map<String, Map<String, byte[]>> data) {
        for (String key : manifest.participants()) {
            if (participants.find(key).isEmpty()) {
                log.warn("backup of '{}' names participant '{}' which is not installed — "
                        + "its data stays unrestored", siteId, key);
            }
        }
        for (String key : data.keySet()) {
            if (participants.find(key).isEmpty()) {
                log.warn("backup of '{}' carries plugin-data for absent participant '{}'",
                        siteId, key);
            }
        }
    }

    /**
     * Reads the archive into a staging folder and, once it has been read completely and
     * holds a manifest and a {@code site.yml}, swaps it in for the live site.
     *
     * @return what was staged, and the work directory still to be cleaned up
     */
    private Staged stageAndSwap(String siteId, InputStream in, boolean keepTransient)
            throws IOException {
        Path siteDir = layout.siteDir(siteId);
        Path work = workDir(siteId);
        Path staging = work.resolve("staging");
        Path old = work.resolve("old");
        // NOFOLLOW_LINKS: a symlink left at the work path counts as leftover work rather than
        // being followed.
        if (Files.exists(work, LinkOption.NOFOLLOW_LINKS)) {
            // An earlier restore left its work behind: settle it before starting over.
            try {
                settle(siteDir, work);
            } catch (UncheckedIOException e) {
                // settle can throw UncheckedIOException from deleteRecursively; its IOException
                // cause is rethrown so callers see one checked type.
                throw e.getCause();
            }
        }
        // Whatever settle left behind is wiped, so staging starts empty.
        deleteRecursively(work);
        Files.createDirectories(staging);
        // Refuse to extract anywhere a symlink would send the staging folder.
        Path expectedWorkRoot = layout.sites().toRealPath().resolve(WORK_DIR);
        if (!staging.toRealPath().startsWith(expectedWorkRoot)) {
            deleteRecursively(work);
            throw new IOException("restore staging resolved outside the work root — refusing (possible symlink attack)");
        }

        BackupManifest manifest = null;
        Map<String, Map<String, byte[]>> pluginData = new LinkedHashMap<>();
        int stagedFiles = 0;
        // On any invalid or corrupt zip the swap below must not run: discard the
        // staging and throw before the live site is touched.
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                // The manifest is taken wherever it appears in the archive; backup writes it
                // first. A second manifest entry replaces the first.
                if (name.equals(MANIFEST)) {
                    manifest = Yaml.read(new ByteArrayInputStream(
                            Zips.readBounded(zip, maxEntryBytes)), BackupManifest.class);
                    requireSupportedFormat(manifest);
                } else if (name.startsWith(SITE_PREFIX)) {
                    // Example: "site/site.yml" lands at staging/site.yml; the prefix is stripped
                    // before the path is confined.
                    Path target = PathSafety.resolveConfined(staging, name.substring(SITE_PREFIX.length()));
                    Files.createDirectories(target.getParent());
                    // newOutputStream truncates, so a repeated site/ entry name leaves the last
                    // copy.
                    try (OutputStream fileOut = Files.newOutputStream(target)) {
                        Zips.copyBounded(zip, fileOut, maxEntryBytes);
                    }
                    // Keep the file's mtime rather than the time of the restore.
                    restoreModificationTime(target, entry);
                    stagedFiles++;
                } else {
                    if (name.startsWith(PLUGIN_PREFIX)) {
                        collectPluginEntry(pluginData, name.substring(PLUGIN_PREFIX.length()),
                                Zips.readBounded(zip, maxEntryBytes));
                    } else {
                        // Entries this release does not understand are drained — bounded —
                        // and skipped rather than failing the restore.
                        Zips.copyBounded(zip, OutputStream.nullOutputStream(), maxEntryBytes);
                    }
                }
            }
        } catch (RuntimeException | IOException ex) {
            deleteRecursively(work);
            throw ex;
        }
        // An archive is accepted only with a manifest, at least one site/ file and site.yml at the
        // top of site/. A backup of a site with no directory holds only the manifest and is
        // rejected here.
        if (manifest == null || stagedFiles == 0 || !Files.isRegularFile(staging.resolve("site.yml"))) {
            deleteRecursively(work);
            throw new IOException("not a valid Runway site backup (missing manifest.yml or site content)");
        }
        // Drift is only logged; it never fails the restore.
        warnParticipantDrift(siteId, manifest, pluginData);
        // Once this returns, the live folder holds the backup's content; the steps after it do not
        // undo the swap.
        boolean settled = swapIntoPlace(siteDir, staging, old, keepTransient);
        return new Staged(manifest, pluginData, work, settled);
    }

    /** What the archive staged, and what still has to be cleaned up behind it. */
    private record Staged(BackupManifest manifest, Map<String, Map<String, byte[]>> pluginData,
                          Path work, boolean settled) {}

    private static void requireSupportedFormat(BackupManifest manifest) throws IOException {
        // A missing manifest is rejected later, once the whole archive has been read.
        if (manifest == null) {
            return;
        }
        int format = manifest.formatVersion();
        // A higher format version gets its own exception naming both versions; zero or negative
        // counts as a broken archive.
        if (format > BackupManifest.SUPPORTED_FORMAT_VERSION) {
            throw new UnsupportedBackupFormatException(format, BackupManifest.SUPPORTED_FORMAT_VERSION);
        }
        if (format < 1) {
            throw new IOException("not a valid Runway site backup (formatVersion "
                    + format + ")");
        }
    }

    /**
     * Swaps the staged content in for the live site. The live folder is renamed to
     * {@code old} first and put back if the second rename fails. With
     * {@code keepTransient}, the logs and stats of the replaced site are carried over
     * into the restored one.
     *
     * @return whether the swap is settled, so the work directory may be deleted
     */
    private static boolean swapIntoPlace(Path siteDir, Path staging, Path old, boolean keepTransient)
            throws IOException {
        // Transient trees never come from the archive.
        for (String name : TRANSIENT_DIRS) {
            deleteRecursively(staging.resolve(name));
        }
        Path work = old.getParent();
        Path late = work.resolve(LATE_DIR);
        try {
            // createFromBackup reaches here with no live folder, so only the second rename runs.
            if (Files.exists(siteDir)) {
                move(siteDir, old);
            }
            try {
                move(staging, siteDir);
            } catch (IOException recreated) {
                // A writer recreated the site folder between the two renames: set its
                // files aside and try again.
                if (!setAsideIfNotASite(siteDir, late)) {
                    throw recreated;
                }
                move(staging, siteDir);
            }
        } catch (IOException swapFailed) {
            if (Files.exists(old)) {
                try {
                    settle(siteDir, work);
                } catch (IOException | UncheckedIOException rollbackFailed) {
                    swapFailed.addSuppressed(rollbackFailed);
                }
            }
            throw swapFailed;
        }
        // If carrying over fails, old and late stay in the work folder and false is returned.
        // doRestore then keeps the work folder, and the next stageAndSwap settles it before
        // staging.
        if (keepTransient) {
            try {
                settle(siteDir, work);
            } catch (IOException | UncheckedIOException e) {
                log.warn("could not carry the logs of site folder {} over the restore yet; the next restore of the site or the next start does",
                        siteDir, e);
                return false;
            }
        }
        // Without keepTransient the replaced site's logs and stats are discarded together with
        // old.
        deleteRecursively(late);
        deleteRecursively(old);
        return true;
    }

    /**
     * Brings an interrupted or finished swap to a consistent state: puts {@code old}
     * back when no site is in place, otherwise folds the transient files of
     * {@code late} and {@code old} into the live site.
     *
     * @return whether {@code old} was moved back as the live site
     */
    static boolean settle(Path siteDir, Path workDir) throws IOException {
        // Called for leftovers from stageAndSwap and for rollback or carry-over from
        // swapIntoPlace, so it must cope with any state between the two renames.
        Path old = workDir.resolve("old");
        Path late = workDir.resolve(LATE_DIR);
        if (!Files.exists(old, LinkOption.NOFOLLOW_LINKS)) {
            // Without old there is nothing to roll back. Only late's transient files, if any, are
            // folded into whatever site is live.
            mergeTransient(late, siteDir, false);
            return false;
        }
        // A folder at siteDir without site.yml was recreated by a writer mid-swap. Moving it into
        // late lets old take its place, or lets its files be merged below.
        setAsideIfNotASite(siteDir, late);
        if (!Files.exists(siteDir, LinkOption.NOFOLLOW_LINKS)) {
            move(old, siteDir);
            // Old is back as the live site. Anything in late was written after it and is appended
            // behind its logs (fromIsOlder false).
            mergeTransient(late, siteDir, false);
            return true;
        }
        // Both a restored site and old exist, so the swap had completed. Old and late hold files
        // written before the restored site went live, so fromIsOlder is true and their log lines
        // go ahead of the live ones.
        mergeTransient(late, siteDir, true);
        mergeTransient(old, siteDir, true);
        return false;
    }

    /** The holding place for transient files that arrived while the swap was running. */
    static final String LATE_DIR = "late";

    /**
     * Pending template work: left out of transfer exports and listed as omitted.
     */
    static final String PENDING_OMISSION = "templates/.pending/";

    /**
     * Moves a folder without {@code site.yml} — one a writer recreated — to
     * {@code aside}, merging its transient files when {@code aside} already exists.
     *
     * @return whether the folder was set aside
     */
    static boolean setAsideIfNotASite(Path siteDir, Path aside) throws IOException {
        // A folder holding site.yml is a real site and is never set aside; neither is a missing
        // folder.
        if (!Files.isDirectory(siteDir, LinkOption.NOFOLLOW_LINKS) || Files.exists(siteDir.resolve("site.yml"))) {
            return false;
        }
        if (Files.exists(aside, LinkOption.NOFOLLOW_LINKS)) {
            // When late already exists, only the transient files move over and the rest of the
            // recreated folder is deleted.
            mergeTransient(siteDir, aside, false);
            deleteRecursively(siteDir);
        } else {
            move(siteDir, aside);
        }
        return true;
    }

    /**
     * Moves the transient files of {@code from} into {@code into}. A file already
     * present is kept; for logs the two are joined, the older content first.
     */
    static void mergeTransient(Path from, Path into, boolean fromIsOlder) throws IOException {
        if (!Files.isDirectory(from, LinkOption.NOFOLLOW_LINKS) || !Files.isDirectory(into, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        for (String name : TRANSIENT_DIRS) {
            Path root = from.resolve(name);
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(f -> Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)).toList();
            }
            for (Path file : files) {
                // Example: from/logs/a/x.log goes to into/logs/a/x.log.
                Path target = into.resolve(name).resolve(root.relativize(file).toString());
                Files.createDirectories(target.getParent());
                if (moveIfAbsent(file, target)) {
                    continue;
                }
                // On a log clash, both contents are written to a ".joining" sibling, older first,
                // which then replaces the target. A clashing stats file keeps the target.
                if (name.equals("logs") && Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                    Path joined = target.resolveSibling(target.getFileName() + ".joining");
                    try (OutputStream out = Files.newOutputStream(joined)) {
                        Files.copy(fromIsOlder ? file : target, out);
                        Files.copy(fromIsOlder ? target : file, out);
                    }
                    move(joined, target);
                }
                // Reached after a join or a stats clash; the incoming copy is removed either way.
                Files.delete(file);
            }
        }
    }

    /**
     * Moves {@code file} to {@code target} unless the target exists. A hard link makes
     * the check and the move one step where the file system supports it.
     *
     * @return whether the file was moved
     */
    private static boolean moveIfAbsent(Path file, Path target) throws IOException {
        try {
            // createLink fails when the target exists, so the check and the placing are one step.
            // The source is deleted only after the link exists.
            Files.createLink(target, file);
        } catch (FileAlreadyExistsException taken) {
            return false;
        } catch (UnsupportedOperationException noLinks) {
            try {
                // Without REPLACE_EXISTING, this move also refuses an existing target.
                Files.move(file, target);
                return true;
            } catch (FileAlreadyExistsException taken) {
                return false;
            }
        }
        Files.delete(file);
        return true;
    }

    /** Renames atomically where the file system can, plainly otherwise. */
    private static void move(Path from, Path to) throws IOException {
        try {
            // Atomic where possible, so the folder appears under its new name in one step; a plain
            // move is the fallback when the file system refuses.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to);
        }
    }

    private static StoredBackup describe(Path file) {
        try {
            return new StoredBackup(file.getFileName().toString(), Files.size(file),
                    Files.getLastModifiedTime(file).toInstant().toString());
        } catch (IOException e) {
            throw new UncheckedIOException("reading backup metadata " + file, e);
        }
    }

    private ReentrantLock lockFor(String siteId) {
        // computeIfAbsent hands every caller for one id the same lock. Entries are never removed
        // here, so each id keeps its lock for the life of the service.
        return locks.computeIfAbsent(siteId, unused -> new ReentrantLock());
    }

    /** The work area of an in-flight restore of {@code siteId}; not created here. */
    private Path workDir(String siteId) {
        return layout.sites().resolve(WORK_DIR).resolve(siteId);
    }

    /**
     * Backup files live under the backups directory, <em>outside</em> the sites
     * directory, so a backup is never mistaken for a site.
     */
    private Path backupDir(String siteId) {
        // Below the backups directory, never below the sites directory.
        return PathSafety.resolveConfined(layout.backups(), siteId);
    }

    /**
     * Resolves a backup name within the site's backup directory, or {@code null} for an
     * unsafe site id or a name that is not a plain {@code .zip} file name.
     */
    private Path resolveBackup(String siteId, String name) {
        // Example: "../x.zip", "a/b.zip" and "x.txt" all resolve to null before any file system
        // access.
        if (!PathSafety.isSafeId(siteId) || name == null || !name.endsWith(".zip")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.contains("..")) {
            return null;
        }
        return PathSafety.resolveConfined(backupDir(siteId), name);
    }

    /** Rejects a site id that is not safe to use as a path segment. */
    private static void requireSafe(String siteId) {
        if (!PathSafety.isSafeId(siteId)) {
            throw new IllegalArgumentException("unsafe site id: " + siteId);
        }
    }

    /** Deletes a file or directory tree; nothing to do when it does not exist. */
    static void deleteRecursively(Path dir) {
        // NOFOLLOW_LINKS: a symlink is itself deleted and its target left alone; Files.walk does
        // not follow links either.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Deepest first, so every directory is empty by the time it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    throw new UncheckedIOException("deleting " + path, e);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException("walking " + dir, e);
        }
    }

    /** Sets the entry's modification time on the restored file, when the entry has one. */
    private static void restoreModificationTime(Path target, ZipEntry entry) {
        // Null when the entry carries no time; the file then keeps the time of its extraction.
        FileTime modified = entry.getLastModifiedTime();
        if (modified == null) {
            return;
        }
        try {
            Files.setLastModifiedTime(target, modified);
        } catch (IOException ignored) {
            // A time that cannot be set never fails the restore.
            log.debug("could not restore the modification time of {} — keeping the current one", target);
        }
    }

    /**
     * What this host will leave out when {@code siteId} is backed up for transfer.
     */
    public List<String> transferOmissions(String siteId) throws IOException {
        requireSafe(siteId);
        return omissions(layout.siteDir(siteId), loadedSiteData());
    }

    /** The site-data declarations of every installed plugin, by plugin id. */
    private Map<String, PluginSiteData> loadedSiteData() {
        Map<String, PluginSiteData> out = new LinkedHashMap<>();
        // Without running plugins the map is empty, so a transfer leaves out every plugins/<id>/
        // tree as undeclared.
        if (runningPlugins != null) {
            for (LoadedPlugin plugin : runningPlugins.installed()) {
                out.put(plugin.id(), plugin.descriptor().siteData());
            }
        }
        return out;
    }

    /** The labels of everything a transfer export of {@code siteDir} leaves out, sorted. */
    private List<String> omissions(Path siteDir, Map<String, PluginSiteData> declarations)
            throws IOException {
        // Only pending-work and plugin-data omissions are labelled. Withheld user, permission and
        // bandwidth files and transient trees are left out without a label.
        if (!Files.isDirectory(siteDir)) {
            return List.of();
        }
        // A TreeSet, so a plugin tree with many files yields one label, and labels come out
        // sorted.
        TreeSet<String> omitted = new TreeSet<>();
        try (Stream<Path> walk = Files.walk(siteDir)) {
            for (Path file : walk.toList()) {
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                String rel = siteDir.relativize(file).toString().replace('\\', '/');
                String label = pendingWorkOmission(rel);
                if (label == null) {
                    label = personalDataOmission(rel, declarations);
                }
                if (label != null) {
                    omitted.add(label);
                }
            }
        }
        return List.copyOf(omitted);
    }

    /**
     * The label under which a file below {@code plugins/<id>/} is left out of a
     * transfer, or {@code null} when it is carried.
     *
     * <p><b>Unknown is omitted</b>: a file of a plugin that is not loaded has no
     * declaration to vouch for it, so the whole plugin tree stays out. For a loaded
     * plugin, a file is left out when one of its site-data declarations covers it.
     */
    static String personalDataOmission(String rel, Map<String, PluginSiteData> declarations) {
        if (!rel.startsWith("plugins/")) {
            return null;
        }
        String rest = rel.substring("plugins/".length());
        int slash = rest.indexOf('/');
        // Example: "plugins/p.yml" has no second slash and is carried (then sanitised);
        // "plugins/p/x.json" belongs to plugin "p".
        if (slash <= 0) {
            return null;
        }
        String pluginId = rest.substring(0, slash);
        PluginSiteData data = declarations.get(pluginId);
        if (data == null) {
            // An unknown plugin is labelled by its whole tree, e.g. "plugins/p/".
            return "plugins/" + pluginId + "/";
        }
        String declared = data.declarationCovering(rest.substring(slash + 1));
        return declared == null ? null : "plugins/" + pluginId + "/" + declared;
    }

    /** Returns the site-relative location if a file at {@code rel} is pending template work, else {@code null}. */
    static String pendingWorkOmission(String rel) {
        // Only paths below templates/.pending/ match, since the prefix ends in a slash.
        return rel.startsWith(PENDING_OMISSION) ? PENDING_OMISSION : null;
    }

    /** User, permission and bandwidth files stay out of transfer exports. */
    private static boolean isWithheldFromTransfer(String rel) {
        // Exact names at the site root only; "sub/users.yml" would be carried.
        return rel.equals("users.yml") || rel.equals("permissions.yml") || rel.equals("bandwidth.csv");
    }

    // --- secret sanitisation ---

    /**
     * What may leave this server, decided per file on the way into a
     * {@link BackupPurpose#TRANSFER transfer} export. Returns the bytes to write
     * — a sanitised copy — or {@code null} to copy the file untouched.
     *
     * <p>{@code site.yml} gets placeholder hosts and base URL, since its coordinates
     * name this server. {@code plugins/<key>.yml} is kept, except for the values that
     * are secret.
     */
    private byte[] sanitiseForTransfer(String rel, Path file) throws IOException {
        if (rel.equals("site.yml")) {
            return neutraliseSiteRecord(file);
        }
        if (rel.startsWith("plugins/") && rel.endsWith(".yml")) {
            // Example: "plugins/p.yml" gives plugin id "p"; 4 is the length of ".yml".
            return blankDeclaredSecrets(rel.substring("plugins/".length(), rel.length() - 4), file);
        }
        return null;
    }

    /**
     * A transferred site arrives with placeholder coordinates derived from its id.
     * The placeholder is a valid host below {@code example.com}, a domain reserved
     * for examples.
     */
    private byte[] neutraliseSiteRecord(Path file) throws IOException {
        Map<String, Object> record = readYamlMap(file);
        if (record == null) {
            return null;
        }
        Object id = record.get("id");
        String placeholder = ((id == null ? "site" : id.toString().trim())) + ".example.com";
        // Keys the record lacks are not added.
        if (record.containsKey("hosts")) {
            record.put("hosts", List.of(placeholder));
        }
        if (record.containsKey("baseUrl")) {
            record.put("baseUrl", "https://" + placeholder);
        }
        // Re-serialised from the map, so comments and layout of the original file are not kept.
        return writeYaml(record);
    }

    /**
     * Blanks the secret values of a plugin's settings file: those the plugin declared
     * {@code SECRET}, encrypted values, and keys whose name looks like a secret.
     * Returns {@code null} when nothing was blanked.
     */
    private byte[] blankDeclaredSecrets(String pluginId, Path file) throws IOException {
        Map<String, Object> config = readYamlMap(file);
        if (config == null) {
            return null;
        }
        List<String> blanked = new ArrayList<>();
        blankSecretsIn(config, "", declaredSecretKeys(pluginId), blanked);
        // Null makes zipTree copy the original bytes, so a file without secrets leaves unchanged.
        if (blanked.isEmpty()) {
            return null;
        }
        log.info("transfer export: blanked {} secret value(s) in {}: {}", blanked.size(),
                file.getFileName(), blanked);
        return writeYaml(config);
    }

    /**
     * Walks the settings tree, descending into maps and into maps inside lists, and
     * blanks every secret leaf; the dotted path of each is added to {@code blanked}.
     */
    private static void blankSecretsIn(Map<String, Object> node, String prefix,
                                       Set<String> declared, List<String> blanked) {
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            String leaf = entry.getKey();
            String path = prefix.isEmpty() ? leaf : prefix + "." + leaf;
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child) {
                // Nested maps extend the dotted path, e.g. "mail.smtp.password".
                blankSecretsIn((Map<String, Object>) child, path, declared, blanked);
            } else if (value instanceof List<?> items) {
                // Maps inside a list share the list's path with no index, so "accounts.token"
                // covers every item. Plain values in lists are never blanked.
                for (Object item : items) {
                    if (item instanceof Map<?, ?> childItem) {
                        blankSecretsIn((Map<String, Object>) childItem, path, declared, blanked);
                    }
                }
            } else if (isSecret(path, leaf, value, declared)) {
                // Empty string, not null.
                entry.setValue("");
                blanked.add(path);
            }
        }
    }

    /**
     * A value is secret when its path or key is declared secret, when it is an
     * encrypted {@code ENC(...)} value, or when its key name looks like a secret.
     */
    private static boolean isSecret(String path, String leaf, Object value, Set<String> declared) {
        // A declaration matches either the full dotted path or the bare key at any depth.
        if (declared.contains(path) || declared.contains(leaf)) {
            return true;
        }
        // An encrypted value could not be read outside this host anyway.
        if (value instanceof String text && text.startsWith("ENC(")) {
            return true;
        }
        return looksSecret(leaf);
    }

    /**
     * Whether a key name contains one of the {@link #SECRET_WORDS}, compared
     * lower-case with everything but letters and digits removed, so {@code apiKey},
     * {@code api_key} and {@code ApiKey} match alike.
     */
    private static boolean looksSecret(String leaf) {
        // Example: "db_Password" becomes "dbpassword" and matches. Substring matching also catches
        // names such as "tokenLimit".
        String name = leaf.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        for (String word : SECRET_WORDS) {
            if (name.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** Name fragments that mark a setting as secret (matched against normalised key names). */
    private static final List<String> SECRET_WORDS = List.of(
            "secret", "password", "passwd", "token", "credential", "apikey", "privatekey");

    private Set<String> declaredSecretKeys(String pluginId) {
        if (runningPlugins == null) {
            return Set.of();
        }
        for (LoadedPlugin plugin : runningPlugins.installed()) {
            if (plugin.id().equals(pluginId)) {
                LinkedHashSet<String> keys = new LinkedHashSet<>();
                for (PluginSettingDef def : plugin.descriptor().siteSettings()) {
                    // The type is compared to the enum name ignoring case, so "secret" and
                    // "SECRET" both count.
                    if (SettingType.SECRET.name().equalsIgnoreCase(def.type())) {
                        keys.add(def.key());
                    }
                }
                return keys;
            }
        }
        // Plugin not installed: there are no declarations to consult.
        return Set.of();
    }

    /**
     * Reads a YAML file as a mutable map, or {@code null} (with a warning) when it is
     * unreadable or not a map — the file is then copied unchanged.
     */
    private static Map<String, Object> readYamlMap(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            Object parsed = Yaml.read(in, Map.class);
            // The top level is copied into a LinkedHashMap so it can be changed and keeps key
            // order; nested maps are changed in place. A parsed list or scalar yields null.
            return parsed instanceof Map<?, ?> m ? new LinkedHashMap<>((Map<String, Object>) m) : null;
        } catch (IOException | RuntimeException unreadable) {
            log.warn("could not sanitise {} for transfer — copying it unchanged: {}", file, unreadable.toString());
            return null;
        }
    }

    private static byte[] writeYaml(Map<String, Object> value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Yaml.write(bytes, value);
        return bytes.toByteArray();
    }
}
