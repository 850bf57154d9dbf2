/*
 * Serves the console pages for a tenancy's fragments and error pages. Each request resolves the
 * bound site id and hands storage to FragmentTemplates. The name decides the store: names that
 * isErrorPageName accepts go to the error-page methods for edit, save and delete, and every other
 * name goes to the ordinary fragment methods. GET handlers fill a Model that is rendered inside
 * the shared operator layout, and editModel is shared by the new and edit forms. POST handlers
 * turn a FragmentException code into a localized flash and redirect. A new error page is seeded
 * with starter text and, when the site has a _master template, wrapped in it through PageScaffold.
 */
package mx.raldaro.runway.console;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.page.FragmentException;
import mx.raldaro.runway.page.FragmentTemplates;
import mx.raldaro.runway.page.MasterTemplates;
import mx.raldaro.runway.page.PageScaffold;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The Console's fragment administration: list a tenancy's fragments and error pages, create
 * one, and edit one — its content AND its component logic.
 *
 * <p>Everything is bound to the tenancy the request addressed: the controller never
 * takes a site id off the URL.
 */
@Controller
public class TenantFragmentsController {

	private final SiteResolver siteResolver;
	private final FragmentTemplates fragments;
	private final MessageSource messages;

	public TenantFragmentsController(SiteResolver siteResolver, FragmentTemplates fragments,
			@Qualifier("operatorAwareMessageSource") MessageSource messages,
			MasterTemplates masters) {
		this.siteResolver = siteResolver;
		this.fragments = fragments;
		this.messages = messages;
		this.masters = masters;
	}

	/**
	 * Used only to read the site's master page when seeding a new error page.
	 */
	private final MasterTemplates masters;

	/** The statuses an operator most often wants a page for — offered as one-click buttons. */
	static final List<Integer> SUGGESTED_ERROR_CODES = List.of(404, 410, 403, 500);

	@GetMapping("/__admin/fragments")
	@PreAuthorize("@authz.may('CONFIGURE_SITE')")
	public String list(Model model) {
		String siteId = currentSiteId();
		model.addAttribute("fragments", fragments.list(siteId));
		// The error pages, labelled for the screen: a page named for its status is opaque
		// to anyone who does not know HTTP.
		List<FragmentTemplates.FragmentInfo> errorPages = fragments.errorPages(siteId);
		// A LinkedHashMap keeps the labels in the order errorPages returned them.
		Map<String, String> reasons = new LinkedHashMap<>();
		for (FragmentTemplates.FragmentInfo page : errorPages) {
			// Each error-page name is taken as an underscore followed by the status: _404 becomes
			// 404.
			int code = Integer.parseInt(page.name().substring(1));
			HttpStatus status = HttpStatus.resolve(code);
			// _404 gets the label 404 Not Found; an unregistered code such as _499 gets just 499,
			// because resolve returns null.
			reasons.put(page.name(), code + (status == null ? "" : " " + status.getReasonPhrase()));
		}
		model.addAttribute("errorPages", errorPages);
		model.addAttribute("errorReasons", reasons);
		model.addAttribute("suggestedErrorCodes", SUGGESTED_ERROR_CODES.stream()
				.filter(code -> !reasons.containsKey("_" + code)).toList());
		model.addAttribute("contentTemplate", "operator/admin/fragments");
		model.addAttribute("pageTitleKey", "op.fragments.title");
		return "operator/op-layout";
	}

	@GetMapping("/__admin/fragments/new")
	@PreAuthorize("@authz.may('CONFIGURE_SITE')")
	public String newForm(Model model) {
		// An empty name, body and logic with creating true give a form that posts to the create
		// endpoint.
		editModel(model, "", "", "", true);
		return "operator/op-layout";
	}

