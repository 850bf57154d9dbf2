package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Read-only view of a site as a plugin sees it. */
public record SiteView(String id, String displayName, Locale defaultLocale, List<Locale> locales, String baseUrl) {

	public SiteView {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(displayName, "displayName");
		Objects.requireNonNull(defaultLocale, "defaultLocale");
		// A null list reads as empty, and List.copyOf throws on null elements. defaultLocale need
		// not be in this list. baseUrl may be null.
		locales = locales == null ? List.of() : List.copyOf(locales);
	}

	/** This site as a host-owned id. */
	public SiteRef ref() {
		return new SiteRef(id);
	}

}
