/*
 * Serves the first-run setup pages as hand-built HTML strings rather than templates. GET /setup
 * returns a fixed form, and POST /setup hands its fields to WizardService.completeSetup before
 * returning a "restarting" page with an inline polling script. Both pages pass through document(),
 * which wraps the card markup in a shared page shell with versioned asset URLs, and then html(),
 * which sets the content type. cspNonceAttr() reads the current request's cspNonce attribute, so
 * the shell's external script and the restart script both carry the same nonce.
 */
package mx.raldaro.runway.wizard;

import java.nio.charset.StandardCharsets;

import mx.raldaro.runway.console.AssetVersion;

import org.springframework.context.annotation.Conditional;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The first-run setup wizard, active only when {@code runway.security.app-master-id} is absent
 * (wizard mode). It creates the two administrators: the application superadmin and the default
 * site administrator, then shows a page that waits for the server to come back in normal mode.
 */
@Controller
@Conditional(WizardModeCondition.class)
public class WizardController {

  /**
   * Receives the submitted credentials; apart from Spring's required-parameter check, this
   * controller validates nothing itself.
   */
  private final WizardService wizard;
  /**
   * Turns asset paths into the versioned URLs used by every icon, stylesheet and script link in
   * the page shell.
   */
  private final AssetVersion assetVersion;

  public WizardController(WizardService wizard, AssetVersion assetVersion) {
    this.wizard = wizard;
    this.assetVersion = assetVersion;
  }

  /** The setup form for the application superadmin and the default site administrator. */
  @GetMapping("/setup")
  @ResponseBody
  public ResponseEntity<String> form() {
    // The input names must match the @RequestParam names of complete(). The required and minlength
    // attributes are enforced only by the browser in this controller.
    return html(
        document(
            "Runway — first-run setup",
            """
            <h2 class="h2 text-center mb-1">Welcome to Runway</h2><p class="text-secondary text-center mb-4">Create the two administrators to finish setup. The server will then restart into normal mode.</p><form method="post" action="/setup" autocomplete="off"><h3 class="h4 mb-1">Application superadmin</h3><p class="text-secondary small mb-3">Runs the platform: sites, plugins, application users.</p><div class="mb-3"><label class="form-label" for="w-user">Username</label><input id="w-user" name="username" class="form-control" autocomplete="username" autofocus required></div><div class="mb-3"><label class="form-label" for="w-name">Display name</label><input id="w-name" name="displayName" class="form-control"></div><div class="mb-3"><label class="form-label" for="w-email">Recovery email</label><input id="w-email" name="recoveryEmail" type="email" class="form-control"></div><div class="mb-3"><label class="form-label" for="w-pw">Password</label><input id="w-pw" name="password" type="password" class="form-control" autocomplete="new-password" required minlength="8"></div><hr class="my-4"><h3 class="h4 mb-1">Default site administrator</h3><p class="text-secondary small mb-3">Manages the default site. A separate account in the site realm — the two realms never cross.</p><div class="mb-3"><label class="form-label" for="w-suser">Username</label><input id="w-suser" name="siteAdminUsername" class="form-control" autocomplete="off" required></div><div class="mb-3"><label class="form-label" for="w-semail">Recovery email</label><input id="w-semail" name="siteAdminEmail" type="email" class="form-control"></div><div class="mb-3"><label class="form-label" for="w-spw">Password</label><input id="w-spw" name="siteAdminPassword" type="password" class="form-control" autocomplete="new-password" required minlength="8"></div><div class="form-footer"><button type="submit" class="btn btn-primary w-100">Create administrators &amp; restart</button></div></form>\
            """));
  }

  /** Creates both administrators through the wizard service and returns the restarting page. */
  @PostMapping("/setup")
  @ResponseBody
  public ResponseEntity<String> complete(
      @RequestParam String username,
      @RequestParam String password,
      @RequestParam(required = false) String displayName,
      @RequestParam(required = false) String recoveryEmail,
      @RequestParam String siteAdminUsername,
      @RequestParam String siteAdminPassword,
      @RequestParam(required = false) String siteAdminEmail) {
    // A null display name or recovery email becomes an empty string, while siteAdminEmail passes
    // through unchanged and may be null. If completeSetup throws, no restarting page is produced.
    wizard.completeSetup(
        username,
        password,
        displayName == null ? "" : displayName,
        recoveryEmail == null ? "" : recoveryEmail,
        siteAdminUsername,
        siteAdminPassword,
        siteAdminEmail);
    // The note paragraph keeps the id rs-note because the restart script finds it by that id to
    // swap in a sign-in link on timeout.
    return html(
        document(
            "Runway — restarting",
            """
            <div class="text-center"><div class="mb-3"><i class="fa-solid fa-circle-check text-green" style="font-size:3rem"></i></div><h2 class="h2 mb-2">Setup complete</h2><div class="mb-3"><div class="spinner-border text-primary" role="status"></div></div><p class="text-secondary" id="rs-note">The administrators were created and Runway is restarting into normal mode — this page continues to <a href="/app/login">/app/login</a> automatically once it is back.</p></div>\
            """
                + restartScript("/app/login")));
  }

