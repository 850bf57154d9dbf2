package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A resolved catalog row: a {@link ContentRef} plus its per-locale URLs and an
 * explicit x-default path.
 *
 * @param sourceKey the host namespace ("pages" or a feed id).
 * @param ref the resolved ref.
 * @param urls per-locale URLs.
 * @param xDefaultPath the x-default path; defaults to the first URL's path, or the ref's path.
 */
public record CatalogEntry(String sourceKey, ContentRef ref, List<LocalizedUrl> urls, String xDefaultPath) {

	public CatalogEntry {
		Objects.requireNonNull(sourceKey, "sourceKey");
		Objects.requireNonNull(ref, "ref");
		// Normalized before the fallback below reads it.
		urls = urls == null ? List.of() : List.copyOf(urls);
		if (xDefaultPath == null || xDefaultPath.isBlank()) {
			// No declared x-default: fall back to the first URL, or the ref's own path.
			xDefaultPath = urls.isEmpty() ? ref.path() : urls.get(0).path();
		}
	}

	/** Stable catalog id: {@code "pages:index"} / {@code "news:bitcoin-etf_en"}. */
	public String compositeId() {
		return sourceKey + ":" + ref.id();
	}

	/** True when this entry comes from the {@code "pages"} source. */
	public boolean isPage() {
		return "pages".equals(sourceKey);
	}

	/** The URL path for a locale (exact-locale match), or a fallback path if absent. */
	public String pathFor(Locale locale) {
		Objects.requireNonNull(locale, "locale");
		for (LocalizedUrl u : urls) {
			// Exact Locale equality: en_US does not match a URL stored for en.
			if (u.locale().equals(locale)) {
				return u.path();
			}
		}
		// An absent locale falls back to the x-default path when it is one of the URLs,
		// otherwise to the first URL.
		if (urls.isEmpty()) {
			// Here xDefaultPath is the declared value or, when none was declared, the ref's path.
			return xDefaultPath;
		}
		for (LocalizedUrl u : urls) {
			// Example: URLs es:/es/a/ and en:/a/ asked for fr return "/a/" when that is the
			// x-default, and "/es/a/" when the x-default is "/x/". A declared x-default outside
			// the URLs is never returned here.
			if (u.path().equals(xDefaultPath)) {
				return xDefaultPath;
			}
		}
		return urls.get(0).path();
	}

}
