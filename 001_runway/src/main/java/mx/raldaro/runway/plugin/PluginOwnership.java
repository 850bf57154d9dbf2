package mx.raldaro.runway.plugin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Answers "which plugin did this class come from?" by the class's code source rather than by the
 * caller's thread-context classloader.
 *
 * <p>Resolution, per code-source jar:
 * <ol>
 *   <li>a jar directly under some loaded plugin's install dir → that plugin ({@link Owner.Kind#PLUGIN});</li>
 *   <li>a jar under a loaded plugin's {@code lib/} → that plugin ({@link Owner.Kind#LIBRARY});</li>
 *   <li>otherwise, or when the code source is not a local file → no owner.</li>
 * </ol>
 * Results are memoized per class.
 */
@Component
public class PluginOwnership {

    private static final Logger log = LoggerFactory.getLogger(PluginOwnership.class);

    /**
     * Optional lazy source for the runtime; {@code null} in the fixed-index form. It is first consulted
     * when the index is needed, not at construction.
     */
    private final ObjectProvider<PluginRuntime> runtimeProvider;
    /**
     * Volatile for the double-checked locking in index(). It is written once and never replaced.
     */
    private volatile Index index;

    /** Ownership result: the kind of owner and the plugin, if any. */
    public record Owner(Kind kind, LoadedPlugin plugin) {

        public enum Kind { PLUGIN, LIBRARY, NONE }

        static final Owner NONE_OWNER = new Owner(Kind.NONE, null);

        public Optional<String> pluginId() {
            // A LIBRARY owner carries its plugin but still reports no plugin id.
            return kind == Kind.PLUGIN ? Optional.of(plugin.id()) : Optional.empty();
        }
    }

    /**
     * Entries are never evicted. A class's owner is fixed once looked up, which matches the index
     * being built only once.
     */
    private final Map<Class<?>, Owner> memo = new ConcurrentHashMap<>();

    /** The production form: resolves the {@link PluginRuntime} bean lazily, on first use. */
    public PluginOwnership(ObjectProvider<PluginRuntime> runtimeProvider) {
        this.runtimeProvider = runtimeProvider;
    }

    /** Fixed-index form: ownership exactly as seen from {@code runtime}, built eagerly. */
    public static PluginOwnership of(PluginRuntime runtime) {
        // A null provider means index() never consults a runtime. The index set below is the only
        // one.
        PluginOwnership ownership = new PluginOwnership(null);
        // A null runtime gives an empty index, so every class resolves to no owner.
        ownership.index = Index.build(runtime == null ? List.of() : runtime.loaded());
        return ownership;
    }

    /**
     * The typed owner of {@code type}. Only a plugin-owned jar yields a plugin id; a library
     * owner is still returned for callers that need to tell it apart.
     */
    public Owner ownerOf(Class<?> type) {
        // Handled before the memo because ConcurrentHashMap rejects null keys.
        if (type == null) {
            return Owner.NONE_OWNER;
        }
        // Spring's getUserClass unwraps CGLIB subclasses, so a proxy is attributed to the jar of
        // the class it wraps.
        Class<?> user = ClassUtils.getUserClass(type);
        return memo.computeIfAbsent(user, this::lookup);
    }

    /** The id of the plugin whose own jar holds {@code type}, or empty when none. */
    public Optional<String> pluginIdOf(Class<?> type) {
        return ownerOf(type).pluginId();
    }

    /**
     * The plugin's position in the loaded order. A plugin not in the index reports
     * {@link Integer#MAX_VALUE}.
     */
    public int loadIndex(String pluginId) {
        // MAX_VALUE sorts unknown plugins after every loaded one.
        return index().loadOrder.getOrDefault(pluginId, Integer.MAX_VALUE);
    }

    /** The loaded plugin for {@code pluginId} if it is in the index. */
    public Optional<LoadedPlugin> plugin(String pluginId) {
        return Optional.ofNullable(index().byId.get(pluginId));
    }

    /** The loaded plugins, in load order. */
    public List<LoadedPlugin> loaded() {
        return index().loaded;
    }