  /**
   * Inline script that polls {@code /actuator/health} while the server restarts and navigates to
   * {@code target} once health is back after having been down.
   *
   * <p>Bounded (120 s): past that the note is replaced by a static sign-in link instead of polling
   * forever. The script carries the request's CSP nonce, if any.
   */
  private static String restartScript(String target) {
    // The first %s takes the nonce attribute (empty or with a leading space) and the second takes
    // the target, which lands inside single quotes and so must not contain one. Polls run every
    // 1500 ms from page load. A successful response redirects only after an earlier poll failed or
    // returned non-ok, so a server that has not yet shut down cannot trigger an early redirect.
    // For example, ok at 1.5 s, a failure at 4.5 s, then ok at 30 s redirects at 30 s. Past 120000
    // ms it stops and shows the link.
    return """
        <script%s>(function(){var t='%s',s=Date.now(),H=120000,down=false;function m(){var n=document.getElementById('rs-note');if(n){n.innerHTML='Runway is starting \\u2014 <a href="'+t+'">sign in</a>.';}}function k(){if(Date.now()-s>H){m();return;}fetch('/actuator/health',{cache:'no-store'}).then(function(r){if(r&&r.ok){if(down){location.replace(t);return;}setTimeout(k,1500);}else{down=true;setTimeout(k,1500);}}).catch(function(){down=true;setTimeout(k,1500);});}setTimeout(k,1500);})();</script>"""
        .formatted(cspNonceAttr(), target);
  }

  /** Wraps the card body in a standalone Tabler page. */
  private String document(String title, String cardBody) {
    // The title and card body are concatenated without escaping, so callers pass only fixed
    // markup, as both handlers do. The favicon and the brand image use the same versioned SVG URL.
    return "<!DOCTYPE html>\n<html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><meta name=\"robots\" content=\"noindex\"><title>"
        + title
        + "</title>"
        + "<link rel=\"icon\" type=\"image/svg+xml\" href=\""
        + assetVersion.url("/__assets/runway.svg")
        + "\">"
        + "<link rel=\"stylesheet\" href=\""
        + assetVersion.url("/__assets/vendor/tabler.min.css")
        + "\">"
        + "<link rel=\"stylesheet\" href=\""
        + assetVersion.url("/__assets/vendor/fontawesome/css/all.min.css")
        + "\">"
        + "<link rel=\"stylesheet\" href=\""
        + assetVersion.url("/__assets/runway-chrome.css")
        + "\">"
        + "</head><body class=\"d-flex flex-column bg-body-tertiary\" data-i18n-pw-toggle=\"Show / hide password\">"
        + "<div class=\"page page-center\"><div class=\"container container-tight py-4\">"
        + "<div class=\"text-center mb-4\"><span class=\"navbar-brand navbar-brand-autodark fs-2\"><img src=\""
        + assetVersion.url("/__assets/runway.svg")
        + "\" alt=\"Runway\" style=\"height:2rem;width:auto\" class=\"me-2\">Runway</span></div>"
        + "<div class=\"card card-md\"><div class=\"card-body\">"
        + cardBody
        + "</div></div></div></div>"
        + "<script defer"
        + cspNonceAttr()
        + " src=\""
        + assetVersion.url("/__assets/runway-chrome.js")
        + "\"></script></body></html>";
  }

  /** The request's {@code cspNonce} attribute as a {@code nonce} attribute, or empty. */
  private static String cspNonceAttr() {
    // Outside a servlet request, or when no non-empty String cspNonce attribute is present, one of
    // the pattern checks fails and no nonce is emitted.
    if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs
        && attrs.getRequest().getAttribute("cspNonce") instanceof String nonce
        && !nonce.isEmpty()) {
      // The leading space lets the result sit directly after the tag name, e.g. <script
      // nonce="abc">, with nothing else to insert.
      return " nonce=\"" + nonce + "\"";
    }
    // An empty string leaves a plain <script> tag.
    return "";
  }

  /**
   * Every page from this controller goes out as 200 with text/html; charset=UTF-8, matching the
   * meta charset declared in the shell.
   */
  private static ResponseEntity<String> html(String body) {
    return ResponseEntity.ok()
        .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
        .body(body);
  }
}
