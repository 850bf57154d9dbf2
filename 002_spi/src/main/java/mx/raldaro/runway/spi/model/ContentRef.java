package mx.raldaro.runway.spi.model;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A catalog entry a {@link mx.raldaro.runway.spi.ContentSource} enumerates.
 *
 * @param id stable id, namespaced by the source key.
 * @param path default URL path (per-locale paths in {@link #localizedPaths()}).
 * @param title per-language titles.
 * @param description per-language descriptions.
 * @param bodyTemplate logical name of the body template.
 * @param params route-config parameters; empty when none.
 * @param author the person behind the content, or null when not tracked.
 * @param publishedAt the content's first-publication date, or null when not tracked.
 */
public record ContentRef(String id, String path, Map<String, String> localizedPaths, List<Locale> locales,
		Map<String, String> title, Map<String, String> description, String activeNav, String bodyTemplate,
		boolean published, Instant updatedAt, boolean noindex, String canonical, String cacheControl,
		Map<String, String> params, String author, Instant publishedAt) {

	/**
	 * id, path and bodyTemplate are trimmed and must be non-null and non-blank. Every map and the
	 * locale list become immutable copies.
	 */
	public ContentRef {
		id = requireNonBlank(id, "id");
		path = requireNonBlank(path, "path");
		bodyTemplate = requireNonBlank(bodyTemplate, "bodyTemplate");
		localizedPaths = normalizeLocalized(localizedPaths);
		// List.copyOf throws on a null locale.
		locales = locales == null ? List.of() : List.copyOf(locales);
		title = normalizeText(title);
		description = normalizeText(description);
		params = normalizeParams(params);
		// A blank author becomes null and the rest is trimmed, matching Provenance.
		author = author == null || author.isBlank() ? null : author.trim();
	}

	/** Shape without author and publication date. */
	public ContentRef(String id, String path, Map<String, String> localizedPaths, List<Locale> locales,
			Map<String, String> title, Map<String, String> description, String activeNav, String bodyTemplate,
			boolean published, Instant updatedAt, boolean noindex, String canonical, String cacheControl,
			Map<String, String> params) {
		// Author and publishedAt stay null.
		this(id, path, localizedPaths, locales, title, description, activeNav, bodyTemplate, published, updatedAt, noindex,
				canonical, cacheControl, params, null, null);
	}

	/** Common shape: published, indexable, no params; optional fields stay empty/nullable. */
	public static ContentRef of(String id, String path, Map<String, String> localizedPaths, List<Locale> locales,
			Map<String, String> title, Map<String, String> description, String bodyTemplate, Instant updatedAt) {
		// Published, not noindex. activeNav, canonical and cacheControl stay null.
		return new ContentRef(id, path, localizedPaths, locales, title, description, null, bodyTemplate, true,
				updatedAt, false, null, null, Map.of(), null, null);
	}

	/** Common shape with author and first publication date. */
	public static ContentRef of(String id, String path, Map<String, String> localizedPaths, List<Locale> locales,
			Map<String, String> title, Map<String, String> description, String bodyTemplate, Instant updatedAt,
			String author, Instant publishedAt) {
		return new ContentRef(id, path, localizedPaths, locales, title, description, null, bodyTemplate, true,
				updatedAt, false, null, null, Map.of(), author, publishedAt);
	}

	/** Content metadata projected into the provenance shape. */
	public Provenance provenance() {
		return new Provenance(author, publishedAt, updatedAt);
	}

	/** Per-locale path; falls back to the default {@link #path()} when no translation exists. */
	public String pathFor(Locale locale) {
		// Lookup is by language only: es_MX and es both read the "es" entry.
		String localized = localizedPaths.get(locale.getLanguage());
		return localized != null ? localized : path;
	}

	/** True if this ref has a translation for {@code locale}. */
	public boolean hasLocale(Locale locale, Locale siteDefault) {
		// With no declared locales, only the site default counts. Otherwise this uses exact
		// equality, so es_MX does not match es.
		return locales.isEmpty() ? locale.equals(siteDefault) : locales.contains(locale);
	}

	/** The site default when this ref has it (or declares no locales), otherwise its first locale. */
	public Locale primaryLocale(Locale siteDefault) {
		// Example: locales [fr, de] with default en give fr; an empty list, or one containing en,
		// gives en.
		return locales.isEmpty() || locales.contains(siteDefault) ? siteDefault : locales.get(0);
	}

	public String titleFor(Locale locale) {
		return localized(title, locale);
	}

	public String descriptionFor(Locale locale) {
		return localized(description, locale);
	}

	private static String requireNonBlank(String value, String name) {
		// Null throws NullPointerException named after the field; blank throws
		// IllegalArgumentException. The returned value is trimmed.
		Objects.requireNonNull(value, name);
		String trimmed = value.trim();
		if (trimmed.isEmpty()) {
			throw new IllegalArgumentException(name + " must not be blank");
		}
		return trimmed;
	}

	private static Map<String, String> normalizeLocalized(Map<String, String> raw) {
		if (raw == null || raw.isEmpty()) {
			return Map.of();
		}
		Map<String, String> safe = new LinkedHashMap<>();
		raw.forEach((lang, path) -> {
			// Drops null or blank languages and null or blank paths. Both key and path are
			// trimmed, and a later duplicate key overwrites the earlier.
			if (lang != null && path != null && !lang.isBlank()) {
				String trimmed = path.trim();
				if (!trimmed.isEmpty()) {
					safe.put(lang.trim(), trimmed);
				}
			}
		});
		return Collections.unmodifiableMap(safe);
	}

	private static Map<String, String> normalizeText(Map<String, String> raw) {
		if (raw == null || raw.isEmpty()) {
			return Map.of();
		}
		Map<String, String> clean = new LinkedHashMap<>();
		raw.forEach((lang, value) -> {
			// Values are kept untrimmed and may be empty; only the language key is trimmed.
			if (lang == null || lang.isBlank() || value == null) {
				return;
			}
			clean.put(lang.trim(), value);
		});
		return Collections.unmodifiableMap(clean);
	}

	/** Normalized params map; never null (empty when none). */
	private static Map<String, String> normalizeParams(Map<String, String> raw) {
		if (raw == null || raw.isEmpty()) {
			return Map.of();
		}
		Map<String, String> clean = new LinkedHashMap<>();
		raw.forEach((name, v) -> {
			if (name == null) {
				return;
			}
			String key = name.trim();
			if (key.isEmpty()) {
				return;
			}
			// A null value becomes "", unlike title and description, where such entries are
			// dropped.
			clean.put(key, v == null ? "" : v);
		});
		return Collections.unmodifiableMap(clean);
	}

	private static String localized(Map<String, String> map, Locale locale) {
		// A missing language falls back to the first stored entry, so title {en: "About"} read for
		// de gives "About". An empty map gives "".
		String value = map.get(locale.getLanguage());
		if (value != null) {
			return value;
		}
		return map.isEmpty() ? "" : map.values().iterator().next();
	}

}
