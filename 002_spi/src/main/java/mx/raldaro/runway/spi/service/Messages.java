package mx.raldaro.runway.spi.service;

import java.util.Locale;

/** Message resolver for site messages and the console bundle. */
public interface Messages {

	/** Resolves a site message. */
	String site(String key, Locale locale, String siteId, String fallback, Object... args);

	/** Resolves a console message. */
	String console(String key, String fallback, Object... args);

}
