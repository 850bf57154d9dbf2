package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Page metadata.
 *
 * @param slug scope-relative key, e.g. "barbers/shop-1".
 * @param sourceKey owning content source ("pages") when virtual; null for first-party.
 * @param provenance the content's author and dates; {@link Provenance#NONE} when absent.
 * @param nosnippet suppress search-result snippets ({@code robots: nosnippet}).
 */
public record PageMeta(String slug, String title, String description, List<Locale> availableLocales,
		Locale primaryLocale, boolean published, boolean noindex, String sourceKey, Provenance provenance,
		boolean nosnippet) {

	public PageMeta {
		// Only slug is required. title and description default to "", while primaryLocale and
		// sourceKey stay nullable.
		Objects.requireNonNull(slug, "slug");
		title = title == null ? "" : title;
		description = description == null ? "" : description;
		availableLocales = availableLocales == null ? List.of() : List.copyOf(availableLocales);
		provenance = provenance == null ? Provenance.NONE : provenance;
	}

	/** No provenance, nosnippet off (convenience ctor). */
	public PageMeta(String slug, String title, String description, List<Locale> availableLocales,
			Locale primaryLocale, boolean published, boolean noindex, String sourceKey) {
		// sourceKey passes through, so a virtual page can be built without provenance.
		this(slug, title, description, availableLocales, primaryLocale, published, noindex, sourceKey,
				Provenance.NONE, false);
	}

	/** With provenance, nosnippet off (convenience ctor). */
	public PageMeta(String slug, String title, String description, List<Locale> availableLocales,
			Locale primaryLocale, boolean published, boolean noindex, String sourceKey, Provenance provenance) {
		this(slug, title, description, availableLocales, primaryLocale, published, noindex, sourceKey, provenance,
				false);
	}

	/** First-party page, no provenance (convenience ctor). */
	public PageMeta(String slug, String title, String description, List<Locale> availableLocales,
			Locale primaryLocale, boolean published, boolean noindex) {
		// A null sourceKey makes isVirtual false.
		this(slug, title, description, availableLocales, primaryLocale, published, noindex, null,
				Provenance.NONE, false);
	}

	public boolean isVirtual() {
		// Any non-null sourceKey, even an empty one, marks the page virtual.
		return sourceKey != null;
	}

}
