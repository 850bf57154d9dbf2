package mx.raldaro.runway.spi.model;

import java.util.Objects;

/** Host-owned site id handed to plugins wherever they need a site context. */
public record SiteRef(String id) {

	public SiteRef {
		// Only null is rejected, so empty and blank ids pass.
		Objects.requireNonNull(id, "id");
	}

}
