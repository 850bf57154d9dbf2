/*
 * Fills the console model for the plugin screen. It adds the plugin's content template and title
 * key, a localized version line, and the listener's page-change count and last change. Only when
 * the request has a current site does it add the starter page's path on that site. It then returns
 * ConsoleScreen.LAYOUT_VIEW.
 */
package com.example.hello;

import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.service.ConsoleScreen;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.RequestContext;
import mx.raldaro.runway.spi.service.SitePages;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The plugin's console screen, in the app console ({@code /__app/hello}) and the site console
 * ({@code /__admin/hello}), rendered from {@code templates/screen.html}. On a site it shows where
 * the starter page is. Its version line is resolved through the host's {@link Messages}, from the
 * plugin's own {@code i18n/} bundle.
 */
@Controller
@ConsoleScreen
public class HelloScreen {

	private final PluginInfo info;
	private final HelloListener listener;
	private final SitePages pages;
	private final RequestContext request;
	private final Messages messages;

	public HelloScreen(PluginInfo info, HelloListener listener, SitePages pages, RequestContext request,
			Messages messages) {
		this.info = info;
		this.listener = listener;
		this.pages = pages;
		this.request = request;
		this.messages = messages;
	}

	@GetMapping({ "/__admin/hello", "/__app/hello" })
	public String show(Model model) {
		// Built from HelloPlugin.ID, giving "__plugin__/hello/screen".
		model.addAttribute(ConsoleScreen.CONTENT_TEMPLATE, "__plugin__/" + HelloPlugin.ID + "/screen");
		model.addAttribute(ConsoleScreen.PAGE_TITLE_KEY, "hello.screen.title");
		// The plugin version fills {0}. With the test's message "v{0} runs" and version 1.0.0,
		// this yields "v1.0.0 runs".
		model.addAttribute("version", messages.console("hello.screen.version", "Version {0} is running.", info.version()));
		model.addAttribute("changes", listener.pageChanges());
		String last = listener.lastPageChange();
		// Null, before any page change, is shown as "-".
		model.addAttribute("lastChange", last == null ? "-" : last);
		// With no current site, starterPath is never added. With a site that has no starter page
		// installed, it is added as null.
		request.site().ifPresent(site -> model.addAttribute("starterPath",
				pages.pathOf(site.id(), HelloListener.WELCOME.slug()).orElse(null)));
		return ConsoleScreen.LAYOUT_VIEW;
	}
}
