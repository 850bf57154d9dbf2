package mx.raldaro.runway.spi.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A page a plugin asks a site to carry: its slug, path, per-language display titles, body, optional logic,
 * and noindex flag. Null title keys and values are dropped.
 *
 * @param logic {@code null} for a page with no logic (blank reads as none), otherwise the logic source
 */
public record StarterPage(String slug, String path, Map<String, String> titles, String html, String logic,
		boolean noindex) {

	public StarterPage {
		Objects.requireNonNull(slug, "slug");
		Objects.requireNonNull(path, "path");
		Objects.requireNonNull(html, "html");
		// Null titles and null pairs are dropped here first because Map.copyOf below would throw
		// on them.
		Map<String, String> copy = new LinkedHashMap<>();
		if (titles != null) {
			titles.forEach((language, title) -> {
				if (language != null && title != null) {
					copy.put(language, title);
				}
			});
		}
		// Map.copyOf does not keep insertion order, so the stored titles have no defined order.
		titles = Map.copyOf(copy);
		// Blank logic becomes null. Non-blank logic is kept unstripped, unlike SeoTags.
		logic = logic == null || logic.isBlank() ? null : logic;
	}

}
