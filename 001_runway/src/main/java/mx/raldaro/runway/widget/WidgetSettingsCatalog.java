package mx.raldaro.runway.widget;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.RunningPlugins;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The catalog of plugin-declared configurable-widget settings, merged across the currently
 * installed plugins' descriptors. Stateless; the installed plugin set is read from
 * {@link RunningPlugins} on every call.
 */
@Component
public class WidgetSettingsCatalog {

  private static final Logger log = LoggerFactory.getLogger(WidgetSettingsCatalog.class);

  private final RunningPlugins runningPlugins;

  /**
   * Creates the catalog over the running plugin set.
   *
   * @param runningPlugins the currently installed plugins
   */
  public WidgetSettingsCatalog(RunningPlugins runningPlugins) {
    this.runningPlugins = runningPlugins;
  }

  /**
   * The settings schema declared for a widget type by the first installed plugin declaring one.
   *
   * @param widgetType the widget type
   * @return the schema; empty when the type is {@code null} or no installed plugin declares one
   */
  public List<PluginSettingDef> schemaFor(String widgetType) {
    if (widgetType == null) {
      return List.of();
    }
    // Plugins are tried in the order installed() returns them, matching the first-wins rule of
    // all().
    for (LoadedPlugin loaded : runningPlugins.installed()) {
      List<PluginSettingDef> schema = loaded.descriptor().widgetSettings().get(widgetType);
      // A declared but empty schema is returned as is and ends the search. A later plugin's
      // non-empty schema for the same type is never consulted, and isConfigurable reports false.
      if (schema != null) {
        return schema;
      }
    }
    return List.of();
  }

  /**
   * Whether a widget type declares at least one setting.
   *
   * @param widgetType the widget type
   * @return true if its schema is non-empty
   */
  public boolean isConfigurable(String widgetType) {
    // Walks the installed plugins again on each call; nothing is cached.
    return !schemaFor(widgetType).isEmpty();
  }

  /**
   * Every widget type with a declared schema, merged across plugins in installation order;
   * the first declaration of a type wins.
   *
   * @return widget-type → schema, as an unmodifiable map; empty when no plugin declares any
   */
  public Map<String, List<PluginSettingDef>> all() {
    Map<String, List<PluginSettingDef>> merged = new LinkedHashMap<>();
    for (LoadedPlugin loaded : runningPlugins.installed()) {
      loaded
          .descriptor()
          .widgetSettings()
          .forEach(
              (type, schema) -> {
                // putIfAbsent keeps the earlier schema and returns it, which marks a duplicate
                // declaration.
                List<PluginSettingDef> existing = merged.putIfAbsent(type, schema);
                if (existing != null) {
                  log.warn(
                      "two plugins declare widgetSettings for widget type '{}'; keeping the first",
                      type);
                }
              });
    }
    // Map.copyOf does not keep the installation order of the LinkedHashMap, and it throws on a
    // null type or schema.
    return Map.copyOf(merged);
  }
}
