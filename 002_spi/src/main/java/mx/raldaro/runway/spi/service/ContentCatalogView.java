package mx.raldaro.runway.spi.service;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import mx.raldaro.runway.spi.model.CatalogEntry;

/** Read access to the host content catalog. */
public interface ContentCatalogView {

	/** The host's page-content source name. */
	String PAGES_SOURCE = "pages";

	/**
	 * The catalog for a site.
	 *
	 * @param siteId site id
	 * @return the site's entries
	 */
	List<CatalogEntry> entries(String siteId);

	/**
	 * The entry's body text for one locale, prepared for indexing.
	 *
	 * @return the text
	 */
	String indexableText(String siteId, CatalogEntry entry, Locale locale);

	/**
	 * Resolves a site-relative request path to the page that would serve it.
	 *
	 * @return the page, or empty
	 */
	Optional<String> pageAt(String siteId, String path, Locale locale);

	/** Whether a request path may be served for the site. */
	boolean servablePath(String siteId, String path);

	/** Rebuilds the site's entry set from the host's source. */
	void refresh(String siteId);

}
