/*
 * Carries one rendered page to quality checks. Site, page and locale are required, a null HTML
 * becomes empty, and canonical may stay null.
 */
package mx.raldaro.runway.spi.model;

import java.util.Locale;
import java.util.Objects;

/** The already-rendered page passed to {@link mx.raldaro.runway.spi.PageQualityCheck}. */
public record PageView(SiteView site, PageMeta page, Locale locale, String canonical, String resolvedHtml) {

	public PageView {
		Objects.requireNonNull(site, "site");
		Objects.requireNonNull(page, "page");
		Objects.requireNonNull(locale, "locale");
		resolvedHtml = resolvedHtml == null ? "" : resolvedHtml;
	}

}
