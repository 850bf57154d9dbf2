package mx.raldaro.runway.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers plugin folders under a root directory, validates each descriptor, and lists the
 * <em>loadable</em> set. The loader itself starts nothing.
 *
 * <p>Per-plugin first-wins: two folders sharing a descriptor {@code id} load only the first;
 * a folder with an unreadable or invalid descriptor is skipped without blocking the rest.
 */
public final class PluginLoader {

    private static final Logger log = LoggerFactory.getLogger(PluginLoader.class);
    private static final String DESCRIPTOR = "plugin.yml";

    private PluginLoader() {
    }

    /**
     * Scans the plugins directory and returns the loadable plugins.
     *
     * @param root the plugins directory; {@code null} or absent → no plugins
     * @return loadable plugins (descriptor valid, {@code enabled}, id matching its directory), one per id
     */
    public static List<LoadedPlugin> discover(Path root) {
        // A null root, a missing path or a plain file all mean no plugins, not an error.
        if (root == null || !Files.isDirectory(root)) {
            return List.of();
        }
        List<Path> dirs;
        // Files.list holds the directory open until the stream is closed, hence
        // try-with-resources.
        try (Stream<Path> entries = Files.list(root)) {
            // Files.list order is unspecified. Sorting by folder name makes discovery order, and
            // so order()'s tie-breaking, repeatable.
            dirs = entries.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .toList();
        } catch (IOException e) {
            // Only a failure to list the root aborts discovery. Problems inside one folder just
            // skip that folder.
            throw new UncheckedIOException("listing plugins under " + root, e);
        }

        // Insertion order keeps the sorted folder order in the returned list.
        Map<String, LoadedPlugin> byId = new LinkedHashMap<>();
        for (Path dir : dirs) {
            Path descriptorFile = dir.resolve(DESCRIPTOR);
            if (!Files.isRegularFile(descriptorFile)) {
                continue; // not a plugin folder
            }
            LoadedPlugin loaded = tryLoad(dir, descriptorFile);
            // putIfAbsent keeps the first plugin for an id; the later one is dropped with a
            // warning.
            if (loaded != null && byId.putIfAbsent(loaded.id(), loaded) != null) {
                log.warn("duplicate plugin id '{}' at {} — ignoring this one (first-wins)", loaded.id(), dir);
            }
        }
        return List.copyOf(byId.values());
    }

    /**
     * Returns the directory name of every plugin <em>folder</em> under the root: any directory holding a
     * {@code plugin.yml}, whether or not its descriptor parses, validates, is enabled, or matches
     * its directory. Superset of the ids {@link #discover(Path)} returns.
     */
    public static Set<String> installedPluginIds(Path root) {
        if (root == null || !Files.isDirectory(root)) {
            return Set.of();
        }
        try (Stream<Path> entries = Files.list(root)) {
            // Nothing is parsed or sorted here. The set has no defined order.
            return entries.filter(Files::isDirectory)
                    .filter(dir -> Files.isRegularFile(dir.resolve(DESCRIPTOR)))
                    .map(dir -> dir.getFileName().toString())
                    .collect(Collectors.toUnmodifiableSet());
        } catch (IOException e) {
            throw new UncheckedIOException("listing plugin folders under " + root, e);
        }
    }

    /**
     * Returns null for every skip reason; discover treats null as "skip this folder".
     */
    private static LoadedPlugin tryLoad(Path dir, Path descriptorFile) {
        PluginDescriptor descriptor;
        try (InputStream in = Files.newInputStream(descriptorFile)) {
            descriptor = PluginDescriptor.read(in);
        } catch (Exception e) {
            log.warn("skipping plugin at {}: unreadable plugin.yml ({})", dir, e.getMessage());
            return null;
        }
        try {
            descriptor.validate();
        } catch (RuntimeException e) {
            log.warn("skipping plugin at {}: invalid descriptor ({})", dir, e.getMessage());
            return null;
        }
        // A disabled plugin is normal, so it is logged at info rather than warn.
        if (!descriptor.isEnabled()) {
            log.info("plugin '{}' is disabled — skipping", descriptor.id());
            return null;
        }
        String dirName = dir.getFileName().toString();
        // Exact, case-sensitive match: id "Blog" in folder "blog" is skipped.
        if (!descriptor.id().equals(dirName)) {
            log.warn("skipping plugin at {}: descriptor id '{}' does not match its directory name '{}'",
                    dir, descriptor.id(), dirName);
            return null;
        }
        return new LoadedPlugin(descriptor, dir);
    }

