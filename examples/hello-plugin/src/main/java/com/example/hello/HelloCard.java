/*
 * Renders a small HTML card with the placement's title, or "Hello" when that setting is missing or
 * blank, next to the site's display name.
 */
package com.example.hello;

import mx.raldaro.runway.spi.ContentWidget;
import mx.raldaro.runway.spi.model.RenderFragment;
import mx.raldaro.runway.spi.model.WidgetView;

import org.springframework.web.util.HtmlUtils;

/**
 * Widget {@code hello-card}: a small card with the placement's {@code title} setting and the
 * site's name. Place it in a site template with
 * {@code <div id="hello1" data-widget="hello-card/home"></div>}.
 */
public class HelloCard implements ContentWidget {

	static final String TYPE = "hello-card";

	@Override
	public String key() {
		return TYPE;
	}

	@Override
	public RenderFragment render(WidgetView view) {
		Object configured = view.config().get("title");
		// A title of only spaces counts as unset and falls back to "Hello".
		String title = configured == null || configured.toString().isBlank() ? "Hello" : configured.toString();
		// Both values are HTML-escaped, so a title like <b> shows as text instead of becoming
		// markup in the page.
		return RenderFragment.of("<div class=\"hello-card\"><strong>" + HtmlUtils.htmlEscape(title)
				+ "</strong><span>" + HtmlUtils.htmlEscape(view.site().displayName()) + "</span></div>");
	}
}
