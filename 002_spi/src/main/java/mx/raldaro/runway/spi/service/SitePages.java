package mx.raldaro.runway.spi.service;

import java.util.Optional;

import mx.raldaro.runway.spi.model.InstallResult;
import mx.raldaro.runway.spi.model.StarterPage;

/** Reads and installs the pages a plugin carries on its sites' behalf. */
public interface SitePages {

	/** The site-relative path of the page with the slug; empty when there is none. */
	Optional<String> pathOf(String siteId, String slug);

	/** Installs a {@code StarterPage} on a site. */
	InstallResult install(String siteId, StarterPage page);

}
