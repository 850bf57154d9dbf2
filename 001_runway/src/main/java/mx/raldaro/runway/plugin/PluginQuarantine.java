package mx.raldaro.runway.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.AtomicFiles;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.Yaml;
import mx.raldaro.runway.wizard.Restarter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionOverrideException;

/**
 * Boot-loop protection for plugins that break the platform's startup.
 *
 * <p>The defence is three cooperating pieces:
 * <ol>
 *   <li><b>Attribution.</b> A refresh failure's cause chain is walked for the shapes a
 *       plugin defect leaves ({@link BeanDefinitionOverrideException},
 *       {@link BeanCreationException}, {@link BeanDefinitionStoreException}); the
 *       offending plugin is resolved through {@link PluginOwnership}. An
 *       {@link EssentialAllowlist essential} plugin is never attributed.</li>
 *   <li><b>The marker.</b> The offender is recorded as a {@link Marker} (id, version,
 *       content digest) under {@code <externalRoot>/plugin-quarantine/}; the next boot
 *       {@link #blocked blocks} that exact plugin version and build. A new version or
 *       different jars lift the block; {@link #clear} removes a marker explicitly.</li>
 *   <li><b>Relaunch.</b> After recording a marker, {@link #exitCodeAfterFailure}
 *       reports exit code 42 so the supervisor relaunches the process.</li>
 * </ol>
 */
public final class PluginQuarantine {

    /**
     * The marker file name is the plugin id plus ".yml", so a plugin whose id fails
     * PathSafety.isSafeId can never be quarantined, blocked or cleared.
     */
    private static final Logger log = LoggerFactory.getLogger(PluginQuarantine.class);

    /** Directory under external storage holding the markers. */
    public static final String DIR = "plugin-quarantine";

    /** Process-wide record of the plugin id THIS boot quarantined, or {@code null}. */
    private static volatile String quarantinedThisBoot;

    /** One quarantine marker file. */
    public record Marker(String id, String version, String sha256, String reason, String at) {}

    private PluginQuarantine() {}

    /**
     * The plugins to exclude this boot: every candidate whose marker matches its
     * CURRENT version AND CURRENT content digest, mapped to a reason line for the
     * console. A marker whose version or digest no longer matches is stale — the
     * defective build was replaced — and is cleared; the new build earns a boot test.
     *
     * @param externalRoot the external directory, or {@code null} (no storage → no blocks)
     * @param candidates   the installed plugins the filter would otherwise load
     */
    public static Map<String, String> blocked(Path externalRoot, List<LoadedPlugin> candidates) {
        return blocked(externalRoot, candidates, true);
    }

    /**
     * {@link #blocked(Path, List)} with control over whether stale markers are cleared.
     */
    public static Map<String, String> blocked(Path externalRoot, List<LoadedPlugin> candidates,
            boolean clearStale) {
        Map<String, String> blocked = new LinkedHashMap<>();
        for (LoadedPlugin plugin : candidates) {
            Optional<Marker> marker = read(externalRoot, plugin.id());
            if (marker.isEmpty()) {
                continue;
            }
            Marker m = marker.get();
            String digest = digest(plugin.installDir());
            // Both the version and the jar digest must match, so rebuilding jars under the same
            // version number also lifts the block.
            if (plugin.descriptor().version().equals(m.version()) && digest.equals(m.sha256())) {
                blocked.put(plugin.id(),
                        "quarantined: it broke the platform's startup at " + m.at()
                                + " (" + m.reason()
                                + "). Install a fixed version, or use Retry on the plugins screen, then restart.");
            } else if (clearStale) {
                // A different version or different jars are installed: clearing the
                // marker lets the new build earn a boot test.
                log.info("plugin '{}' was quarantined as v{}; v{} (or different jars) is installed now"
                        + " \u2014 clearing the stale quarantine marker",
                        plugin.id(), m.version(), plugin.descriptor().version());
                // Clearing here deletes the marker before this boot finishes, so a later failure
                // of the new build must be attributed afresh to be quarantined again.
                clear(externalRoot, plugin.id());
            }
        }
        return blocked;
    }

