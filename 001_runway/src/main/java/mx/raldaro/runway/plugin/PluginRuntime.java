package mx.raldaro.runway.plugin;

import java.util.List;
import java.util.Map;

/**
 * The plugin runtime for the current boot: the loaded plugins, the class loader they
 * load through, the blocked plugin ids with their reasons, and whether an essential
 * plugin failed.
 */
public record PluginRuntime(List<LoadedPlugin> loaded, ClassLoader classLoader,
                            Map<String, String> blocked, boolean essentialFailed) {

    public static final String BEAN_NAME = "runwayPluginRuntime";

    public PluginRuntime {
        // The copies decouple the runtime from the caller's collections. List.copyOf and
        // Map.copyOf reject nulls.
        loaded = List.copyOf(loaded);
        blocked = Map.copyOf(blocked);
    }

    /** A runtime with no loaded or blocked plugins. */
    public static PluginRuntime empty(ClassLoader classLoader) {
        // This yields a runtime with an empty loaded list, which PluginQuarantineListener treats
        // as a plugin-free boot.
        return new PluginRuntime(List.of(), classLoader, Map.of(), false);
    }
}
