package mx.raldaro.runway.spi.service;

import java.util.Optional;

import mx.raldaro.runway.spi.model.SiteView;

/** The site the current work runs for. */
public interface RequestContext {

	/** The site of the current request, or empty when there is none. */
	Optional<SiteView> site();

}
