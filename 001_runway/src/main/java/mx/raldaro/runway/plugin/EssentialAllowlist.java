package mx.raldaro.runway.plugin;

import java.util.Set;

/**
 * The small, id-only set of essential plugins, plus the repair advice shown
 * when one of them cannot be loaded.
 */
public final class EssentialAllowlist {

  /**
   * Lookups are exact and case-sensitive. Set.of rejects a null lookup, so contains(null) throws
   * NullPointerException rather than returning false.
   */
  private static final Set<String> IDS = Set.of("protection");

  private EssentialAllowlist() {
  }

  /** @return {@code true} when the plugin id is one of the essential plugins */
  public static boolean contains(String pluginId) {
    return IDS.contains(pluginId);
  }

  /**
   * The repair instructions for an essential plugin that failed to load.
   */
  public static String repairAdvice(String pluginId) {
    // The id is inserted verbatim into every path, so it must be the directory name under both
    // seed/plugins and external/plugins.
    return "It is Runway's essential '" + pluginId
        + "' plugin, which ships with each Runway release, so it must be the copy"
        + " from the running release: copy seed/plugins/" + pluginId
        + "/ over external/plugins/" + pluginId + "/, both in the Runway home"
        + " (/opt/runway on a default install; after a rollback its seed/ is the"
        + " older release's copy, the one it needs), or re-run that release's"
        + " installer (sudo ./runway-<version>.bin -y — every upgrade refreshes it)."
        + " If there is no seed/ folder there (an older install) or you replaced"
        + " the kernel jar by hand, extract the running release (./runway-<version>.bin"
        + " --extract DIR) and copy DIR/runway-<version>/seed/plugins/" + pluginId
        + "/ instead; after a rollback to a release without seed/, restore the"
        + " plugin.yml.bak and *.jar.bak pair in external/plugins/" + pluginId + "/."
        + " Then restart. Until it loads, every tenant page answers 503 (fail-closed);"
        + " the application console stays reachable.";
  }
}
