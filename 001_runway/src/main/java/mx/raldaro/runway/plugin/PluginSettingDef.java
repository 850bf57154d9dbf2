package mx.raldaro.runway.plugin;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * One declared setting from {@code plugin.yaml}.
 * <p>
 * {@code type} is kept as a {@link String} and resolved to {@link SettingType} at use.
 *
 * @param key the setting's key.
 * @param type one of the {@link SettingType} wire names.
 * @param defaultValue the value used when the key is unset; read from {@code default}.
 * @param label the human name shown on forms.
 * @param range the constraint text as plugin.yaml writes it.
 * @param help helper text shown with the field.
 * @param group id of the {@link PluginSettingGroup} this belongs to.
 * @param advanced whether the field is advanced; {@code null} counts as not advanced.
 * @param showWhen expression controlling when the field is shown.
 * @param helpAnchor a stable anchor id for the field.
 * @param inheritsFrom the key of another setting this one falls back to.
 * @param requiresPlatform a platform-version constraint for the field.
 * @param secretBoundTo the keys of the settings this secret is bound to; only used on SECRET settings.
 */
public record PluginSettingDef(
		String key,
		String type,
		@JsonProperty("default") Object defaultValue,
		String label,
		String range,
		String help,
		String group,
		Boolean advanced,
		String showWhen,
		String helpAnchor,
		String inheritsFrom,
		String requiresPlatform,
		@tools.jackson.databind.annotation.JsonDeserialize(using = SettingKeyListDeserializer.class)
		List<String> secretBoundTo) {

	/**
	 * Normalizes {@link #secretBoundTo()} to an unmodifiable list of trimmed, non-blank, distinct keys;
	 * {@code null} becomes empty.
	 */
	public PluginSettingDef {
		// Every constructor path, deserialization included, ends here, so secretBoundTo() never
		// returns null. Example: [" a ", "a", "", null] becomes ["a"]. toList() returns an
		// unmodifiable list.
		secretBoundTo = secretBoundTo == null ? List.of()
				: secretBoundTo.stream()
						.filter(Objects::nonNull)
						.map(String::trim)
						.filter(k -> !k.isEmpty())
						.distinct()
						.toList();
	}

	/** 12-arg form without {@link #secretBoundTo()}; delegates with it absent. */
	public PluginSettingDef(String key, String type, Object defaultValue, String label, String range,
			String help, String group, Boolean advanced, String showWhen, String helpAnchor,
			String inheritsFrom, String requiresPlatform) {
		this(key, type, defaultValue, label, range, help, group, advanced, showWhen, helpAnchor,
				inheritsFrom, requiresPlatform, null);
	}

	/** 5-arg form without the presentation fields. */
	public PluginSettingDef(String key, String type, Object defaultValue, String label, String range) {
		// Every presentation field is null here: advanced reads as not advanced and secretBoundTo
		// becomes empty.
		this(key, type, defaultValue, label, range, null, null, null, null, null, null, null, null);
	}

	/**
	 * The keys this SECRET is bound to, or empty: non-SECRET settings never carry bindings.
	 */
	public List<String> secretBindings() {
		// Bindings written on a non-SECRET setting stay in secretBoundTo() but are ignored here.
		return SettingType.of(type) == SettingType.SECRET ? secretBoundTo : List.of();
	}

	/**
	 * The field's resolved "advanced" classification. {@code null} — the field did not say — is
	 * non-advanced.
	 */
	public boolean isAdvanced() {
		return advanced != null && advanced;
	}

	/**
	 * The annotation is repeated on the accessor so the JSON name stays "default", matching
	 * plugin.yaml.
	 */
	@JsonProperty("default")
	public Object defaultValue() {
		return defaultValue;
	}

	@tools.jackson.databind.annotation.JsonDeserialize(using = SettingKeyListDeserializer.class)
	public List<String> secretBoundTo() {
		return secretBoundTo;
	}
}
