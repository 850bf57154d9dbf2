package com.example.hello;

import java.io.IOException;

import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.ConsoleScreen;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.RequestContext;
import mx.raldaro.runway.spi.service.SitePages;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * The plugin's console screen, in the app console ({@code /__app/hello}) and the site console
 * ({@code /__admin/hello}), rendered from {@code templates/screen.html}. On a site it offers to
 * install the starter page. Its version line is resolved through the host's {@link Messages}, from the
 * plugin's own {@code i18n/} bundle.
 */
@Controller
@ConsoleScreen
public class HelloScreen {

	static final String ADMIN = "/__admin/hello";

	private final PluginInfo info;
	private final HelloListener listener;
	private final HelloSignatures signatures;
	private final SitePages pages;
	private final RequestContext request;
	private final Messages messages;

	public HelloScreen(PluginInfo info, HelloListener listener, HelloSignatures signatures, SitePages pages,
			RequestContext request, Messages messages) {
		this.info = info;
		this.listener = listener;
		this.signatures = signatures;
		this.pages = pages;
		this.request = request;
		this.messages = messages;
	}

	@GetMapping({ ADMIN, "/__app/hello" })
	public String show(Model model) throws IOException {
		model.addAttribute(ConsoleScreen.CONTENT_TEMPLATE, "__plugin__/" + HelloPlugin.ID + "/screen");
		model.addAttribute(ConsoleScreen.PAGE_TITLE_KEY, "hello.screen.title");
		model.addAttribute("version", messages.console("hello.screen.version", "Version {0} is running.", info.version()));
		model.addAttribute("changes", listener.pageChanges());
		String last = listener.lastPageChange();
		model.addAttribute("lastChange", last == null ? "-" : last);
		String siteId = request.site().map(SiteView::id).orElse(null);
		model.addAttribute("siteId", siteId);
		if (siteId != null) {
			model.addAttribute("signatures", signatures.names(siteId).size());
			model.addAttribute("starterPath", pages.pathOf(siteId, HelloListener.WELCOME.slug()).orElse(null));
		}
		return ConsoleScreen.LAYOUT_VIEW;
	}

	@PostMapping(ADMIN + "/starter")
	public String installStarter() {
		request.site().ifPresent(site -> listener.install(site.id()));
		return "redirect:" + ADMIN;
	}
}
