package mx.raldaro.runway.plugin;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotatedBeanDefinitionReader;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.FileSystemResource;

/**
 * Discovers external plugins, registers each one's {@code mainClass} as a bean of
 * the context, and publishes the resulting {@link PluginRuntime}. Runs before the
 * context refresh, so bean definitions are made against a plugin-aware class
 * loader. Wizard mode skips discovery and publishes an empty runtime.
 */
public class PluginContextInitializer
        implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final Logger log = LoggerFactory.getLogger(PluginContextInitializer.class);

    static final String ROOT_PROPERTY = "runway.plugins.root";
    static final String EXTERNAL_PROPERTY = "runway.storage.external";
    static final String APP_MASTER_PROPERTY = "runway.security.app-master-id"; // absent or blank ⇒ wizard

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        // Runs before refresh, so everything registered here exists before any bean definition is
        // processed.
        ConfigurableListableBeanFactory beanFactory = context.getBeanFactory();
        Environment env = context.getEnvironment();

        String appMaster = env.getProperty(APP_MASTER_PROPERTY);
        if (appMaster == null || appMaster.isBlank()) {
            // Wizard mode: plugin discovery is skipped and an empty runtime is published.
            log.info("WIZARD mode (no {}) — skipping plugin discovery", APP_MASTER_PROPERTY);
            // The empty runtime keeps runtimeOf and the singleton bean available in wizard mode
            // too.
            publish(context, PluginRuntime.empty(context.getClassLoader()));
            return;
        }

        Path root = pluginsRoot(env);
        // Ids installed under the plugins root; an installed essential plugin that
        // does not end up registered puts the runtime into degraded mode.
        Set<String> installedIds = PluginLoader.installedPluginIds(root);
        // Plugin settings join the environment before any plugin bean is created.
        loadPluginSettings(context, Path.of(env.getProperty(EXTERNAL_PROPERTY, "external"), "plugin-settings"),
                installedIds);
        // Discovery comes after plugin settings are loaded, so those settings are already in the
        // environment when plugin beans are created.
        List<LoadedPlugin> discovered = PluginLoader.discover(root);

        if (discovered.isEmpty()) {
            // No plugins discovered: still publish a runtime, and still flag an
            // installed essential plugin that failed to load.
            boolean essentialFailed = computeEssentialFailed(installedIds, List.of(), List.of(), Map.of());
            // With nothing registered, every installed id on the allowlist is reported, and any
            // one of them sets the degraded flag.
            publish(context, new PluginRuntime(List.of(), context.getClassLoader(), Map.of(), essentialFailed));
            return;
        }

        warnIfDevtoolsClassLoader(context.getClassLoader());

        // Plugins quarantined under the external dir start out blocked.
        Path external = Path.of(env.getProperty(EXTERNAL_PROPERTY, "external"));
        // A mutable copy, because the linkage scan and the surface check both add entries to it
        // below.
        Map<String, String> preBlocked = new LinkedHashMap<>(PluginQuarantine.blocked(external, discovered));

        // Linkage scan over the raw discovered plugins; its block reasons join the pre-blocked set.
        scanLinkage(discovered, context.getClassLoader(), preBlocked, new HashSet<>(), true);

        // Dependency/conflict resolution spans the whole set; the loadable plugins
        // are applied in dependency order. Blocked plugins contribute no beans.
        PluginResolution.Result resolution = PluginResolution.resolve(discovered, preBlocked);
        List<LoadedPlugin> ordered = PluginLoader.order(resolution.loadable());

        // The context's own loader is the parent, so host classes stay visible to plugin classes.
        ClassLoader pluginClassLoader = PluginLoader.classLoaderFor(ordered, context.getClassLoader());

        // Plugins whose configuration breaks the surface rules are blocked, and the
        // plugin class loader is rebuilt without them.
        Map<String, String> surfaceRefusals = surfaceRefusals(ordered, pluginClassLoader);
        if (!surfaceRefusals.isEmpty()) {
            surfaceRefusals.forEach(preBlocked::putIfAbsent); // an earlier block reason wins
            // Resolution is rerun over the full discovered set rather than over the previous
            // loadable list, so the new blocks go through the same dependency and conflict
            // resolution as the earlier ones.
            resolution = PluginResolution.resolve(discovered, preBlocked);
            ordered = PluginLoader.order(resolution.loadable());
            // The first loader is closed before its replacement is built. closeQuietly leaves it
            // open when it is the context's own loader.
            closeQuietly(pluginClassLoader, context.getClassLoader());
            pluginClassLoader = PluginLoader.classLoaderFor(ordered, context.getClassLoader());
        }
        for (Map.Entry<String, String> entry : resolution.blocked().entrySet()) {
            log.warn("plugin '{}' is blocked: {}", entry.getKey(), entry.getValue());
        }

        // The context and bean factory load classes through the plugin loader from here on.
        context.setClassLoader(pluginClassLoader);
        beanFactory.setBeanClassLoader(pluginClassLoader);

        List<LoadedPlugin> registered = new ArrayList<>();
        // If this is false, nothing is registered, so every installed allowlisted plugin leads to
        // degraded mode.
        if (beanFactory instanceof BeanDefinitionRegistry registry) {
            AnnotatedBeanDefinitionReader reader = new AnnotatedBeanDefinitionReader(registry);
            for (LoadedPlugin plugin : ordered) {
                // A library plugin counts as registered, so an allowlisted library plugin never
                // triggers degraded mode.
                if (plugin.isLibraryOnly()) {
                    registered.add(plugin); // no configuration; its library classes stay on the loader
                    continue;
                }
                try {
                    // initialize=false: static initializers of the main class do not run during
                    // registration.
                    Class<?> mainClass = Class.forName(plugin.descriptor().mainClass(), false, pluginClassLoader);
                    // Id-namespaced bean name, so one plugin cannot displace another's bean.
                    reader.registerBean(mainClass, PluginSurfaceCheck.mainBeanName(plugin.id()));
                    registered.add(plugin);
                } catch (Throwable t) {
                    // Not only ClassNotFoundException: a LinkageError from a stale
                    // mainClass would otherwise abort the refresh. Skip the plugin.
                    log.warn("skipping plugin '{}': could not register mainClass {} ({})",
                            plugin.id(), plugin.descriptor().mainClass(), t.toString());
                }
            }
        } else {
            log.warn("bean factory is not a BeanDefinitionRegistry — cannot register plugin configurations");
        }

        log.info("plugins: {} registered, {} blocked", registered.size(), resolution.blocked().size());
        // Passing the final blocked map lets the essential-failure message name the block reason.
        boolean essentialFailed = computeEssentialFailed(installedIds, discovered, registered, resolution.blocked());
        publish(context, new PluginRuntime(registered, pluginClassLoader, resolution.blocked(), essentialFailed));
    }

    /**
     * Loads the main class of every non-library, non-essential plugin and runs the
     * pre-refresh surface check on it. Returns a refusal reason per failing plugin
     * id. A main class that cannot be loaded is left to the registration step.
     */
    static Map<String, String> surfaceRefusals(List<LoadedPlugin> ordered, ClassLoader pluginClassLoader) {
        Map<String, String> refused = new LinkedHashMap<>();
        for (LoadedPlugin plugin : ordered) {
            // Allowlisted plugins are exempt from the surface check and so are never refused here.
            if (plugin.isLibraryOnly() || EssentialAllowlist.contains(plugin.id())) {
                continue;
            }
            Class<?> mainClass;
            try {
                mainClass = Class.forName(plugin.descriptor().mainClass(), false, pluginClassLoader);
            } catch (ClassNotFoundException | LinkageError unloadable) {
                continue; // the registration loop logs and skips this plugin
            }
            List<String> problems;
            try {
                // Only the class is inspected here; no instance exists yet.
                problems = PluginSurfaceCheck.beforeRefresh(plugin.id(), mainClass);
            } catch (RuntimeException | LinkageError failure) {
                // A configuration that cannot be inspected blocks the plugin instead of aborting the boot.
                problems = List.of("its configuration could not be checked (" + failure + ")");
            }
            if (!problems.isEmpty()) {
                // All problems for one plugin collapse into a single reason string.
                refused.put(plugin.id(), surfaceReason(problems));
            }
        }
        return refused;
    }

    /** Runs {@link #surfaceRefusals} in a loader of its own, closed afterwards. */
    static Map<String, String> surfaceRefusalsInThrowawayLoader(List<LoadedPlugin> loadable, ClassLoader parent) {
        // Callers may pass the loadable set unordered; ordering happens here.
        List<LoadedPlugin> ordered = PluginLoader.order(loadable);
        ClassLoader loader = PluginLoader.classLoaderFor(ordered, parent);
        try {
            // Only strings are returned, so nothing loaded by the throwaway loader is used after
            // it is closed.
            return surfaceRefusals(ordered, loader);
        } finally {
            // Closed even when the check throws.
            closeQuietly(loader, parent);
        }
    }

    /**
     * One line per plugin (id, version, main class) followed by path, size and
     * modification time of each jar in its install dir and its {@code lib} dir.
     */
    static List<String> jarFingerprint(List<LoadedPlugin> plugins) {
        List<String> out = new ArrayList<>();
        for (LoadedPlugin plugin : plugins) {
            out.add(plugin.id() + "@" + plugin.descriptor().version() + "|" + plugin.descriptor().mainClass());
            // A missing install or lib directory adds no lines, and it is not an error.
            for (Path dir : List.of(plugin.installDir(), plugin.installDir().resolve("lib"))) {
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                try (Stream<Path> jars = Files.list(dir)) {
                    // Sorted because Files.list gives no defined order, so the same files always
                    // give the same lines.
                    for (Path jar : jars.filter(p -> p.getFileName().toString().endsWith(".jar"))
                            .sorted().toList()) {
                        // Identity is path, size and mtime only; file contents are not read.
                        out.add(jar + "|" + Files.size(jar) + "|" + Files.getLastModifiedTime(jar).toMillis());
                    }
                } catch (IOException unreadable) {
                    // An unreadable directory adds a marker line instead of failing the whole
                    // fingerprint.
                    out.add(dir + "|unreadable");
                }
            }
        }
        return List.copyOf(out);
    }

    static String surfaceReason(List<String> problems) {
        // For example, problems ["a", "b"] give "...(SPI 1.0): a; b. Install a release...".
        return "breaks the plugin rules for Runway's shared Spring context (SPI 1.0): " + String.join("; ", problems)
                + ". Install a release of this plugin that follows them.";
    }

    /**
     * Scans each discovered non-essential plugin for linkage against the host.
     * Plugins that link the host are added to {@code linksHost}; a block reason is
     * added to {@code preBlocked} unless the plugin is already blocked.
     */
    static void scanLinkage(List<LoadedPlugin> discovered, ClassLoader kernelLoader,
            Map<String, String> preBlocked, Set<String> linksHost, boolean logBlocks) {
        // Resolved once and shared by every plugin's scan.
        Predicate<String> spi = HostLinkageScanner.spiOf(kernelLoader);
        for (LoadedPlugin plugin : discovered) {
            if (EssentialAllowlist.contains(plugin.id())) {
                continue; // essential plugins are not scanned
            }
            HostLinkageScanner.Report report = HostLinkageScanner.scan(plugin, spi);
            if (report.linksHost()) {
                // A plugin can be recorded as linking the host without getting a block reason.
                linksHost.add(plugin.id());
            }
            String reason = report.blockReason();
            if (reason != null) {
                // An existing reason, such as a quarantine, is not overwritten.
                preBlocked.putIfAbsent(plugin.id(), reason);
                if (logBlocks) {
                    log.warn("plugin '{}' linkage scan: {}", plugin.id(), reason);
                }
            }
        }
    }

    private static void closeQuietly(ClassLoader loader, ClassLoader parent) {
        // The parent is never closed, and a loader that is not Closeable is left as it is.
        if (loader != parent && loader instanceof Closeable closeable) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Best-effort close.
            }
        }
    }

    /**
     * True when an installed plugin on {@link EssentialAllowlist} is not among the
     * registered plugins. The {@code essential} manifest flag is ignored (with a
     * warning) for plugins outside the allowlist.
     */
    private static boolean computeEssentialFailed(Set<String> installedIds, List<LoadedPlugin> discovered,
            List<LoadedPlugin> registered, Map<String, String> blocked) {
        Set<String> registeredIds = new HashSet<>();
        registered.forEach(p -> registeredIds.add(p.id()));
        // This only warns. The allowlist alone decides whether a plugin is essential.
        for (LoadedPlugin plugin : discovered) {
            if (plugin.descriptor().isEssential() && !EssentialAllowlist.contains(plugin.id())) {
                log.warn("plugin '{}' declares essential: true but is not on the security-floor allowlist — ignored",
                        plugin.id());
            }
        }
        boolean failed = false;
        // Installed ids are iterated, not discovered ones, so an allowlisted plugin that failed
        // discovery still counts.
        for (String installedId : installedIds) {
            if (!EssentialAllowlist.contains(installedId)) {
                continue;
            }
            if (!registeredIds.contains(installedId)) {
                log.error(essentialFailureMessage(installedId, blocked.get(installedId)));
                // The loop does not stop at the first failure, so every missing essential plugin
                // is logged.
                failed = true;
            }
        }
        return failed;
    }

    /**
     * The error line for an installed essential plugin that did not load: the
     * block reason when it was blocked, otherwise the other possible causes and
     * the allowlist's repair advice.
     */
    static String essentialFailureMessage(String id, String blockedReason) {
        String head = "essential plugin '" + id + "' is installed but failed to load — "
                + "entering fail-closed degraded mode (tenant pages answer 503). ";
        if (blockedReason != null) {
            return head + "Blocked: " + blockedReason;
        }
        return head + "It is disabled (enabled: false), its plugin.yml is malformed, or "
                + "its configuration could not be registered — see the lines above. "
                + EssentialAllowlist.repairAdvice(id);
    }

    // The runtime is registered as a singleton bean and also kept per context,
    // weakly, so it can be looked up by context without keeping the context alive.
    private static final Map<ConfigurableApplicationContext, PluginRuntime> RUNTIMES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static void publish(ConfigurableApplicationContext context, PluginRuntime runtime) {
        // Spring refuses a second singleton with this name, so initialize must run only once per
        // context.
        context.getBeanFactory().registerSingleton("runwayPluginRuntime", runtime);
        // The WeakHashMap compares contexts with equals and hashCode. The synchronized wrapper
        // guards concurrent lookups.
        RUNTIMES.put(context, runtime);
    }

    /** The runtime published for the given context, if any. */
    static Optional<PluginRuntime> runtimeOf(ConfigurableApplicationContext context) {
        // A null context, or one never initialized, gives an empty Optional.
        return Optional.ofNullable(context == null ? null : RUNTIMES.get(context));
    }

    /**
     * Registers {@code <plugin-settings>/<pluginId>.yml} files of installed plugins
     * as property sources whose keys are confined to the plugin's own
     * {@code runway.plugin.<pluginId>.} namespace. Files with unsafe names are
     * ignored; a world-writable directory is refused outright.
     */
    private static void loadPluginSettings(ConfigurableApplicationContext context, Path settingsDir,
            Set<String> installedIds) {
        // Having no settings directory is normal and adds no property sources.
        if (!Files.isDirectory(settingsDir)) {
            return;
        }
        // Checked before any file is read, so a world-writable directory contributes nothing at
        // all.
        if (isWorldWritable(settingsDir)) {
            log.error("plugin-settings dir {} is world-writable — refusing to load it as property sources "
                    + "(fix its permissions to owner/group-only)", settingsDir);
            return;
        }
        YamlPropertySourceLoader loader = new YamlPropertySourceLoader();
        List<PropertySource<?>> sources = new ArrayList<>();
        try (Stream<Path> files = Files.list(settingsDir)) {
            // Sorted so files are loaded in a stable name order.
            for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".yml"))
                    .sorted().toList()) {
                String base = file.getFileName().toString();
                // For example, "mail.yml" gives id "mail".
                String id = base.substring(0, base.length() - ".yml".length());
                if (!PathSafety.isSafeId(id)) {
                    log.warn("ignoring plugin-settings file with an unsafe name: {}", base);
                    continue;
                }
                // Only installed ids are accepted, so a file cannot create settings for a plugin
                // that is not present.
                if (!installedIds.contains(id)) {
                    // No installed plugin owns this file.
                    log.debug("not loading plugin-settings/{} as configuration: no installed plugin '{}'", base, id);
                    continue;
                }
                // YamlPropertySourceLoader returns one source per YAML document, so a
                // multi-document file adds several sources.
                for (PropertySource<?> loaded : loader.load("plugin-settings:" + base, new FileSystemResource(file))) {
                    sources.add(confinedTo(id, loaded));
                }
            }
        } catch (IOException e) {
            // A directory listing failure aborts context initialization rather than booting
            // without settings.
            throw new UncheckedIOException("reading plugin settings under " + settingsDir, e);
        }
        MutablePropertySources propertySources = context.getEnvironment().getPropertySources();
        // Below the OS environment, so environment variables keep priority over file-based settings.
        String anchor = StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME;
        for (PropertySource<?> source : sources) {
            if (propertySources.contains(anchor)) {
                // Each addAfter inserts directly below the anchor, so later sources end up above
                // earlier ones. With documents d1 and d2, the order becomes env, d2, d1, and d2
                // wins on a shared key.
                propertySources.addAfter(anchor, source);
            } else {
                // Without the anchor, the sources go last in file order, at the lowest priority.
                propertySources.addLast(source);
            }
        }
        if (!sources.isEmpty()) {
            log.info("loaded {} plugin-settings property source(s)", sources.size());
        }
    }

    /**
     * Keep only the keys inside {@code runway.plugin.<pluginId>.}; drop the rest
     * with a warning that names them. Non-enumerable sources contribute nothing.
     * Values containing {@code ${} are kept as literals.
     */
    static PropertySource<?> confinedTo(String pluginId, PropertySource<?> loaded) {
        // The trailing dot matters. For id "mail", "runway.plugin.mail.host" is kept, but
        // "runway.plugin.mailer.host" is dropped.
        String prefix = "runway.plugin." + pluginId + ".";
        Map<String, Object> kept = new LinkedHashMap<>();
        List<String> dropped = new ArrayList<>();
        if (loaded instanceof EnumerablePropertySource<?> enumerable) {
            for (String name : enumerable.getPropertyNames()) {
                if (name.startsWith(prefix)) {
                    kept.put(name, literal(enumerable.getProperty(name)));
                } else {
                    dropped.add(name);
                }
            }
        }
        if (!dropped.isEmpty()) {
            log.warn("plugin-settings/{}.yml: ignoring {} key(s) outside {}: {}",
                    pluginId, dropped.size(), prefix + "*", dropped);
        }
        // The loaded source's name is kept, so the originating file stays visible in the
        // environment.
        return new MapPropertySource(loaded.getName(), kept);
    }

    /** Text containing a placeholder is kept as a literal, so it is not resolved. */
    private static Object literal(Object value) {
        // Only text values are checked. Other types pass through unchanged.
        if (value instanceof CharSequence text && text.toString().contains("${")) {
            return PlaceholderText.literal(text.toString());
        }
        return value;
    }

    /**
     * True when the directory's POSIX permissions allow others to write. A
     * non-POSIX file system or an unreadable directory counts as not world-writable.
     */
    private static boolean isWorldWritable(Path dir) {
        try {
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(dir);
            return perms.contains(PosixFilePermission.OTHERS_WRITE);
        } catch (UnsupportedOperationException | IOException notPosixOrUnreadable) {
            // If permissions cannot be read, the check passes and the directory is loaded.
            return false; // non-POSIX FS or unreadable: nothing to assert here
        }
    }

    /** Resolve the plugins root through the storage layout. */
    static Path pluginsRoot(Environment env) {
        return StorageLayout.resolvePluginsRoot(
                env.getProperty(ROOT_PROPERTY),
                Path.of(env.getProperty(EXTERNAL_PROPERTY, "external")));
    }

    private static void warnIfDevtoolsClassLoader(ClassLoader classLoader) {
        // Matched by class name, so no compile-time dependency on DevTools is needed.
        if (classLoader != null && classLoader.getClass().getName().contains("RestartClassLoader")) {
            log.warn("running under the Spring DevTools restart classloader — plugin classes "
                    + "may not resolve; always test plugins against the packaged jar, never a devtools run");
        }
    }
}
