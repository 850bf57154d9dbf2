/*
 * Supplies one fixed stylesheet link for the page head and never reads the HeadContext.
 */
package com.example.hello;

import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.model.HeadContext;

/** Adds the plugin's stylesheet (served from its {@code static/} folder) to every public page. */
public class HelloHead implements HeadContributor {

	/**
	 * The href repeats the id hello as a literal and is not built from HelloPlugin.ID, so a change
	 * of id needs it changed here too.
	 */
	static final String STYLESHEET = "<link rel=\"stylesheet\" href=\"/__plugin/hello/static/hello.css\">";

	@Override
	public String key() {
		return "hello/stylesheet";
	}

	@Override
	public String render(HeadContext ctx) {
		// Preview renders carry it too, so the card looks the same in the editor.
		return STYLESHEET;
	}
}
