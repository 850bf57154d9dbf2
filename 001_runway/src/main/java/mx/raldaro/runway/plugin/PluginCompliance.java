package mx.raldaro.runway.plugin;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Runs the after-refresh plugin surface check ({@link PluginSurfaceCheck#afterRefresh}) once all
 * singletons exist. Plugins that break the Spring-context rules are quarantined and boot fails
 * with a {@link SurfaceViolationException}. When the check itself cannot run, the error is
 * logged and every checked plugin gets a warning for the plugins page instead.
 */
@Component
public class PluginCompliance implements SmartInitializingSingleton {

    private static final Logger log = LoggerFactory.getLogger(PluginCompliance.class);

    private final ObjectProvider<PluginRuntime> runtimeProvider;
    private final PluginOwnership ownership;
    private final ConfigurableListableBeanFactory beanFactory;
    private final Environment environment;

    /**
     * Thrown from {@link #afterSingletonsInstantiated} — which runs inside context
     * {@code refresh()} — when plugins were quarantined, so callers can tell this failure from
     * other startup failures.
     */
    public static final class SurfaceViolationException extends IllegalStateException {
        SurfaceViolationException(String message) {
            super(message);
        }
    }

    /** Per-plugin warning reasons, keyed by plugin id. */
    private volatile Map<String, List<String>> warnings = Map.of();

    public PluginCompliance(ObjectProvider<PluginRuntime> runtimeProvider,
                            PluginOwnership ownership,
                            ConfigurableListableBeanFactory beanFactory,
                            Environment environment) {
        this.runtimeProvider = runtimeProvider;
        this.ownership = ownership;
        this.beanFactory = beanFactory;
        this.environment = environment;
    }

    @Override
    public void afterSingletonsInstantiated() {
        PluginRuntime runtime = runtimeProvider.getIfAvailable();
        // With no runtime or no loaded plugins, nothing is checked and no warnings are recorded.
        if (runtime == null || runtime.loaded().isEmpty()) return;

        // When the check cannot run, boot continues: the failure is logged and every plugin
        // that would have been checked (neither library-only nor essential) carries a warning.
        Map<String, List<String>> violations;
        try {
            violations = PluginSurfaceCheck.afterRefresh(beanFactory, ownership, runtime.classLoader());
        } catch (RuntimeException | LinkageError nonVerdict) {
            log.error("the after-refresh plugin surface check could not run; plugins were NOT checked for component-scanned beans this boot", nonVerdict);
            Map<String, List<String>> notes = new java.util.LinkedHashMap<>();
            runtime.loaded().stream()
                    .filter(p -> !p.isLibraryOnly() && !EssentialAllowlist.contains(p.id()))
                    .forEach(p -> notes.put(p.id(), List.of(
                            "the after-refresh rule check could not run: " + nonVerdict)));
            // The whole map is replaced in one write, so readers see either the old map or the new
            // one.
            this.warnings = Map.copyOf(notes);
            return;
        }
        if (violations.isEmpty()) return;

        // Quarantine each violating plugin before failing the refresh, so the next boot skips it.
        Path external = Path.of(environment.getProperty("runway.storage.external", "external"));
        StringBuilder message = new StringBuilder("plugins broke the Spring-context rules and were quarantined:");
        violations.forEach((id, problems) -> {
            String reason = PluginContextInitializer.surfaceReason(problems);
            // A marker is written only for a violating id found among the loaded plugins, but the
            // message lists every violating id.
            runtime.loaded().stream().filter(p -> p.id().equals(id)).findFirst()
                    .ifPresent(plugin -> PluginQuarantine.quarantine(external, plugin, reason));
            message.append(' ').append(id).append(" (").append(reason).append(')');
        });
        // Markers are already on disk when refresh fails, so the next boot blocks these plugins.
        throw new SurfaceViolationException(message.toString());
    }

    /** Warning reasons for a plugin — empty when it has none. */
    public List<String> warnings(String pluginId) {
        return warnings.getOrDefault(pluginId, List.of());
    }

    /** All plugins with warnings. */
    public Map<String, List<String>> all() {
        // Both Map.of and Map.copyOf give immutable maps, so callers cannot change the recorded
        // warnings.
        return warnings;
    }
}
