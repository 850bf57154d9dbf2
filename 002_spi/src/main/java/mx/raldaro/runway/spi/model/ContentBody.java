package mx.raldaro.runway.spi.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resolved page body: the HTML fragment rendered into the master layout plus
 * the attributes to apply to the {@code <body>} element.
 *
 * @param bodyHtml the fragment to render into the master layout.
 * @param attributes attributes to apply to the host {@code <body>} element; never null.
 */
public record ContentBody(String bodyHtml, Map<String, String> attributes) {

	/**
	 * Shared instance returned by of and empty for empty input.
	 */
	private static final ContentBody EMPTY = new ContentBody("", Map.of());

	public ContentBody {
		bodyHtml = bodyHtml == null ? "" : bodyHtml;
		attributes = normalize(attributes);
	}

	/** A body with no attributes -- the common case. */
	public static ContentBody of(String bodyHtml) {
		// Null or empty HTML returns the shared EMPTY instead of a new record.
		return bodyHtml == null || bodyHtml.isEmpty() ? EMPTY : new ContentBody(bodyHtml, Map.of());
	}

	public static ContentBody empty() {
		return EMPTY;
	}

	private static Map<String, String> normalize(Map<String, String> raw) {
		if (raw == null || raw.isEmpty()) {
			return Map.of();
		}
		Map<String, String> clean = new LinkedHashMap<>();
		// Names are trimmed, null or blank names are dropped, and null values become "". When two
		// names trim to the same key, the later one in the source map's order overwrites the
		// earlier.
		raw.forEach((name, value) -> {
			if (name == null) {
				return;
			}
			String key = name.trim();
			if (key.isEmpty()) {
				return;
			}
			clean.put(key, value == null ? "" : value);
		});
		// Keeps the source map's iteration order.
		return Collections.unmodifiableMap(clean);
	}

}
