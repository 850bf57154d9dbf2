package mx.raldaro.runway.spi.model;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The slice of render state core hands a widget, plus the opaque {@code config} bag the widget was placed with.
 *
 * @param site      the site the page belongs to
 * @param page      the page being rendered
 * @param locale    the request locale
 * @param instanceId the placement being rendered
 * @param isChrome  whether the widget is rendered as page chrome rather than body content
 * @param config    the per-placement config bag as an immutable map
 * @param query     the current request's query params as an immutable flat map
 * @param path      the page URL ({@code ""} when not given)
 */
public record WidgetView(SiteView site, PageMeta page, Locale locale, String instanceId, boolean isChrome,
		Map<String, Object> config, Map<String, String> query, String path) {

	/** Null-safe, immutable bags; null config reads as empty. */
	public WidgetView {
		Objects.requireNonNull(site, "site");
		Objects.requireNonNull(page, "page");
		Objects.requireNonNull(locale, "locale");
		Objects.requireNonNull(instanceId, "instanceId");
		// Map.copyOf throws on any null key or value, so a config bag holding a null value fails
		// here.
		config = config == null ? Map.of() : Map.copyOf(config);
		// Map.copyOf throws on any null key or value, so a query map holding a null value fails
		// here.
		query = query == null ? Map.of() : Map.copyOf(query);
		// path is not required. null reads as "", the same value the shorter constructors pass.
		path = path == null ? "" : path;
	}

	/** Convenience for a widget constructed without a page URL: path defaults to {@code ""}. */
	public WidgetView(SiteView site, PageMeta page, Locale locale, String instanceId, boolean isChrome,
			Map<String, Object> config, Map<String, String> query) {
		this(site, page, locale, instanceId, isChrome, config, query, "");
	}

	/** Convenience for a widget without query params or page URL. */
	public WidgetView(SiteView site, PageMeta page, Locale locale, String instanceId, boolean isChrome,
			Map<String, Object> config) {
		// The query becomes an empty map here. Passing null would give the same result through the
		// canonical constructor.
		this(site, page, locale, instanceId, isChrome, config, java.util.Map.of(), "");
	}

}
