package mx.raldaro.runway.plugin;

/**
 * One section a plugin divides its settings forms into.
 *
 * @param id the key a setting's {@code group} names.
 * @param label the section heading.
 * @param help optional helper text shown under the heading.
 * @param helpAnchor optional stable anchor id for the section (see {@link PluginSettingDef#helpAnchor()}).
 */
public record PluginSettingGroup(String id, String label, String help, String helpAnchor) {
}
