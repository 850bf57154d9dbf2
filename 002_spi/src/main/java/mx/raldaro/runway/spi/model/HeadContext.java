/*
 * Bundles what a head contributor needs to render one page's head: the site, page metadata,
 * locale, canonical and x-default URLs, alternates, preview and noindex flags, SEO tags, icon
 * hints and the public origin. The compact constructor applies the defaults in one place. Each
 * shorter constructor delegates to it and fills the trailing parts it omits with empty values.
 */
package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The input to a {@link mx.raldaro.runway.spi.HeadContributor}.
 */
public record HeadContext(SiteView site, PageMeta page, Locale locale, String canonical, String xDefault,
		List<Alternate> alternates, boolean preview, boolean noindex, SeoTags seo, IconHints icons, String origin) {

	/**
	 * Null alternates, SEO tags and icons become empty defaults; {@code origin} is the
	 * public origin without a trailing slash ({@code ""} when null).
	 */
	public HeadContext {
		Objects.requireNonNull(site, "site");
		Objects.requireNonNull(page, "page");
		Objects.requireNonNull(locale, "locale");
		alternates = alternates == null ? List.of() : List.copyOf(alternates);
		seo = seo == null ? SeoTags.empty() : seo;
		icons = icons == null ? IconHints.NONE : icons;
		// Only one trailing slash is removed, so an origin ending in two slashes keeps one.
		// Canonical and xDefault are kept as given and may be null.
		origin = origin == null ? "" : (origin.endsWith("/") ? origin.substring(0, origin.length() - 1) : origin);
	}

	/**
	 * Leaving out origin is the same as passing an empty one.
	 */
	public HeadContext(SiteView site, PageMeta page, Locale locale, String canonical, String xDefault,
			List<Alternate> alternates, boolean preview, boolean noindex, SeoTags seo, IconHints icons) {
		this(site, page, locale, canonical, xDefault, alternates, preview, noindex, seo, icons, "");
	}

	public HeadContext(SiteView site, PageMeta page, Locale locale, String canonical, String xDefault,
			List<Alternate> alternates, boolean preview, boolean noindex, SeoTags seo) {
		this(site, page, locale, canonical, xDefault, alternates, preview, noindex, seo, IconHints.NONE, "");
	}

	public HeadContext(SiteView site, PageMeta page, Locale locale, String canonical, String xDefault,
			List<Alternate> alternates, boolean preview, boolean noindex) {
		this(site, page, locale, canonical, xDefault, alternates, preview, noindex, SeoTags.empty(), IconHints.NONE, "");
	}

}
