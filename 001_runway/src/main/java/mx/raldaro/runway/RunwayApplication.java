package mx.raldaro.runway;

import java.util.OptionalInt;

import mx.raldaro.runway.plugin.PluginQuarantine;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The framework's boot entry point.
 *
 * <p>If startup fails and {@link PluginQuarantine} supplies an exit code, the JVM exits with that code
 * so the launcher can start the application again; otherwise the failure is rethrown.
 */
@SpringBootApplication
public class RunwayApplication {

    public static void main(String[] args) {
        try {
            SpringApplication.run(RunwayApplication.class, args);
        } catch (Throwable failure) {
            // Consulted only after startup has already failed. An empty result means no relaunch
            // is wanted, so the original throwable propagates unchanged.
            OptionalInt relaunch = PluginQuarantine.exitCodeAfterFailure();
            if (relaunch.isPresent()) {
                // System.exit does not return normally, so the rethrow below runs only when no
                // exit code is supplied.
                System.exit(relaunch.getAsInt());
            }
            throw failure;
        }
    }
}
