/*
 * Shows and saves the SEO settings of the site bound to the current request. The GET handler loads
 * that site's stored config into the shared operator layout. The POST handler normalizes each
 * submitted field, hands the result to SeoConfigService and redirects back with a flash message.
 * Both handlers need the CONFIGURE_SITE permission and look up the site id on every call, so a
 * request with no bound site fails with 400.
 */
package mx.raldaro.runway.console;

import java.io.IOException;

import mx.raldaro.runway.seo.SeoConfigService;
import mx.raldaro.runway.seo.SiteSeoConfig;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The SEO settings page of the bound site: the link-card image and type, the Twitter card and site,
 * search-engine verification tags, extra head markup, and whether documents are kept out of search
 * indexes.
 */
@Controller
public class SeoController {

  private final SiteResolver siteResolver;
  private final SeoConfigService seo;
  private final MessageSource messages;

  public SeoController(
      SiteResolver siteResolver,
      SeoConfigService seo,
      @Qualifier("operatorAwareMessageSource") MessageSource messages) {
    this.siteResolver = siteResolver;
    this.seo = seo;
    this.messages = messages;
  }

  @GetMapping("/__admin/seo")
  @PreAuthorize("@authz.may('CONFIGURE_SITE')")
  public String form(Model model) {
    // The view returned is the shared op-layout, and the page is picked through the
    // contentTemplate and pageTitleKey model attributes.
    model.addAttribute("seo", seo.get(currentSiteId()));
    model.addAttribute("contentTemplate", "operator/admin/seo");
    model.addAttribute("pageTitleKey", "op.seo.title");
    return "operator/op-layout";
  }

  @PostMapping("/__admin/seo")
  @PreAuthorize("@authz.may('CONFIGURE_SITE')")
  public String save(
      @RequestParam(required = false) String ogImage,
      @RequestParam(required = false) String ogType,
      @RequestParam(required = false) String twitterCard,
      @RequestParam(required = false) String twitterSite,
      @RequestParam(required = false) String googleVerification,
      @RequestParam(required = false) String bingVerification,
      @RequestParam(required = false) String extraHead,
      @RequestParam(defaultValue = "false") boolean documentsNoindex,
      RedirectAttributes redirect) {
    // Validation and write failures both end as a flash error rather than a thrown exception, so
    // the browser is redirected back to the form in every case.
    try {
      seo.save(
          currentSiteId(),
          new SiteSeoConfig(
              blankToNull(ogImage),
              HeadFieldRules.ogType(ogType),
              HeadFieldRules.twitterCard(twitterCard),
              blankToNull(twitterSite),
              blankToNull(googleVerification),
              blankToNull(bingVerification),
              blankToNull(extraHead),
              documentsNoindex));
      redirect.addFlashAttribute(
          "flash", message("op.seo.saved", "SEO settings saved."));
    } catch (SiteConfigInput.Invalid invalid) {
      // A SiteConfigInput.Invalid raised while building or saving the config supplies its own
      // message key, and its exception text is the fallback when that key has no translation.
      redirect.addFlashAttribute("error", message(invalid.messageKey(), invalid.getMessage()));
    } catch (IOException e) {
      redirect.addFlashAttribute("error", message("op.seo.failed", "Could not save SEO settings."));
    }
    // Redirecting after the POST keeps a page reload from resubmitting the form, and the flash
    // attributes last for that one redirect.
    return "redirect:/__admin/seo";
  }

  /** The bound site's id; without a bound site the request fails with 400 rather than writing to
   * nowhere. */
  private String currentSiteId() {
    return siteResolver
        .current()
        .orElseThrow(
            () -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"))
        .id();
  }

  private String message(String key, String fallback) {
    // Null arguments plus a default message mean a missing key gives back the English fallback
    // instead of throwing NoSuchMessageException.
    return messages.getMessage(key, null, fallback, LocaleContextHolder.getLocale());
  }

  private static String blankToNull(String value) {
    // Kept values are stripped of surrounding whitespace, so " @site " becomes "@site", and an
    // emptied field such as "   " is stored as null rather than as an empty string.
    return value == null || value.isBlank() ? null : value.strip();
  }
}
