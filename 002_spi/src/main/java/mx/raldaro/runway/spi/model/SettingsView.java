/*
 * Holds a site's plugin settings as a read-only map copied when the view is built.
 */
package mx.raldaro.runway.spi.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Read-only view of a site's plugin settings: declared defaults overlaid by the saved values.
 *
 * @param values setting name to value.
 */
public record SettingsView(Map<String, Object> values) {

	public SettingsView {
		// Copying into a LinkedHashMap keeps the caller's order and detaches the view from later
		// changes to that map. A null input becomes an empty map.
		values = values == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(values));
	}

	/** A setting as text, or the fallback when it is not set. */
	public String get(String name, String fallback) {
		Object value = values.get(name);
		// String.valueOf turns any value into text, so a stored number 5 comes back as "5".
		return value == null ? fallback : String.valueOf(value);
	}

}
