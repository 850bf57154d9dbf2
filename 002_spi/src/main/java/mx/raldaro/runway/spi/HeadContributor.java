package mx.raldaro.runway.spi;

import java.util.List;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.HeadContext;

/**
 * Contributions to a page's {@code <head>}.
 */
public interface HeadContributor {

	/**
	 * Stable spec key, prefixed with the owner plugin, e.g.
	 * "quest.open-resources/dns-prefetch".
	 */
	String key();

	/**
	 * The HTML for this contribution. Return {@code ""} to contribute nothing for this page.
	 */
	String render(HeadContext ctx);

	/**
	 * Optional capability flags this contributor declares. The default is
	 * {@link Capabilities#none()}.
	 */
	default Capabilities capabilities() {
		// Shared empty instance unless overridden.
		return Capabilities.none();
	}

	/**
	 * Engine data this contributor depends on beyond the render model. The default
	 * declares none.
	 */
	default List<String> headInputs(String siteId) {
		// Immutable and empty. The siteId argument is ignored here, so an overriding contributor
		// may declare different inputs per site.
		return List.of();
	}

}
