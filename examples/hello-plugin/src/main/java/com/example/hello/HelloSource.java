/*
 * Publishes one page per site, with id greeting at /hello, English and Spanish titles and the
 * plugin's body template. Its body is the site's greeting setting, HTML-escaped inside a
 * paragraph, with "Hello" passed as the fallback. Any other id gets an empty body.
 */
package com.example.hello;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.spi.ContentSource;
import mx.raldaro.runway.spi.model.ContentBody;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.PluginSettings;

import org.springframework.web.util.HtmlUtils;

/**
 * One page per site at {@code /hello}, rendered by the plugin's {@code templates/body.html}. Its
 * body is the site's {@code greeting} setting; the template adds the form that posts to
 * {@code /hello/sign}.
 */
public class HelloSource implements ContentSource {

	static final String PAGE_ID = "greeting";
	static final String PATH = "/hello";
	static final String TEMPLATE = "__plugin__/" + HelloPlugin.ID + "/body";
	static final String GREETING = "greeting";

	/** Fixed per start, so the page's validators stay stable between requests. */
	private final Instant updatedAt = Instant.now();
	private final PluginSettings settings;

	public HelloSource(PluginSettings settings) {
		this.settings = settings;
	}

	@Override
	public String key() {
		return HelloPlugin.ID;
	}

	@Override
	public List<ContentRef> enumerate(SiteView site) {
		// The site is not read: every site gets the same ref, stamped with updatedAt, which is
		// taken once when the source is built.
		return List.of(ContentRef.of(PAGE_ID, PATH, Map.of(), List.of(), Map.of("en", "Hello", "es", "Hola"),
				Map.of("en", "A page from the hello plugin"), TEMPLATE, updatedAt));
	}

	@Override
	public ContentBody body(SiteView site, String id, Locale locale) {
		if (!PAGE_ID.equals(id)) {
			return ContentBody.empty();
		}
		// Looked up by the site's id on every call, so each site can have its own greeting.
		String greeting = settings.site(site.id()).get(GREETING, "Hello");
		// Escaping keeps markup in the setting as text; "Hey <you>" becomes "Hey &lt;you&gt;".
		return ContentBody.of("<p class=\"hello-greeting\">" + HtmlUtils.htmlEscape(greeting) + "</p>");
	}
}
