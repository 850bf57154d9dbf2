package mx.raldaro.runway.plugin;

import java.nio.file.Path;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;

/**
 * The failure half of {@link PluginQuarantine}: when the application fails to start
 * while plugins are loaded and the failure names a plugin
 * ({@link PluginQuarantine#attribute}), the offender gets a
 * {@link PluginQuarantine.Marker} so the next boot loads without it.
 *
 * <p>No attributable plugin → nothing here.
 */
public class PluginQuarantineListener implements SpringApplicationRunListener, Ordered {

    /** Runs after the other run listeners. */
    @Override
    public int getOrder() {
        // Running last lets the other run listeners handle the failure first.
        return Ordered.LOWEST_PRECEDENCE;
    }

    /** The constructor shape Spring Boot requires of a run listener; the arguments are unused. */
    public PluginQuarantineListener(SpringApplication application, String[] args) {
        // no state is needed
    }

    @Override
    public void failed(ConfigurableApplicationContext context, Throwable exception) {
        // Exceptions from onFailure are swallowed so that Spring Boot goes on reporting the
        // original startup failure.
        try {
            onFailure(context, exception);
        } catch (RuntimeException | LinkageError fault) {
            // Quarantine diagnostics must never mask the real failure.
        }
    }

    static void onFailure(ConfigurableApplicationContext context, Throwable exception) {
        PluginRuntime runtime = PluginContextInitializer.runtimeOf(context).orElse(null);
        // No runtime or no loaded plugins means no jar could be at fault.
        if (runtime == null || runtime.loaded().isEmpty()) {
            return; // a plugin-free boot has no plugin jar to quarantine
        }
        PluginOwnership ownership = PluginOwnership.of(runtime);
        PluginQuarantine.attribute(exception, context.getBeanFactory(), ownership, runtime.classLoader())
                .ifPresent(offender -> {
                    // The default "external" is a relative path, resolved against the process's
                    // working directory.
                    Path root = Path.of(context.getEnvironment()
                            .getProperty("runway.storage.external", "external"));
                    // The reason recorded is the root cause, not the wrapper Spring reports at the
                    // top.
                    PluginQuarantine.quarantine(root, offender, rootMessage(exception));
                });
    }

    /** The root cause's simple class name and message, for the marker's reason. */
    private static String rootMessage(Throwable failure) {
        Throwable root = failure;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return root.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
