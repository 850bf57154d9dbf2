/*
 * Pairs a locale with a site-relative path and an optional canonical override; only the canonical
 * may be null.
 */
package mx.raldaro.runway.spi.model;

import java.util.Objects;

/**
 * The URL path of a content item in one locale.
 *
 * @param locale the locale.
 * @param path the site-relative path.
 * @param canonical the declared canonical override, or null.
 */
public record LocalizedUrl(java.util.Locale locale, String path, String canonical) {

	public LocalizedUrl {
		Objects.requireNonNull(locale, "locale");
		Objects.requireNonNull(path, "path");
	}

}
