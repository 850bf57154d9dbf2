package mx.raldaro.runway.console;

import java.util.List;

/** A group of settings with its fields and an optional "Advanced" block. */
public record SettingSection(
    String label,
    String help,
    String helpLink,
    List<SettingField> fields,
    List<SettingField> advanced,
    boolean advancedOpen,
    /** Expression under which the whole "Advanced" block is shown. */
    String advancedShowWhen,
    /** Server-side conditional presence of the whole "Advanced" block. */
    boolean advancedHidden) {
  public SettingSection {
    // Unlike SettingField options, both lists must be non-null. The copies throw on null lists or
    // null elements.
    fields = List.copyOf(fields);
    advanced = List.copyOf(advanced);
  }
}
