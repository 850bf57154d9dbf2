package mx.raldaro.runway.console;

import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.PluginSettingsService;

/** One kernel-defined or plugin-declared setting, with the metadata its input is rendered from. */
public record SettingField(
    String key,
    String label,
    /** "text" | "bool" | "area" | "secret" | "select". */
    String inputKind,
    String value,
    /** True when a secret has a value — the value itself is not carried. */
    boolean secretSet,
    String hint,
    String type,
    String range,
    String defaultValue,
    /** Plain-language description. */
    String help,
    /** Optional doc link. */
    String helpLink,
    /** Expression under which the field is shown. */
    String showWhen,
    /** Server-side conditional presence: the field is left out while it holds. */
    boolean hidden,
    /** Select options. */
    List<SettingOption> options,
    /** "Platform off" affordance on the field. */
    boolean platformOff,
    /** Who administers this field's value, or {@code null} for fields this page owns itself;
     * non-null means the value is governed elsewhere. */
    String lockedBy,
    /** Toggle state of an adoptable credential; {@code null} otherwise. */
    String lockState,
    /** The adopt/revert button label. */
    String adoptLabel) {
  public SettingField {
    // A null list becomes empty. The copy keeps the record immutable, and a null element throws.
    options = options == null ? List.of() : List.copyOf(options);
  }

  /** Convenience constructor for fields nobody else administers. */
  public SettingField(
      String key,
      String label,
      String inputKind,
      String value,
      boolean secretSet,
      String hint,
      String type,
      String range,
      String defaultValue,
      String help,
      String helpLink,
      String showWhen,
      boolean hidden,
      List<SettingOption> options,
      boolean platformOff) {
    // The three lock fields are null, meaning this page owns the value.
    this(key, label, inputKind, value, secretSet, hint, type, range, defaultValue, help, helpLink,
        showWhen, hidden, options, platformOff, null, null, null);
  }

  /** A copy of this field administered by another party, attributed to {@code origin}, without an
   * adopt toggle. */
  public SettingField lockedBy(String origin) {
    return lockedBy(origin, null, null);
  }

  /** A copy carrying an adoptable-credential toggle state (see {@link #lockState}). */
  public SettingField lockedBy(String origin, String state, String adoptLabel) {
    // Everything except the three lock fields is carried over unchanged.
    return new SettingField(key, label, inputKind, value, secretSet, hint, type, range, defaultValue,
        help, helpLink, showWhen, hidden, options, platformOff, origin, state, adoptLabel);
  }

  /** Map a rendered plugin setting to a field, using the plugin-declared metadata the manifest carries
   * (no plugin name or key is matched here). */
  public static SettingField of(PluginSettingsService.RenderedSetting rendered) {
    PluginSettingDef def = rendered.def();
    String type = typeOf(def);
    // Anything unrecognised, "string" included, becomes a text input. "select" never comes from
    // here and is only set through present().
    String kind =
        switch (type) {
          case "boolean" -> "bool";
          case "secret" -> "secret";
          case "text", "list" -> "area";
          default -> "text";
        };
    // A missing or blank label falls back to the key.
    String label = def.label() != null && !def.label().isBlank() ? def.label() : def.key();
    String defaultText =
        def.defaultValue() == null || "secret".equals(type) ? null : String.valueOf(def.defaultValue());
    String range = def.range() != null && !def.range().isBlank() ? def.range() : null;
    return new SettingField(
        def.key(),
        label,
        kind,
        rendered.value(),
        rendered.secretSet(),
        hint(def, type),
        type,
        range,
        defaultText,
        def.help() != null && !def.help().isBlank() ? def.help() : null,
        null,
        null,
        false,
        List.of(),
        false);
  }

  /**
   * A copy of this field carrying resolved presentation: the input kind, help, help link, visibility
   * expression, server-side presence gate, select options and platform-off affordance. {@link #of}
   * only derives the generic shape from the type string.
   */
  SettingField present(
      String inputKind,
      String help,
      String helpLink,
      String showWhen,
      boolean hidden,
      List<SettingOption> options,
      boolean platformOff) {
    // This goes through the short constructor, which resets lockedBy, lockState and adoptLabel to
    // null. Call present() before lockedBy(), or the lock is lost.
    return new SettingField(
        key,
        label,
        inputKind,
        value,
        secretSet,
        hint,
        type,
        range,
        defaultValue,
        help,
        helpLink,
        showWhen,
        hidden,
        options,
        platformOff);
  }

  /** True when the range line is worth rendering: a select's choices are its options, so a range
   * describing the same domain again is noise. Every other field type states its domain usefully. */
  public boolean showsRange() {
    return range != null && !"select".equals(inputKind);
  }

  /** True when a default line is worth rendering: booleans already show it as the checked state,
   * and an empty default says nothing. */
  public boolean showsDefault() {
    return defaultValue != null && !defaultValue.isBlank() && !"bool".equals(inputKind);
  }

  /** Lowercased plugin-declared type; {@code string} when absent. */
  static String typeOf(PluginSettingDef def) {
    // Root-locale lowercasing keeps the switch in of() independent of the server locale.
    return def.type() == null ? "string" : def.type().toLowerCase(Locale.ROOT);
  }

  /** {@code type} then range and default — the explanatory line for the input. */
  private static String hint(PluginSettingDef def, String type) {
    // Type "int", range "1..10" and default 5 give "int · 1..10 · default: 5".
    StringBuilder hint = new StringBuilder(type);
    if (def.range() != null && !def.range().isBlank()) {
      hint.append(" · ").append(def.range());
    }
    if (def.defaultValue() != null && !"secret".equals(type)) {
      hint.append(" · default: ").append(def.defaultValue());
    }
    return hint.toString();
  }
}
