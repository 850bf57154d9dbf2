package mx.raldaro.runway.spi.model;

import java.util.Locale;
import java.util.Objects;

/**
 * One hreflang alternate (path-based, e.g. /es/about/).
 */
public record Alternate(Locale locale, String url) {

	public Alternate {
		Objects.requireNonNull(locale, "locale");
		Objects.requireNonNull(url, "url");
	}

	/** BCP-47 tag, e.g. "es". */
	public String hreflang() {
		// For example, Locale.forLanguageTag("es-MX") gives "es-MX", and a plain Spanish locale
		// gives "es".
		return locale.toLanguageTag();
	}

}
