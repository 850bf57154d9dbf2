/*
 * Flags a page whose resolved HTML has no opening h1 tag with one warning coded hello.no-heading,
 * and gives no findings otherwise.
 */
package com.example.hello;

import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

/**
 * Warns about a page with no {@code <h1>}. The console shows the plugin's message
 * {@code quality.hello.no-heading}, or the text given here when it has none.
 */
public class HelloHeadingCheck implements PageQualityCheck {

	static final String CODE = "hello.no-heading";

	@Override
	public String key() {
		return "hello/heading";
	}

	@Override
	public List<Finding> inspect(PageView page) {
		String html = page.resolvedHtml().toLowerCase(Locale.ROOT);
		// Lower-casing first lets "<H1 class=...>" match. Searching for "<h1>" or "<h1 " rather
		// than "<h1" keeps a tag name that only starts with h1 from counting.
		boolean heading = html.contains("<h1>") || html.contains("<h1 ");
		return heading ? List.of() : List.of(Finding.warning(CODE, "The page has no <h1> heading."));
	}
}