    private Owner lookup(Class<?> type) {
        Path jar = codeSourceOf(type);
        if (jar == null) {
            return Owner.NONE_OWNER; // no local file code source
        }
        Index current = index();
        // An own-jar match wins over a lib match for the same real path.
        LoadedPlugin own = current.ownJars.get(jar);
        if (own != null) {
            return new Owner(Owner.Kind.PLUGIN, own);
        }
        LoadedPlugin library = current.libJars.get(jar);
        return library != null ? new Owner(Owner.Kind.LIBRARY, library) : Owner.NONE_OWNER;
    }

    /** The loaded-plugin index, built once on first use. */
    private Index index() {
        // The local copy avoids a second volatile read on the fast path.
        Index current = index;
        if (current == null) {
            synchronized (this) {
                current = index;
                if (current == null) {
                    // The provider is consulted only here. If no runtime is available at that
                    // moment, an empty index is built and kept.
                    PluginRuntime runtime = runtimeProvider == null ? null : runtimeProvider.getIfAvailable();
                    current = Index.build(runtime == null ? List.of() : runtime.loaded());
                    index = current;
                }
            }
        }
        return current;
    }

    /** The absolute, symlink-resolved path of {@code type}'s code source, or {@code null} if none. */
    static Path codeSourceOf(Class<?> type) {
        try {
            ProtectionDomain domain = type.getProtectionDomain();
            CodeSource source = domain == null ? null : domain.getCodeSource();
            URL location = source == null ? null : source.getLocation();
            // Only file: URLs qualify. A classes directory is a file URL too, but its path never
            // matches a jar key.
            if (location == null || !"file".equals(location.getProtocol())) {
                return null; // no code source or not a file URL — no plugin jar
            }
            return realPath(Path.of(location.toURI()));
        } catch (SecurityException | URISyntaxException | IllegalArgumentException unknown) {
            return null;
        }
    }

    /** Canonical form so a jar reached via a symlink still resolves to its plugin dir. */
    private static Path realPath(Path path) {
        try {
            // toRealPath resolves symlinks but needs the file to exist. Otherwise the absolute,
            // normalized path is used unresolved.
            return path.toRealPath();
        } catch (IOException missing) {
            return path.toAbsolutePath().normalize();
        }
    }

    private record Index(Map<Path, LoadedPlugin> ownJars,
                         Map<Path, LoadedPlugin> libJars,
                         Map<String, LoadedPlugin> byId,
                         Map<String, Integer> loadOrder,
                         List<LoadedPlugin> loaded) {

        /** Builds the jar↔plugin maps from the loaded plugins. */
        static Index build(List<LoadedPlugin> loaded) {
            Map<Path, LoadedPlugin> own = new HashMap<>();
            Map<Path, LoadedPlugin> lib = new HashMap<>();
            Map<String, LoadedPlugin> byId = new HashMap<>();
            Map<String, Integer> order = new HashMap<>();
            // Zero-based: the third loaded plugin gets 2.
            int position = 0;
            for (LoadedPlugin plugin : loaded) {
                byId.put(plugin.id(), plugin);
                order.put(plugin.id(), position++);
                for (Path jar : jarsIn(plugin.installDir())) {
                    own.putIfAbsent(jar, plugin); // first plugin wins on a clashing jar
                }
                for (Path jar : jarsIn(plugin.installDir().resolve("lib"))) {
                    // Same first-wins rule for library jars.
                    lib.putIfAbsent(jar, plugin);
                }
            }
            // Keys are real paths, the same form codeSourceOf returns, so lookups compare like
            // with like.
            return new Index(Collections.unmodifiableMap(own), Collections.unmodifiableMap(lib),
                    Collections.unmodifiableMap(byId), Collections.unmodifiableMap(order), List.copyOf(loaded));
        }

        /** The direct {@code *.jar} children of {@code dir}; empty when absent or unlistable. */
        private static List<Path> jarsIn(Path dir) {
            if (dir == null || !Files.isDirectory(dir)) {
                return List.of();
            }
            try (Stream<Path> entries = Files.list(dir)) {
                // Unlike the loader's jar scan, this keeps only regular files and maps them to
                // real paths.
                return entries.filter(p -> p.getFileName().toString().endsWith(".jar"))
                        .filter(file -> Files.isRegularFile(file))
                        .map(PluginOwnership::realPath)
                        .toList();
            } catch (IOException e) {
                // A listing failure only leaves that folder's jars unowned instead of failing the
                // whole build.
                log.warn("could not list plugin jars under {}: {}", dir, e.toString());
                return List.of();
            }
        }
    }
}
