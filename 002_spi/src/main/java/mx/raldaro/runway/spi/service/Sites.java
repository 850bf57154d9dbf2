package mx.raldaro.runway.spi.service;

import java.util.Optional;

import mx.raldaro.runway.spi.model.SiteView;

/** Service interface for looking up sites by a plugin. */
public interface Sites {

	/**
	 * Resolves a site as seen by the plugin.
	 *
	 * @param siteId the site's host-owned id
	 * @return the site, or empty
	 */
	Optional<SiteView> find(String siteId);

}
