package mx.raldaro.runway.plugin;

import java.util.List;

/**
 * A read-only view of the plugins installed in this process.
 */
@FunctionalInterface
public interface RunningPlugins {

    /** Every installed plugin's currently-loaded state. */
    List<LoadedPlugin> installed();
}
