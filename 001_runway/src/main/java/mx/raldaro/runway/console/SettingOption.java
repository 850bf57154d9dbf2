package mx.raldaro.runway.console;

/** One option of a select field. */
public record SettingOption(String value, boolean selected, String inherited) {}
