/*
 * Renders the tenant login page by filling the model with the current site's name, whether
 * password recovery can be offered, the operator UI languages, the active locale, the page path
 * and the asset version, then returns the operator/login-tenant view. Every collaborator is
 * checked for null at construction, so a missing one fails at startup rather than on the first
 * request.
 */
package mx.raldaro.runway.security;

import mx.raldaro.runway.console.AssetVersion;
import mx.raldaro.runway.console.OperatorProperties;
import mx.raldaro.runway.mail.PlatformMailer;
import mx.raldaro.runway.recovery.RecoveryLinks;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class TenantConsoleController {

  private final SiteResolver siteResolver;
  private final PlatformMailer mailer;
  private final OperatorProperties operator;
  private final AssetVersion assetVersion;

  private final RecoveryLinks links;

  public TenantConsoleController(
      SiteResolver siteResolver,
      PlatformMailer mailer,
      OperatorProperties operator,
      AssetVersion assetVersion,
      RecoveryLinks links) {
    this.links = java.util.Objects.requireNonNull(links, "links");
    this.siteResolver = java.util.Objects.requireNonNull(siteResolver, "siteResolver");
    this.mailer = java.util.Objects.requireNonNull(mailer, "mailer");
    this.operator = java.util.Objects.requireNonNull(operator, "operator");
    this.assetVersion = java.util.Objects.requireNonNull(assetVersion, "assetVersion");
  }

  @GetMapping("/login")
  public String login(Model model) {
    // With no resolved site the name falls back to Runway, and the recovery check below then
    // yields false, since siteResolver.current() is called again there.
    model.addAttribute("siteName", siteResolver.current().map(Site::name).orElse("Runway"));
    // Recovery is offered only when mail is configured and the current site has a base link.
    model.addAttribute(
        "recoveryEnabled",
        mailer.isConfigured() && siteResolver.current().flatMap(links::siteBase).isPresent());
    model.addAttribute("operatorLanguages", operator.getUiLanguages());
    // The active UI locale.
    model.addAttribute("uiLocale", org.springframework.context.i18n.LocaleContextHolder
        .getLocale().getLanguage());
    // The path is fixed rather than read from the request, so it stays /login even when the page
    // is reached as /login?error or /login?logout.
    model.addAttribute("currentPath", "/login");
    model.addAttribute("assetVersion", assetVersion.value());
    return "operator/login-tenant";
  }

}
