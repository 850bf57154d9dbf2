package mx.raldaro.runway.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mx.raldaro.runway.storage.AtomicFiles;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.Zips;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The admin layer's view of the plugin system: what is installed, what is running, what is
 * blocked and why, plus the install/enable/disable/uninstall operations the admin UI drives.
 * This is a facade over {@link PluginLoader} / {@link PluginResolution} / {@link PluginContextInitializer};
 * {@code list()} derives the NEXT-boot state from them rather than re-implementing any of it.
 *
 * <p>Operations are filesystem-and-descriptor actions only (install, enable/disable, uninstall)
 * plus {@link #retry} (dropping a quarantine marker). Nothing here alters the running context,
 * so every operation's effect becomes visible after a restart. Enable and disable share one
 * write method that edits the descriptor's {@code enabled} line.
 *
 * <p>Storage-traversal safety: {@link #retry} vets its id with {@link PathSafety#isSafeId}, and
 * uploaded zips are extracted with a per-entry bounded copy ({@link Zips#copyBounded}) that
 * rejects any entry resolving outside its destination (Zip Slip).
 */
@Service
public class PluginAdminService {

    private static final Logger log = LoggerFactory.getLogger(PluginAdminService.class);
    private static final String DESCRIPTOR = "plugin.yml";

    private final StorageLayout layout;
    private final RunningPlugins runningPlugins;
    private final long maxEntryBytes;
    private final ContributionGuard guard;
    private final PluginCompliance compliance;
    /** The jar fingerprint and refusals of the last throwaway surface check, so a page load whose
     * plugin set has not changed reuses that verdict instead of re-running the check. */
    private volatile SurfaceMemo surfaceMemo;

    /**
     * Constructor with an explicit per-entry extraction cap and no guard or compliance checker
     * (the health columns read "clean" and no warnings are shown).
     */
    public PluginAdminService(StorageLayout layout, RunningPlugins runningPlugins, long maxEntryBytes) {
        this(layout, runningPlugins, maxEntryBytes, null, null);
    }

    /** Spring-managed constructor: the per-entry extraction cap is a property and bounds the
     * DECOMPRESSED bytes of each archive entry. */
    @Autowired
    public PluginAdminService(StorageLayout layout, RunningPlugins runningPlugins,
                              @Value("${runway.plugins.max-entry-bytes:134217728}") long maxEntryBytes,
                              ContributionGuard guard, PluginCompliance compliance) {
        this.layout = layout;
        this.runningPlugins = runningPlugins;
        this.maxEntryBytes = maxEntryBytes;
        this.guard = guard;
        this.compliance = compliance;
    }

    /**
     * NEXT-boot resolution: quarantine markers → linkage scan ({@code logBlocks=false}) → resolve.
     * The linkage scan reports the plugins that link against the host into {@code linksHost}.
     * Plugins refused by the context-surface check are then blocked as well and resolution runs
     * again.
     */
    private PluginResolution.Result resolveNextBoot(List<LoadedPlugin> discovered, java.util.Set<String> linksHost) {
        // A mutable copy, because the surface refusals found below are merged into it before the
        // second resolve.
        Map<String, String> preBlocked = new java.util.LinkedHashMap<>(
                PluginQuarantine.blocked(layout.external(), discovered, false));
        PluginContextInitializer.scanLinkage(discovered, PluginAdminService.class.getClassLoader(),
                preBlocked, linksHost, /* logBlocks */ false);
        PluginResolution.Result resolution = PluginResolution.resolve(discovered, preBlocked);
        // The context-surface rules, evaluated in a throwaway loader over the current jars and
        // memoized by the jar fingerprint of the loadable set.
        Map<String, String> surface = surfaceRefusals(resolution.loadable());
        // With no surface refusals, the first resolution is final and the second pass is skipped.
        if (surface.isEmpty()) return resolution;
        // putIfAbsent keeps an existing reason, so a plugin already blocked by a quarantine marker
        // or the linkage scan keeps that reason instead of the surface one. The first resolution's
        // loadable set was computed without these blocks, so it cannot be returned as is.
        surface.forEach(preBlocked::putIfAbsent);
        return PluginResolution.resolve(discovered, preBlocked);
    }

    /**
     * One memoized verdict of the {@link PluginContextInitializer#surfaceRefusalsInThrowawayLoader}
     * pass, keyed by the jar fingerprint of the plugins it checked. Replaced as a whole, so the
     * two fields are always read together.
     */
    private record SurfaceMemo(List<String> fingerprint, Map<String, String> refusals) {
    }

    /** Memoized surface-refusal pass over {@code loadable} (see {@link PluginContextInitializer#jarFingerprint}). */
    private Map<String, String> surfaceRefusals(List<LoadedPlugin> loadable) {
        List<String> fingerprint = PluginContextInitializer.jarFingerprint(loadable);
        // The volatile field is read once, so the fingerprint compared and the refusals returned
        // come from the same memo even if another thread replaces it in between.
        SurfaceMemo memo = surfaceMemo;
        // List equality: the same fingerprint entries in the same order. Any difference re-runs
        // the throwaway check.
        if (memo != null && memo.fingerprint().equals(fingerprint)) {
            return memo.refusals();
        }
        Map<String, String> refusals = PluginContextInitializer
                .surfaceRefusalsInThrowawayLoader(loadable, PluginAdminService.class.getClassLoader());
        // The memo stores an immutable copy. Concurrent misses may each run the check, and the
        // later write wins.
        surfaceMemo = new SurfaceMemo(fingerprint, Map.copyOf(refusals));
        return refusals;
    }

    /**
     * Every installation row: present folders (discovered + malformed) plus ids running but
     * since removed — an uninstalled-not-restarted plugin must be VISIBLE or the operator has
     * no way to see its unloading coming. Sorted by id for a stable page.
     */
    public List<PluginInstallation> list() {
        Path root = layout.plugins();
        Set<String> folders = PluginLoader.installedPluginIds(root);
        List<LoadedPlugin> discovered = PluginLoader.discover(root);

        // Filled by resolveNextBoot with the ids that link against the host.
        Set<String> linkage = new java.util.HashSet<>();
        PluginResolution.Result resolution = resolveNextBoot(discovered, linkage);
        Set<String> loadableNext = ids(resolution.loadable());
        Map<String, String> blockedNext = resolution.blocked();
        Set<String> runningNow = ids(runningPlugins.installed());
        Map<String, List<String>> requiredBy = dependentsByTarget(discovered);

        // The TreeSet gives the by-id order of the page.
        Set<String> allIds = new TreeSet<>(folders);
        allIds.addAll(runningNow); // running plugins whose folder was removed still get a row
        List<PluginInstallation> rows = new ArrayList<>(allIds.size());
        for (String id : allIds) {
            rows.add(row(root, id, folders.contains(id), runningNow.contains(id),
                    loadableNext.contains(id), blockedNext.get(id), requiredBy.getOrDefault(id, List.of()),
                    linkage.contains(id)));
        }
        return List.copyOf(rows);
    }

    private PluginInstallation row(Path root, String id, boolean present, boolean loaded,
                                   boolean loadableNext, String blockedReason,
                                   List<String> requiredBy, boolean linksHost) {
        // absentButRunning reports well-formed and enabled, so a removed-but-running plugin skips
        // MALFORMED and DISABLED. Its status comes from its running state instead.
        Classification classification = present ? classify(root, id) : Classification.absentButRunning();
        boolean enabledOnDisk = classification.enabled();
        boolean wellFormed = classification.wellFormed();
        // Example: a folder removed while its plugin runs has loaded=true and loadableNext=false.
        // drift is true, so the row reads PENDING rather than LOADED.
        boolean drift = loadableNext != loaded;

        PluginStatus status;
        // Order is precedence: MALFORMED beats BLOCKED, and BLOCKED beats DISABLED. A disabled
        // plugin that is also blocked shows BLOCKED. PENDING covers both "running but leaving" and
        // "loadable next but not running".
        if (present && !wellFormed) status = PluginStatus.MALFORMED;
        else if (blockedReason != null) status = PluginStatus.BLOCKED;
        else if (present && !enabledOnDisk) status = PluginStatus.DISABLED;
        else if (loaded && !drift) status = PluginStatus.LOADED;
        else status = PluginStatus.PENDING;

        boolean hasSettings = classification.descriptor() != null
                && !classification.descriptor().settings().isEmpty();
        // Health and warnings only apply to a plugin running in THIS context; the guard and the
        // compliance checker are absent when the service is built without them.
        ContributionGuard.PluginHealth health = loaded && guard != null
                ? guard.health(id) : ContributionGuard.PluginHealth.CLEAN;
        List<String> warnings = loaded && compliance != null ? compliance.warnings(id) : List.of();
        // Quarantined only while a marker exists AND the plugin is blocked for that quarantine —
        // a plugin blocked for another reason wears that reason.
        boolean quarantined = present && PluginQuarantine.read(layout.external(), id).isPresent()
                && blockedReason != null && blockedReason.startsWith("quarantined");
        return new PluginInstallation(id, classification.name(id), classification.version(),
                enabledOnDisk, wellFormed, loaded, present, blockedReason, classification.malformedReason(),
                requiredBy, status, drift, hasSettings, EssentialAllowlist.contains(id),
                health.failures(), health.lastError(), health.lastErrorAt(), health.degraded(),
                warnings, linksHost, quarantined);
    }

    /**
     * True when the NEXT-boot desired plugin set differs from what is running — the banner the
     * admin timeline shows so an installed-but-inert plugin is never silent.
     */
    public boolean restartRequired() {
        Path root = layout.plugins();
        // throwaway sink: the banner needs only the boolean, not the linkage report
        Set<String> loadableNext = ids(resolveNextBoot(PluginLoader.discover(root), new java.util.HashSet<>()).loadable());
        Set<String> runningNow = ids(runningPlugins.installed());
        // Only the id sets are compared: a plugin set with the same ids as the running one reads
        // as no restart needed.
        return !loadableNext.equals(runningNow);
    }

    /**
     * The ids of INSTALLED plugins that hard-require {@code id} — what uninstalling it would
     * strand.
     */
    public List<String> requiredBy(String id) {
        return dependentsByTarget(PluginLoader.discover(layout.plugins())).getOrDefault(id, List.of());
    }

    /**
     * True when the plugin ships an admin UI block ({@code templates/admin.html}). Existence
     * only — no fragment is compiled or rendered here.
     */
    public boolean hasAdminFragment(String id) {
        return Files.isRegularFile(layout.pluginDir(id).resolve("templates").resolve("admin.html"));
    }

    /** True when the plugin ships an APP admin template ({@code templates/admin-app.html}). */
    public boolean hasAppAdminFragment(String id) {
        return Files.isRegularFile(
                layout.pluginDir(id).resolve("templates").resolve("admin-app.html"));
    }

    /**
     * The plugin's descriptor as the parser reads it, or empty when there is none or it cannot
     * be parsed.
     */
    public Optional<PluginDescriptor> descriptor(String id) {
        Path folder = layout.pluginDir(id);
        Path descriptorFile = folder.resolve(DESCRIPTOR);
        if (!Files.isRegularFile(descriptorFile)) return Optional.empty();
        try {
            // RuntimeException also covers the UncheckedIOException that parse throws on a read
            // failure.
            return Optional.of(parse(descriptorFile));
        } catch (RuntimeException unreadable) {
            // a descriptor that cannot be read is treated as absent
            return Optional.empty();
        }
    }

    // ----- install / enable / uninstall (descriptor-and-filesystem actions; live context untouched) -----

    /**
     * Install a plugin from an uploaded zip ({@code plugin.yml} at the root or inside one
     * wrapper folder). The archive is extracted bounded and traversal-safe into a temp dir, its
     * descriptor is VALIDATED, then the content moves into a same-parent staging dir and
     * replaces any existing version.
     *
     * @return the installed descriptor
     * @throws IllegalArgumentException on an archive entry escaping the extraction root, a
     *                                  descriptor that fails validation, an essential plugin, or
     *                                  an archive with no {@code plugin.yml}
     */
    public PluginDescriptor install(InputStream zip) {
        // Scratch space for extraction only. The finally block sweeps it whether the install
        // succeeds or throws.
        Path staging = createTempDir("runway-plugin-install");
        try {
            extractZip(zip, staging);
            Path descriptorFile = findDescriptor(staging);
            if (descriptorFile == null) {
                throw new IllegalArgumentException("uploaded archive contains no plugin.yml");
            }

            PluginDescriptor descriptor = parse(descriptorFile);
            // Validation happens before anything touches the plugins folder, so a rejected archive
            // leaves the installed plugins as they were.
            descriptor.validate();

            // Checked after validate, so the id tested is one that passed validation.
            if (EssentialAllowlist.contains(descriptor.id())) {
                // the essential floor is delivered by the installer from seed/, never uploaded
                throw new IllegalArgumentException("plugin '" + descriptor.id()
                        + "' is Runway's essential security-floor plugin; it is delivered with each " +
                        "Runway release by the installer, never uploaded from the console. To repair or " +
                        "replace it, copy seed/plugins/" + descriptor.id() + "/ from the Runway home " +
                        "over external/plugins/" + descriptor.id() + "/ (or re-run the release's " +
                        "installer) and restart");
            }

            // The plugin content (the descriptor's directory) lands in a sibling staging dir,
            // then replaces the existing folder. A rename is preferred; the copy fallback is
            // not atomic.
            String id = descriptor.id();
            // For a flat zip this is the staging dir itself, and for a wrapper folder it is that
            // folder. When a flat zip's rename succeeds, staging no longer exists and the final
            // sweep finds nothing to delete.
            Path contentRoot = descriptorFile.getParent();
            Path target = layout.pluginDir(id);
            mkdirs(target.getParent());
            // A sibling of the target, so the final rename stays within one parent directory.
            Path incoming = target.resolveSibling(id + ".installing");
            // Clears a leftover .installing folder from an earlier failed attempt. Files.move and
            // the copy fallback both fail on an existing destination.
            deleteRecursively(incoming);
            moveTree(contentRoot, incoming);
            // swap: out with any existing version, then the validated content moves in
            deleteRecursively(target);
            moveTree(incoming, target);

            // the install replaced the bytes a quarantine marker refused — a fresh install gets a
            // fresh verdict at the next boot
            if (PluginQuarantine.clear(layout.external(), id)) {
                log.info("cleared the quarantine marker of plugin '{}' (a new build was installed)", id);
            }
            log.info("installed plugin '{}' v{} (applies on restart)", id, descriptor.version());
            return descriptor;
        } finally {
            deleteRecursively(staging); // sweep of the extraction scratch
        }
    }

    /**
     * Flip a plugin's {@code enabled} flag by replacing the descriptor's {@code enabled:} line
     * (or appending one). One write method serves both enable and disable. Effective after
     * restart.
     */
    public void setEnabled(String id, boolean enabled) {
        // Only disabling is refused for essential plugins; enabling one is allowed.
        if (!enabled && EssentialAllowlist.contains(id)) {
            throw new IllegalArgumentException("plugin '" + id + "' is an essential security-floor plugin " +
                    "and cannot be disabled — it provides the platform's abuse/brute-force protection");
        }
        Path file = requireFolder(id).resolve(DESCRIPTOR);
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("plugin '" + id + "' has no plugin.yml");
        }
        List<String> lines = readLines(file);
        String replacement = "enabled: " + enabled;
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            // Matches a whole line, case-insensitively, with the key at column 0. An indented
            // nested "enabled:" is not touched, and only the first match is replaced.
            if (lines.get(i).matches("(?i)enabled\\s*:.*")) {
                lines.set(i, replacement);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            // With no top-level enabled key, one is appended at the end of the file.
            lines.add(replacement);
        }
        // readAllLines strips the line terminators. The file is rewritten with "\n" endings and a
        // trailing newline, whatever endings it had before.
        writeLines(file, lines);
        log.info("plugin '{}' {} (applies on restart)", id, enabled ? "enabled" : "disabled");
    }

    /**
     * Clear a plugin's quarantine marker so the next boot tries it again. The id is vetted
     * before it reaches the filesystem, and no plugin folder has to exist.
     *
     * @return true when a marker existed and was cleared
     */
    public boolean retry(String id) {
        // This path needs no installed folder, so the id is vetted here before it names a marker
        // file.
        if (!PathSafety.isSafeId(id)) {
            throw new IllegalArgumentException("unsafe plugin id: " + id);
        }
        boolean cleared = PluginQuarantine.clear(layout.external(), id);
        if (cleared) {
            log.info("cleared the quarantine marker of plugin '{}' — it will be tried again on the next boot", id);
        }
        return cleared;
    }

    /** Remove the plugin's folder; takes effect at the next boot, while its code is still running now. */
    public void uninstall(String id) {
        if (EssentialAllowlist.contains(id)) {
            throw new IllegalArgumentException("plugin '" + id + "' is an essential security-floor plugin " +
                    "and cannot be uninstalled from the console");
        }
        Path folder = requireFolder(id);
        // The running plugin is untouched. list() still shows it through runningNow until the
        // restart.
        deleteRecursively(folder);
        log.info("uninstalled plugin '{}' (applies on restart)", id);
    }

    // ----- classification -----

    /**
     * One read of an installed folder: whether it is well-formed, whether it is enabled, the
     * parsed descriptor (if any), and the malformed reason (the failure message itself).
     */
    private record Classification(boolean wellFormed, boolean enabled, PluginDescriptor descriptor,
                                  String malformedReason) {

        /** A row whose folder vanished while RunningPlugins still maps it. */
        static Classification absentButRunning() {
            return new Classification(true, true, null, null);
        }

        String name(String id) {
            return descriptor != null && descriptor.name() != null && !descriptor.name().isBlank()
                    ? descriptor.name() : id;
        }

        String version() {
            return descriptor != null && descriptor.version() != null ? descriptor.version() : "?";
        }
    }

    /**
     * Classify the folder for {@code id}. A folder is WELL-FORMED exactly when it carries a
     * parsable, validating descriptor whose id IS the folder's name.
     */
    private Classification classify(Path root, String id) {
        Path folder = root.resolve(id);
        Path file = folder.resolve(DESCRIPTOR);
        if (!Files.isRegularFile(file)) {
            return new Classification(false, false, null, "no plugin.yml");
        }
        PluginDescriptor descriptor;
        try {
            descriptor = parse(file);
        } catch (RuntimeException e) {
            return new Classification(false, false, null, "unreadable plugin.yml: " + rootMessage(e));
        }
        try {
            descriptor.validate();
        } catch (RuntimeException e) {
            // invalid descriptor: malformed, with its enabled flag carried through
            return new Classification(false, descriptor.isEnabled(), descriptor, rootMessage(e));
        }
        // Example: folder "foo" holding a descriptor with id "bar" is malformed with the reason
        // "descriptor id 'bar' ≠ folder name 'foo'".
        if (!descriptor.id().equals(id)) {
            // a descriptor whose id differs from its folder name is malformed
            return new Classification(false, descriptor.isEnabled(), descriptor,
                    "descriptor id '" + descriptor.id() + "' ≠ folder name '" + id + "'");
        }
        return new Classification(true, descriptor.isEnabled(), descriptor, null);
    }

    // ----- helpers -----

    /**
     * target → the installed plugins that hard-require it, for EVERY entry — what uninstalling the
     * target would strand.
     */
    private static Map<String, List<String>> dependentsByTarget(List<LoadedPlugin> discovered) {
        Map<String, List<String>> out = new java.util.LinkedHashMap<>();
        for (LoadedPlugin plugin : discovered) {
            for (PluginRequirement requirement : plugin.descriptor().requirements()) {
                // Keys may be ids that are not installed. A plugin appears once per requirement
                // entry that names the target.
                out.computeIfAbsent(requirement.id(), k -> new ArrayList<>()).add(plugin.id());
            }
        }
        // Each dependent list is sorted, then frozen.
        out.replaceAll((target, dependents) -> {
            dependents.sort(java.util.Comparator.naturalOrder());
            return List.copyOf(dependents);
        });
        return out;
    }

    /**
     * The installed folder for {@code id}, or fail — the shared front of every operation that
     * acts on an INSTALLED plugin.
     */
    private Path requireFolder(String id) {
        Path folder = layout.pluginDir(id);
        if (!Files.isDirectory(folder)) {
            throw new IllegalArgumentException("no plugin installed with id '" + id + "'");
        }
        return folder;
    }

    private static PluginDescriptor parse(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            return PluginDescriptor.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException("reading " + file, e);
        }
    }

    private static Set<String> ids(List<LoadedPlugin> plugins) {
        Set<String> ids = new java.util.HashSet<>();
        plugins.forEach(plugin -> ids.add(plugin.id()));
        return ids;
    }

    private static String rootMessage(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        // An exception with no message falls back to toString, which is at least the class name.
        return root.getMessage() == null ? root.toString() : root.getMessage();
    }

    // ----- safe archive plumbing -----

    /**
     * Extract {@code zip} into {@code destRoot}: every entry must resolve inside the root, and
     * each file entry is copied through {@link Zips#copyBounded} with the per-entry cap.
     */
    private void extractZip(InputStream zip, Path destRoot) {
        // The root is normalized so startsWith below compares like forms.
        Path normalizedRoot = destRoot.toAbsolutePath().normalize();
        try (ZipInputStream zin = new ZipInputStream(zip, StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // normalize collapses "..", so "../x" lands outside the root and is refused.
                // Path.startsWith compares whole name elements, so a sibling such as "<root>2"
                // does not pass.
                Path resolved = normalizedRoot.resolve(entry.getName()).normalize();
                if (!resolved.startsWith(normalizedRoot)) {
                    throw new IllegalArgumentException("archive entry escapes the extraction root: "
                            + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(resolved);
                } else {
                    // A file may arrive before its directory entry, or with none at all, so its
                    // parent is created here.
                    Files.createDirectories(resolved.getParent());
                    // newOutputStream truncates, so a later entry with the same name overwrites an
                    // earlier one.
                    try (OutputStream out = Files.newOutputStream(resolved)) {
                        // The cap applies to each entry, not to the archive total.
                        Zips.copyBounded(zin, out, maxEntryBytes);
                    }
                }
                zin.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("extracting uploaded plugin archive", e);
        }
    }

    /**
     * Locate {@code plugin.yml}: at the archive root (a flat zip) or one level in (a wrapper
     * folder). The sorted scan keeps a multi-folder archive's pick reproducible across
     * filesystems.
     */
    private static Path findDescriptor(Path root) {
        Path atRoot = root.resolve(DESCRIPTOR);
        if (Files.isRegularFile(atRoot)) return atRoot;
        try (Stream<Path> entries = Files.list(root)) {
            // Only one level of wrapper folder is searched. Deeper nesting yields null, and the
            // sorted order decides which folder wins when several carry a plugin.yml.
            for (Path child : entries.filter(Files::isDirectory).sorted().toList()) {
                Path candidate = child.resolve(DESCRIPTOR);
                if (Files.isRegularFile(candidate)) return candidate;
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException("scanning uploaded archive for plugin.yml", e);
        }
    }

    /**
     * Move the tree into its final home: try a rename first, fall back to copying where the
     * move fails.
     */
    private static void moveTree(Path from, Path to) {
        try {
            // Files.move without options fails on an existing target, and fails for a non-empty
            // directory across file stores. In both cases the copy below runs and the source is
            // left in place.
            Files.move(from, to);
        } catch (IOException atomicFailed) {
            copyTree(from, to);
        }
    }

    private static void copyTree(Path from, Path to) {
        try (Stream<Path> walk = Files.walk(from)) {
            // The sorted order puts each directory before its contents, so parents exist before
            // their children are copied.
            for (Path source : walk.sorted().toList()) {
                // The destination is resolved by string, so paths from different filesystem
                // providers can be combined.
                Path destination = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    // Without REPLACE_EXISTING, an existing destination file fails the copy.
                    Files.copy(source, destination);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("copying plugin tree into place", e);
        }
    }

    private static void deleteRecursively(Path path) {
        // NOFOLLOW_LINKS means a dangling symlink still counts as present. A missing path is a
        // no-op.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order deletes children before their parents, so every directory is empty by
            // the time it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    throw new UncheckedIOException("deleting " + p, e);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException("deleting " + path, e);
        }
    }

    private static void mkdirs(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("creating " + dir, e);
        }
    }

    private static Path createTempDir(String prefix) {
        try {
            return Files.createTempDirectory(prefix);
        } catch (IOException e) {
            throw new UncheckedIOException("creating a temp dir", e);
        }
    }

    private static List<String> readLines(Path file) {
        try {
            return new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("reading " + file, e);
        }
    }

    private static void writeLines(Path file, List<String> lines) {
        try {
            AtomicFiles.write(file, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("writing " + file, e);
        }
    }

    /**
     * Vet a plugin id before it composes a filesystem path, through the shared
     * {@link PathSafety#requireSafeId} gate.
     */
    String safeId(String id) {
        return PathSafety.requireSafeId(id);
    }
}