    /**
     * The marker for {@code pluginId}, or empty (absent, unreadable, or no storage — an
     * unreadable marker never blocks).
     */
    public static Optional<Marker> read(Path externalRoot, String pluginId) {
        Path file = markerFile(externalRoot, pluginId);
        // A missing marker and an unreadable one look the same to callers, so a corrupt file never
        // blocks a plugin.
        if (file == null || !Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try (InputStream in = Files.newInputStream(file)) {
            return Optional.ofNullable(Yaml.read(in, Marker.class));
        } catch (IOException | RuntimeException unreadable) {
            log.warn("ignoring an unreadable quarantine marker {}: {}", file, unreadable.toString());
            return Optional.empty();
        }
    }

    /**
     * Deletes a plugin's marker (idempotent). Re-enabling an UNCHANGED jar needs this,
     * since a matching marker would block it again.
     *
     * @return {@code true} when a marker existed and was removed
     */
    public static boolean clear(Path externalRoot, String pluginId) {
        Path file = markerFile(externalRoot, pluginId);
        try {
            // Idempotent: a missing file or no storage returns false. Only a real delete failure
            // throws.
            return file != null && Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException("deleting quarantine marker " + file, e);
        }
    }

    /**
     * Writes the offender's marker and arms the relaunch exit code. Writing the marker
     * is best-effort: on an I/O fault the error is logged and no relaunch is armed.
     */
    public static void quarantine(Path externalRoot, LoadedPlugin plugin, String reason) {
        Path file = markerFile(externalRoot, plugin.id());
        if (file == null) {
            return; // no storage, or an unsafe id
        }
        Marker marker = new Marker(plugin.id(), plugin.descriptor().version(),
                digest(plugin.installDir()), oneLine(reason), Instant.now().toString());
        try {
            // The parent directory may not exist on the first quarantine.
            Files.createDirectories(file.getParent());
            AtomicFiles.write(file, out -> Yaml.write(out, marker));
        } catch (IOException e) {
            log.error("could not write the quarantine marker for plugin '{}' \u2014 the next boot"
                    + " will try it again", plugin.id(), e);
            return;
        }
        // Armed only after the marker is written. Relaunching without a marker would load the same
        // plugin and fail the same way.
        quarantinedThisBoot = plugin.id();
        log.error("plugin '{}' v{} broke the platform's startup and is QUARANTINED: {}. The marker {}"
                + " makes the next boot load without it; exiting with code {} so the supervisor relaunches.",
                plugin.id(), plugin.descriptor().version(), marker.reason(), file,
                Restarter.RESTART_EXIT_CODE);
    }

    /**
     * The exit code to use for a context failure if this boot quarantined a plugin
     * (42). Empty when this boot quarantined no plugin.
     */
    public static OptionalInt exitCodeAfterFailure() {
        // 42 is the code the supervisor relaunches on. Any other failure leaves the exit code to
        // the caller.
        return quarantinedThisBoot == null ? OptionalInt.empty() : OptionalInt.of(Restarter.RESTART_EXIT_CODE);
    }

    /** The id quarantined this boot, if any. */
    static Optional<String> quarantinedThisBoot() {
        return Optional.ofNullable(quarantinedThisBoot);
    }

    /** Clears the per-process record. Tests only. */
    static void resetForTests() {
        quarantinedThisBoot = null;
    }

    /**
     * Walks a context-refresh failure's cause chain for a plugin's fingerprint and
     * resolves the plugin to quarantine:
     * <ul>
     *   <li>{@link BeanDefinitionOverrideException}: the definition being registered is
     *       tried first; the existing definition only when the first has no plugin
     *       owner.</li>
     *   <li>{@link BeanCreationException} and {@link BeanDefinitionStoreException}: the
     *       named bean's definition in {@code beanFactory} decides.</li>
     * </ul>
     * Each {@link Throwable} is visited once; the deepest attributable cause wins. An
     * essential plugin is never returned.
     */
    public static Optional<LoadedPlugin> attribute(Throwable failure,
            ConfigurableListableBeanFactory beanFactory, PluginOwnership ownership,
            ClassLoader classLoader) {
        LoadedPlugin found = null;
        Set<Throwable> seen = new HashSet<>();
        // seen.add stops the walk if a cause chain loops back on itself, so each Throwable is
        // inspected at most once.
        for (Throwable t = failure; t != null && seen.add(t); t = t.getCause()) {
            LoadedPlugin here = null;
            if (t instanceof BeanDefinitionOverrideException clash) {
                here = ownerOf(clash.getBeanDefinition(), ownership, classLoader)
                        .or(() -> ownerOf(clash.getExistingDefinition(), ownership, classLoader))
                        .orElse(null);
            } else if (t instanceof BeanCreationException creation) {
                if (creation.getBeanName() != null) {
                    here = ownerOfBean(creation.getBeanName(), beanFactory, ownership, classLoader)
                            .orElse(null);
                }
            } else if (t instanceof BeanDefinitionStoreException store) {
                if (store.getBeanName() != null) {
                    here = ownerOfBean(store.getBeanName(), beanFactory, ownership, classLoader)
                            .orElse(null);
                }
            }
            if (here != null) {
                // Later iterations are deeper causes, so overwriting keeps the deepest
                // attributable one.
                found = here;
            }
        }
        if (found == null) {
            return Optional.empty();
        }
        // The essential check runs on the final pick only. If the deepest owner is essential,
        // nothing is returned, even when a shallower cause named another plugin.
        if (EssentialAllowlist.contains(found.id())) {
            return Optional.empty();
        }
        return Optional.of(found);
    }

    /**
     * The plugin owning {@code beanName}'s definition in {@code beanFactory}, or empty
     * when there is no factory or no such definition.
     */
    private static Optional<LoadedPlugin> ownerOfBean(String beanName,
            ConfigurableListableBeanFactory beanFactory, PluginOwnership ownership,
            ClassLoader classLoader) {
        if (beanFactory == null || !beanFactory.containsBeanDefinition(beanName)) {
            return Optional.empty();
        }
        return ownerOf(beanFactory.getBeanDefinition(beanName), ownership, classLoader);
    }

    /** Resolves one definition to its plugin owner — or empty when it has none. */
    static Optional<LoadedPlugin> ownerOf(BeanDefinition definition,
            PluginOwnership ownership, ClassLoader classLoader) {
        if (definition == null) {
            return Optional.empty();
        }
        // The factory method's declaring class is tried before the bean class.
        String declaring = null;
        if (definition instanceof AnnotatedBeanDefinition annotated
                && annotated.getFactoryMethodMetadata() != null) {
            declaring = annotated.getFactoryMethodMetadata().getDeclaringClassName();
        }
        // The factory method's class comes first: a bean declared by a plugin's configuration
        // class may have a bean class from the host or a library.
        for (String candidate : new String[] {declaring, definition.getBeanClassName()}) {
            if (candidate == null) {
                continue;
            }
            try {
                // initialize=false resolves the class without running its static initializers, so
                // attribution cannot trigger plugin code.
                Class<?> type = Class.forName(candidate, false, classLoader);
                PluginOwnership.Owner owner = ownership.ownerOf(type);
                if (owner.kind() == PluginOwnership.Owner.Kind.PLUGIN) {
                    return Optional.of(owner.plugin());
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                // unresolvable class: try the next candidate
            }
        }
        return Optional.empty();
    }

    /** {@code <externalRoot>/plugin-quarantine/<id>.yml}, or null for no storage or an unsafe id. */
    private static Path markerFile(Path externalRoot, String pluginId) {
        if (externalRoot == null || pluginId == null || !PathSafety.isSafeId(pluginId)) {
            return null;
        }
        // Example: a root "external" and the id "foo" give external/plugin-quarantine/foo.yml.
        return externalRoot.resolve(DIR).resolve(pluginId + ".yml");
    }

    /**
     * The marker's content digest: SHA-256 over the install directory's jars, each
     * contributed as {@code name NUL bytes} in path-sorted order. Any change to any jar
     * changes the digest. Empty when the directory is missing, holds no jar, or cannot
     * be read.
     */
    static String digest(Path installDir) {
        if (installDir == null || !Files.isDirectory(installDir)) {
            return "";
        }
        try (Stream<Path> entries = Files.list(installDir)) {
            List<Path> jars = entries
                    .filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .filter(Files::isRegularFile)
                    .sorted()
                    .toList();
            if (jars.isEmpty()) {
                return "";
            }
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (Path jar : jars) {
                sha.update(jar.getFileName().toString().getBytes(StandardCharsets.UTF_8));
                // The NUL separates a file name from its bytes, so "a.jar" plus content "x" does
                // not hash like a name and content that merely concatenate the same way.
                sha.update((byte) 0);
                // Each jar is read whole into memory.
                sha.update(Files.readAllBytes(jar));
            }
            return HexFormat.of().formatHex(sha.digest());
        } catch (IOException | NoSuchAlgorithmException unreadable) {
            return "";
        }
    }

    /** A failure reason safe to persist and print: one line, bounded length. */
    private static String oneLine(String text) {
        String flat = text == null ? "unknown" : text.replace('\n', ' ').replace('\r', ' ');
        // Example: a 600-character reason is stored as its first 500 characters plus an ellipsis,
        // 501 characters in all.
        return flat.length() <= 500 ? flat : flat.substring(0, 500) + "\u2026";
    }
}