	@GetMapping("/__admin/fragments/{name}/edit")
	@PreAuthorize("@authz.may('CONFIGURE_SITE')")
	public String edit(@PathVariable String name, Model model) {
		String siteId = currentSiteId();
		// An error page shares the content/logic editor — one idiom for both — but it is
		// addressed by its status (`_404`) and is read from the error-page store.
		if (FragmentTemplates.isErrorPageName(name)) {
			// A missing page answers 404 instead of opening an empty editor; an existing page with
			// no stored content or logic opens with blanks.
			if (!fragments.errorPageExists(siteId, name)) {
				throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no such error page");
			}
			editModel(model, name, fragments.readErrorPageHtml(siteId, name).orElse(""),
					fragments.readErrorPageLogic(siteId, name).orElse(""), false);
			return "operator/op-layout";
		}
		if (!fragments.exists(siteId, name)) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no such fragment");
		}
		editModel(model, name, fragments.readHtml(siteId, name).orElse(""),
				fragments.readLogic(siteId, name).orElse(""), false);
		return "operator/op-layout";
	}

	@PostMapping("/__admin/fragments/error-pages")
	@PreAuthorize("@authz.may('CONFIGURE_SITE')")
	public String createErrorPage(@RequestParam(required = false) String code, RedirectAttributes redirect) {
		String siteId = currentSiteId();
		// A null code becomes the bare _, which fails the name check below; a code of 404 with a
		// trailing space becomes _404.
		String name = "_" + (code == null ? "" : code.trim());
		try {
			if (!FragmentTemplates.isErrorPageName(name)) {
				// Thrown into this method's own catch, so a bad code takes the same
				// flash-and-redirect path as a store error.
				throw new FragmentException("bad-status", "not an error status: " + code);
			}
			int status = Integer.parseInt(name.substring(1));
			// Starter content for the statuses an operator reaches for first; anything else gets the
			// status's reason phrase as its heading.
			String[] text = starterText(status);
			// Three lines of markup that become the body of the main element, or the content
			// placed in the master.
			String content =
					"  <h1>" + text[0] + "</h1>\n"
					+ "  <p>" + text[1] + "</p>\n"
					+ "  <p><a href=\"/\">" + text[2] + "</a></p>\n";
			// Wrap the starter in the site's own master page when there is one, so an error page
			// still wears the site's clothes; with no master, it stands alone.
			Optional<String> master = masters.readHtml(siteId, "_master");
			String html;
			String thxml;
			if (master.isPresent()) {
				PageScaffold.Scaffold scaffold =
						PageScaffold.fromMaster(master.get(), status + " " + text[0], content);
				html = scaffold.html();
				thxml = scaffold.thxml();
			} else {
				html = "<!DOCTYPE html>\n"
						+ "<html>\n"
						+ "<head>\n"
						+ "<meta charset=\"utf-8\">\n"
						+ "<title>" + status + " " + text[0] + "</title>\n"
						+ "</head>\n"
						+ "<body>\n"
						+ "<main>\n"
						+ content
						+ "</main>\n"
						+ "</body>\n"
						+ "</html>\n";
				// With no master there is no component logic, so null is passed as the logic.
				thxml = null;
			}
			fragments.createErrorPage(siteId, name, html, thxml);
			redirect.addFlashAttribute("flash", message("op.fragments.errors.created", "Error page created."));
			// On success the operator lands in the editor for the new page.
			return "redirect:/__admin/fragments/" + name + "/edit";
		} catch (FragmentException e) {
			redirect.addFlashAttribute("error", errorMessage(e));
			return "redirect:/__admin/fragments";
		}
	}

	/** The starter text seeded into a new error page: heading, a sentence that tells the visitor what
	 *  happened WITHOUT naming the code, and a way home. Index: 0 title, 1 sentence, 2 home link. */
	static String[] starterText(int status) {
		// Codes outside the four seeded cases fall to default: 502 gets the heading Bad Gateway,
		// and an unregistered 499 gets Error.
		return switch (status) {
			case 404 -> new String[] {"Page not found",
					"The page you are looking for is not here. It may have moved, or the address may be mistyped.",
					"Go to the home page"};
			case 410 -> new String[] {"Page removed",
					"This page has been removed and is not coming back.",
					"Go to the home page"};
			case 403 -> new String[] {"Access denied",
					"You do not have access to this page.",
					"Go to the home page"};
			case 500 -> new String[] {"Something went wrong",
					"We could not show this page. Please try again in a few minutes.",
					"Go to the home page"};
			default -> {
				HttpStatus known = HttpStatus.resolve(status);
				yield new String[] {known == null ? "Error" : known.getReasonPhrase(),
						"This page cannot be shown right now.",
						"Go to the home page"};
			}
		};
	}

	@PostMapping("/__admin/fragments")
	@PreAuthorize("@authz.may('CONFIGURE_SITE')")
	public String create(@RequestParam String name,
			@RequestParam(required = false) String html,
			@RequestParam(required = false) String thxml,
			RedirectAttributes redirect) {
		String siteId = currentSiteId();
		try {
			// A missing html is stored as empty text; thxml is passed as given and may be null.
			fragments.create(siteId, name, html == null ? "" : html, thxml);
			redirect.addFlashAttribute("flash", message("op.fragments.created", "Fragment created."));
			return "redirect:/__admin/fragments/" + name + "/edit";
		} catch (FragmentException e) {
			redirect.addFlashAttribute("error", errorMessage(e));
			// On failure only the error flash is carried back to the new form.
			return "redirect:/__admin/fragments/new";
		}
	}

	@PostMapping("/__admin/fragments/{name}")
	@PreAuthorize("@authz.may('CONFIGURE_SITE')")
	public String save(@PathVariable String name,
			@RequestParam(required = false) String html,
			@RequestParam(required = false) String thxml,
			RedirectAttributes redirect) {
		String siteId = currentSiteId();
		try {
			if (FragmentTemplates.isErrorPageName(name)) {
				// The error-page store is checked here; for ordinary names, a missing fragment is
				// left to fragments.save to report.
				if (!fragments.errorPageExists(siteId, name)) {
					throw new FragmentException("no-such-fragment", "no such error page: " + name);
				}
				fragments.saveErrorPage(siteId, name, html == null ? "" : html, thxml);
			} else {
				fragments.save(siteId, name, html == null ? "" : html, thxml);
			}
			redirect.addFlashAttribute("flash", message("op.fragments.saved", "Fragment saved."));
			return "redirect:/__admin/fragments/" + name + "/edit";
		} catch (FragmentException e) {
			redirect.addFlashAttribute("error", errorMessage(e));
			// Both kinds of save failure return to the list, not to the editor.
			return "redirect:/__admin/fragments";
		}
	}

	@PostMapping("/__admin/fragments/{name}/delete")
	@PreAuthorize("@authz.may('CONFIGURE_SITE')")
	public String delete(@PathVariable String name, RedirectAttributes redirect) {
		// Error pages and ordinary fragments live in separate stores; the name says which.
		boolean removed = FragmentTemplates.isErrorPageName(name)
				? fragments.deleteErrorPage(currentSiteId(), name)
				: fragments.delete(currentSiteId(), name);
		// The flash key follows the outcome: flash when something was removed, error when nothing
		// was.
		redirect.addFlashAttribute(removed ? "flash" : "error", removed
				? message("op.fragments.deleted", "Fragment deleted.")
				: message("op.fragments.deleteFailed", "No such fragment."));
		return "redirect:/__admin/fragments";
	}

	@PostMapping("/__admin/fragments/{name}/reload")
	@PreAuthorize("@authz.may('CONFIGURE_SITE')")
	public String reload(@PathVariable String name, RedirectAttributes redirect) {
		/* Always "reloaded": naming two outcomes would hand authenticated operators a probe
		   for which fragments exist. */
		fragments.reload(currentSiteId(), name);
		redirect.addFlashAttribute("flash", message("op.fragments.reloaded", "Fragment reloaded."));
		return "redirect:/__admin/fragments";
	}

	private void editModel(Model model, String name, String html, String thxml, boolean creating) {
		model.addAttribute("name", name);
		model.addAttribute("body", html);
		model.addAttribute("logic", thxml);
		model.addAttribute("creating", creating);
		// New forms post to create; edits post to save under the page's own name, so _404 posts to
		// /__admin/fragments/_404.
		model.addAttribute("formAction", creating
				? "/__admin/fragments"
				: "/__admin/fragments/" + name);
		model.addAttribute("contentTemplate", "operator/admin/fragment-editor");
		// Points at the same path as the content template, so the layout loads the editor's
		// scripts with it.
		model.addAttribute("contentScripts", "operator/admin/fragment-editor");
		model.addAttribute("pageTitleKey", creating ? "op.fragments.new.title" : "op.fragments.edit.title");
	}

	private String errorMessage(FragmentException e) {
		// The code picks the key: bad-status looks up op.fragments.error.bad-status, falling back
		// to the exception's own message.
		return message("op.fragments.error." + e.code(), e.getMessage());
	}

	private String currentSiteId() {
		// With no bound tenancy, every handler fails with 400 before touching the store.
		return siteResolver.current()
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"))
				.id();
	}

	private String message(String key, String fallback) {
		return messages.getMessage(key, null, fallback, LocaleContextHolder.getLocale());
	}
}
