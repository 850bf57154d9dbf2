package mx.raldaro.runway.plugin;

import java.nio.file.Path;

/** A plugin descriptor together with the directory it is installed in. */
public record LoadedPlugin(PluginDescriptor descriptor, Path installDir) {

  /** Shortcut for the plugin's identifier. */
  public String id() {
    // Throws NullPointerException when the descriptor is null; the record does not check.
    return descriptor.id();
  }

  /** Delegates to the descriptor. */
  public boolean isLibraryOnly() {
    return descriptor.isLibraryOnly();
  }
}
