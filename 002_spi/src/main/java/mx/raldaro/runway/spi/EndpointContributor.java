package mx.raldaro.runway.spi;

import java.util.List;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;

/**
 * The HTTP-surface contract for transport plugins. A contributor declares its
 * routes and handles requests to them.
 */
public interface EndpointContributor {

	/** Stable spec key, e.g. "newsletter". */
	String key();

	/**
	 * The routes this contributor serves; handle receives requests addressed to them.
	 */
	List<Route> routes();

	/** Handles a request to one of the declared routes. */
	RouteResponse handle(RouteRequest req);

	/**
	 * Optional capability flags this contributor declares. The default is
	 * {@link Capabilities#none()}.
	 */
	default Capabilities capabilities() {
		// Shared empty instance unless overridden.
		return Capabilities.none();
	}

}
