package mx.raldaro.runway.plugin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.protect.EdgeGuard;
import mx.raldaro.runway.protect.PermissiveEdgeGuard;
import mx.raldaro.runway.security.LoginAttemptGate;
import mx.raldaro.runway.security.LoginFormGuard;
import mx.raldaro.runway.security.PermissiveLoginAttemptGate;
import mx.raldaro.runway.security.PermissiveLoginFormGuard;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.service.PluginLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Runs plugin lifecycle hooks and arms the essential-plugin floor.
 *
 * <p>After all singletons are instantiated it resolves the {@link PluginRuntime} (or an empty one),
 * invokes each loaded plugin's {@link PluginLifecycle#started} hooks, and sets {@link EssentialFloor}
 * when an essential plugin failed or loaded without arming the security floor.
 *
 * <p>On shutdown ({@link DisposableBean#destroy()}) it runs the {@link PluginLifecycle#stopping} hooks
 * of the hooks that started, in reverse order.
 */
@Component
public class PluginManager implements SmartInitializingSingleton, DisposableBean, RunningPlugins {

    private static final Logger log = LoggerFactory.getLogger(PluginManager.class);

    private final ApplicationContext context;
    private final ObjectProvider<PluginRuntime> runtimeProvider;
    private final EssentialFloor essentialFloor;
    // The resolved security beans, read to check whether an essential plugin's override actually armed.
    private final ObjectProvider<EdgeGuard> edgeGuardProvider;
    private final ObjectProvider<LoginAttemptGate> loginGateProvider;
    private final ObjectProvider<LoginFormGuard> loginFormGuardProvider;
    private final ObjectProvider<PluginLifecycle> lifecycleProvider;
    private final ObjectProvider<ContributionGuard> guardProvider;
    /**
     * Used as a stack: push on start, pop on shutdown, so stopping runs in reverse start order.
     */
    private final Deque<Runnable> stopHooks = new ArrayDeque<>();
    /**
     * Volatile because installed() may read it from other threads. It stays null until
     * afterSingletonsInstantiated, and installed() returns empty meanwhile.
     */
    private volatile PluginRuntime runtime;

    public PluginManager(ApplicationContext context,
                         ObjectProvider<PluginRuntime> runtimeProvider,
                         EssentialFloor essentialFloor,
                         ObjectProvider<EdgeGuard> edgeGuardProvider,
                         ObjectProvider<LoginAttemptGate> loginGateProvider,
                         ObjectProvider<LoginFormGuard> loginFormGuardProvider,
                         ObjectProvider<PluginLifecycle> lifecycleProvider,
                         ObjectProvider<ContributionGuard> guardProvider) {
        this.context = context;
        this.runtimeProvider = runtimeProvider;
        this.essentialFloor = essentialFloor;
        this.edgeGuardProvider = edgeGuardProvider;
        this.loginGateProvider = loginGateProvider;
        this.loginFormGuardProvider = loginFormGuardProvider;
        this.lifecycleProvider = lifecycleProvider;
        this.guardProvider = guardProvider;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // With no runtime bean, an empty runtime over the context classloader is used, so runtime
        // is never null afterwards.
        runtime = runtimeProvider.getIfAvailable(() -> PluginRuntime.empty(context.getClassLoader()));
        // With no guard bean, a standalone guard is used.
        ContributionGuard guard = guardProvider.getIfAvailable(ContributionGuard::standalone);
        Map<String, List<PluginLifecycle>> hooksByPlugin = lifecyclesByPlugin(guard);

        // Fire each loaded plugin's started hook and remember its stopping hook (LIFO on shutdown).
        // Both run through the guard; a stopping hook is registered only when its started hook succeeded.
        for (LoadedPlugin plugin : runtime.loaded()) {
            PluginInfo info = PluginScopedServices.infoOf(plugin);
            // Hooks owned by an id that is not in runtime.loaded() never fire.
            for (PluginLifecycle hook : hooksByPlugin.getOrDefault(plugin.id(), List.of())) {
                // Key is plugin id plus hook class, e.g. "blog:p.StartHook", suffixed ".started"
                // or ".stopping".
                String key = plugin.id() + ":" + hook.getClass().getName();
                boolean started = guard.run(hook, ContributionGuard.Axis.LIFECYCLE, key + ".started",
                        () -> hook.started(info));
                // A hook whose started run returns false never gets its stopping hook run.
                if (started) {
                    stopHooks.push(() -> guard.run(hook, ContributionGuard.Axis.LIFECYCLE,
                            key + ".stopping", hook::stopping));
                }
            }
        }
        if (!stopHooks.isEmpty()) {
            // The count is of hooks that started, not of plugins.
            log.info("started {} plugin lifecycle hook(s)", stopHooks.size());
        }

        // Essential-plugin floor: trip it if an essential load failed, or if an essential plugin
        // loaded but its @Primary security override did not actually arm.
        essentialFloor.set(runtime.essentialFailed() || essentialPluginLoadedButFloorNotArmed());
    }

    /**
     * Groups {@link PluginLifecycle} beans by the plugin that owns them, as reported by the guard.
     * Hooks owned by the kernel rather than a plugin's own jar are ignored.
     */
    private Map<String, List<PluginLifecycle>> lifecyclesByPlugin(ContributionGuard guard) {
        Map<String, List<PluginLifecycle>> byPlugin = new LinkedHashMap<>();
        // orderedStream keeps bean order, so each plugin's hooks fire in that order.
        lifecycleProvider.orderedStream().forEach(hook -> {
            String owner = guard.pluginOf(hook);
            // Only an owner of exactly "kernel" is dropped. Every other owner becomes a key.
            if ("kernel".equals(owner)) {
                log.warn("ignoring PluginLifecycle {}: it is not loaded from a plugin's own jar",
                        hook.getClass().getName());
                return;
            }
            byPlugin.computeIfAbsent(owner, id -> new ArrayList<>()).add(hook);
        });
        return byPlugin;
    }

    /** True iff an allowlisted essential plugin loaded but the security floor is not actually armed. */
    private boolean essentialPluginLoadedButFloorNotArmed() {
        // Only allowlisted ids count as essential here.
        boolean essentialLoaded = runtime.loaded().stream()
                .anyMatch(p -> EssentialAllowlist.contains(p.id()));
        if (!essentialLoaded) {
            return false;
        }
        EdgeGuard edgeGuard = edgeGuardProvider.getIfAvailable();
        LoginAttemptGate loginGate = loginGateProvider.getIfAvailable();
        LoginFormGuard formGuard = loginFormGuardProvider.getIfAvailable();
        // A missing bean or a permissive default bean means the override did not resolve → fail closed.
        boolean armed = edgeGuard != null && !(edgeGuard instanceof PermissiveEdgeGuard)
                && loginGate != null && !(loginGate instanceof PermissiveLoginAttemptGate)
                && formGuard != null && !(formGuard instanceof PermissiveLoginFormGuard);
        if (!armed) {
            log.error("essential plugin loaded but its @Primary EdgeGuard/LoginAttemptGate/LoginFormGuard "
                    + "override did not arm the security floor — entering fail-closed degraded mode");
        }
        // True trips the floor.
        return !armed;
    }

    @Override
    public void destroy() {
        while (!stopHooks.isEmpty()) {
            // Each hook is popped before it runs, so a second destroy call runs nothing again.
            stopHooks.pop().run();
        }
    }

    @Override
    public List<LoadedPlugin> installed() {
        // Reads the volatile field once so the null check and the use see the same value.
        PluginRuntime current = runtime;
        return current == null ? List.of() : current.loaded();
    }
}