    /**
     * Builds a shared classloader over each plugin's <b>own</b> jars ({@code <installDir>/*.jar}) and its
     * {@code <installDir>/lib/*.jar}.
     *
     * @param loadable the loadable plugins, from {@link #discover(Path)}
     * @param parent   the result's parent, and the fallback when no plugin ships a jar
     * @return a {@link URLClassLoader} over the plugin jars, or {@code parent} when there are none
     */
    public static ClassLoader classLoaderFor(List<LoadedPlugin> loadable, ClassLoader parent) {
        // URLs go per plugin in loadable order, root jars before lib jars. A URLClassLoader
        // searches its URLs in order, so an earlier jar shadows a later one defining the same
        // class.
        List<URL> urls = new ArrayList<>();
        // Jar file name → first path seen; the loader is flat, so a jar name bundled twice is warned about.
        Map<String, Path> seenJars = new LinkedHashMap<>();
        for (LoadedPlugin plugin : loadable) {
            collectJars(plugin.installDir(), urls, seenJars);
            collectJars(plugin.installDir().resolve("lib"), urls, seenJars);
        }
        if (urls.isEmpty()) {
            return parent;                              // nothing to make visible; never build an empty loader
        }
        // A URLClassLoader asks its parent first, so classes visible to parent win over plugin
        // copies.
        return new URLClassLoader("runway-plugins", urls.toArray(URL[]::new), parent);
    }

    /** Adds every {@code *.jar} directly under {@code dir} (no recursion). */
    private static void collectJars(Path dir, List<URL> urls, Map<String, Path> seenJars) {
        // A plugin without a lib folder adds nothing here.
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> entries = Files.list(dir)) {
            // Sorting by name makes the URL order within a folder repeatable.
            entries.filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(jar -> {
                        // Duplicates are detected by file name only. Both jars are still added to
                        // urls, and the earlier one wins lookups.
                        Path prior = seenJars.putIfAbsent(jar.getFileName().toString(), jar);
                        if (prior != null) {
                            log.warn("two plugins bundle the library jar '{}' ({} and {}) — the shared "
                                    + "classloader keeps only one; move it into a library-provider plugin "
                                    + "to avoid a silent version clash", jar.getFileName(), prior, jar);
                        }
                        urls.add(toUrl(jar));
                    });
        } catch (IOException e) {
            throw new UncheckedIOException("listing jars under " + dir, e);
        }
    }

    private static URL toUrl(Path jar) {
        try {
            return jar.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException("bad jar URL: " + jar, e);
        }
    }

    /**
     * Orders the loadable plugins so every plugin follows its {@code requires:} providers. Input order
     * breaks ties. A requirement on a plugin that is not in the loadable set is ignored. A cycle among
     * the loadable set is logged and the input order is returned unchanged.
     */
    public static List<LoadedPlugin> order(List<LoadedPlugin> loadable) {
        // Requirements resolve only within the loadable set.
        Map<String, LoadedPlugin> byId = new LinkedHashMap<>();
        for (LoadedPlugin p : loadable) {
            byId.put(p.id(), p);
        }
        List<LoadedPlugin> ordered = new ArrayList<>(loadable.size());
        Set<String> done = new HashSet<>();
        Set<String> onPath = new HashSet<>();
        // One-element array so the recursive visit can set the flag.
        boolean[] cycle = {false};
        for (LoadedPlugin p : loadable) {
            visit(p, byId, done, onPath, ordered, cycle);
        }
        if (cycle[0]) {
            log.warn("requires: cycle among loadable plugins — keeping discovery order");
            // The input list itself is returned, not a copy.
            return loadable;
        }
        return List.copyOf(ordered);
    }

    private static void visit(LoadedPlugin plugin, Map<String, LoadedPlugin> byId, Set<String> done,
                              Set<String> onPath, List<LoadedPlugin> out, boolean[] cycle) {
        if (done.contains(plugin.id())) {
            return;
        }
        // onPath is the current depth-first chain. Meeting an id already on it means a back edge.
        if (!onPath.add(plugin.id())) {
            cycle[0] = true;                            // back edge = a requires-cycle through the loadable set
            return;
        }
        // Recursion depth grows with the longest requires-chain.
        for (PluginRequirement r : plugin.descriptor().requirements()) {
            LoadedPlugin dep = byId.get(r.id());
            if (dep != null) {                          // a non-loadable dep won't constrain the order
                visit(dep, byId, done, onPath, out, cycle);
            }
        }
        // Leaving the chain before emitting lets a shared provider be reached twice without a
        // false cycle. A requires B and C, both require D: the result is D, B, C, A.
        onPath.remove(plugin.id());
        if (done.add(plugin.id())) {
            out.add(plugin);
        }
    }
}
