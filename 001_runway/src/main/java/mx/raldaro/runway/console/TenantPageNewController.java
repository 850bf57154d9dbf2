/*
 * Creates a new page for the bound tenancy. The GET handler lists the site's master templates for
 * the form. The POST handler builds a page from the slug, optional title and path, and a body
 * scaffold: a standalone one, or one derived from the chosen master. PageWriteService.create
 * stores it. On success the user is redirected to the editor, and any PageAuthoringException
 * returns them to this form with a localized flash error.
 */
package mx.raldaro.runway.console;

import mx.raldaro.runway.page.MasterTemplates;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageAuthoringException;
import mx.raldaro.runway.page.PageWriteService;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * Create a page, standalone or from a master template ({@code operator/admin/page-new.html}).
 */
@Controller
public class TenantPageNewController {

  private final SiteResolver siteResolver;
  private final MasterTemplates masters;
  private final PageWriteService writer;
  private final org.springframework.context.MessageSource messages;

  public TenantPageNewController(
      SiteResolver siteResolver,
      MasterTemplates masters,
      PageWriteService writer,
      @org.springframework.beans.factory.annotation.Qualifier("operatorAwareMessageSource")
          org.springframework.context.MessageSource messages) {
    this.siteResolver = siteResolver;
    this.masters = masters;
    this.writer = writer;
    this.messages = messages;
  }

  @GetMapping("/__admin/pages/new")
  @PreAuthorize("@authz.may('EDIT_PAGES')")
  public String form(org.springframework.ui.Model model) {
    Site site = boundTenancy();
    // The form's master choices come from MasterTemplates for this site only.
    model.addAttribute("masters", masters.list(site.id()));
    model.addAttribute("pageTitleKey", "op.pages.new.title");
    model.addAttribute("contentTemplate", "operator/admin/page-new");
    return "operator/op-layout";
  }

  @PostMapping("/__admin/pages/new")
  @PreAuthorize("@authz.may('EDIT_PAGES')")
  public String create(
      @org.springframework.web.bind.annotation.RequestParam String slug,
      @org.springframework.web.bind.annotation.RequestParam(required = false) String title,
      @org.springframework.web.bind.annotation.RequestParam(required = false) String path,
      @org.springframework.web.bind.annotation.RequestParam(required = false) String master,
      org.springframework.web.servlet.mvc.support.RedirectAttributes redirect) {
    Site site = boundTenancy();
    java.util.Locale def = site.defaultLocale();
    // A title is stored only under the default locale's language code, trimmed; a blank title
    // gives an empty map.
    java.util.Map<String, String> titleMap =
        title == null || title.isBlank() ? java.util.Map.of() : java.util.Map.of(def.getLanguage(), title.trim());
    // A blank path becomes null rather than an empty string.
    String cleanPath = path == null || path.isBlank() ? null : path.trim();

    // A blank master creates a standalone page; a chosen master seeds the body from its scaffold.
    final boolean standalone = master == null || master.isBlank();
    String html;
    String thxml;
    String template;
    try {
      // A standalone page uses the fixed template name "_master" and has no logic body.
      if (standalone) {
        html = mx.raldaro.runway.page.PageScaffold.standalone();
        thxml = null;
        template = "_master";
      } else {
        // An unknown master raises PageAuthoringException with code missing-master, so the catch
        // below looks up op.pages.error.missing-master.
        String masterHtml =
            masters
                .readHtml(site.id(), master)
                .orElseThrow(
                    () -> new mx.raldaro.runway.page.PageAuthoringException(
                            "missing-master", "no such master: " + master));
        // Both the body and the logic of the new page come from the master's scaffold.
        mx.raldaro.runway.page.PageScaffold.Scaffold scaffold =
            mx.raldaro.runway.page.PageScaffold.fromMaster(masterHtml);
        html = scaffold.html();
        thxml = scaffold.thxml();
        template = master;
      }
      // Only the slug, path, title map and template come from the request; every other constructor
      // argument is the same for each new page.
      Page page = new Page(slug, cleanPath, java.util.Map.of(), java.util.List.of(), titleMap,
          java.util.Map.of(), "", template, true, false, null, null);
      // Any PageAuthoringException thrown here lands in the same catch as a missing master.
      writer.create(site.id(), page, html, thxml);
      redirect.addFlashAttribute("flash", message("op.pages.new.created", "Page created."));
      return "redirect:/__admin/pages/" + slug + "/edit";
    } catch (PageAuthoringException ex) {
      redirect.addFlashAttribute("error", message("op.pages.error." + ex.code(), ex.getMessage()));
      // Errors go back to the empty form; the submitted values are not kept.
      return "redirect:/__admin/pages/new";
    }
  }

  /**
   * Looks up a message at the request's UI locale, returning the fallback text when the code is
   * missing.
   */
  private String message(String code, String fallback) {
    return messages.getMessage(code, null, fallback,
        org.springframework.context.i18n.LocaleContextHolder.getLocale());
  }

  /**
   * Same rule as in the editor: without a bound tenancy every request fails with 400.
   */
  private Site boundTenancy() {
    return siteResolver
        .current()
        .orElseThrow(
            () -> new org.springframework.web.server.ResponseStatusException(
                org.springframework.http.HttpStatus.BAD_REQUEST, "no bound tenancy"));
  }
}
