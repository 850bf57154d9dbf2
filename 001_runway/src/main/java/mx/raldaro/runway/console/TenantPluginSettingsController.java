/*
 * Shows and saves one plugin's per-site settings. Both handlers first resolve the bound site (400
 * if none), then run the access check, then look up the plugin's descriptor (404 if unknown), so
 * the settings store is only reached once the check has returned. The form turns the descriptor's
 * site schema into stored values, field views and sections. The save writes the submitted values
 * straight away, audits the change in the site's log and redirects back to the form with a flash
 * message.
 */
package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import mx.raldaro.runway.log.SiteLogService;
import mx.raldaro.runway.plugin.PluginAdminService;
import mx.raldaro.runway.plugin.PluginDescriptor;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.PluginSettingsService;
import mx.raldaro.runway.plugin.SettingValidationException;
import mx.raldaro.runway.plugin.SitePluginConfigService;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The SITE scope of plugin configuration: per-tenancy settings. Runway
 * renders one form from the descriptor's {@code siteSettings()} schema
 * using the shared {@link SettingField}/{@link SettingsForm} partial;
 * saved values apply immediately.
 */
@Controller
public class TenantPluginSettingsController {

    private final PluginAdminService plugins;
    private final SitePluginConfigService config;

    private final TenantAuthority tenantAuthority;
    private final SiteResolver siteResolver;
    private final Environment environment;
    private final SiteLogService siteLog;

    // The permission-aware gate for the module's "settings" grant.
    // Modules WITHOUT a tenant-realm grant fall back to the tenancy-admin
    // check; modules that declare it are gated by that permission.
    private final mx.raldaro.runway.authz.PermissionCatalog catalog;

    private final mx.raldaro.runway.authz.AuthorizationService authorization;

    private final SettingRefusals refusals;

    public TenantPluginSettingsController(PluginAdminService plugins, SitePluginConfigService config,
            TenantAuthority tenantAuthority, SiteResolver siteResolver,
            Environment environment, SiteLogService siteLog,
            mx.raldaro.runway.authz.PermissionCatalog catalog,
            mx.raldaro.runway.authz.AuthorizationService authorization,
            SettingRefusals refusals) {
        this.plugins = plugins;
        this.config = config;
        this.tenantAuthority = tenantAuthority;
        this.siteResolver = siteResolver;
        this.environment = environment;
        this.siteLog = siteLog;
        this.catalog = catalog;
        this.authorization = authorization;
        this.refusals = refusals;
    }

    /**
     * Authorize the SETTINGS view/save for a module id: the module's
     * {@code settings} permission when that tenant-realm grant is
     * declared, the tenancy-admin check otherwise.
     */
    private void requireSettingsAccess(
            org.springframework.security.core.Authentication authentication,
            String tenancyId, String pluginId) {
        // The id is checked before anything is built from it, since it later goes into a
        // permission key, a template path and the redirect URL. An unsafe id gets the same 404 as
        // an unknown plugin.
        if (!mx.raldaro.runway.storage.PathSafety.isSafeId(pluginId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no such plugin");
        }
        // Only a grant declared in the tenant realm counts; a settings permission of another realm
        // leaves declared null and falls back to the admin check.
        var declared = catalog
                .find(mx.raldaro.runway.storage.PathSafety.compoundKey(pluginId, "settings"))
                .filter(permission -> permission.realm() == mx.raldaro.runway.spi.model.Realm.TENANT)
                .orElse(null);
        if (declared == null) {
            tenantAuthority.require(authentication, tenancyId);
            return;
        }
        // Every condition must hold: a logged-in caller whose principal is a RunwayUserDetails of
        // the tenant realm and who is granted the declared permission in this site. An anonymous
        // or other-realm caller fails here with 403 naming the permission key.
        boolean allowed = authentication != null
                && authentication.getPrincipal() instanceof mx.raldaro.runway.security.RunwayUserDetails principal
                && principal.realm() == mx.raldaro.runway.spi.model.Realm.TENANT
                && authorization.mayAccess(principal, declared, tenancyId);
        if (!allowed) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "this operation needs the '" + declared.key() + "' permission in this site");
        }
    }

    /**
     * The site-scope settings form for one plugin.
     */
    @GetMapping("/__admin/plugins/{id}/settings")
    public String form(@PathVariable String id, org.springframework.security.core.Authentication authentication, Model model) {
        String tenancyId = tenancy();
        requireSettingsAccess(authentication, tenancyId, id);
        PluginDescriptor descriptor = descriptorOrThrow(id);
        List<PluginSettingDef> schema = descriptor.siteSettings();
        model.addAttribute("pluginName", descriptor.name() != null ? descriptor.name() : id);
        // The shared settings form: fields plus sections.
        List<PluginSettingsService.RenderedSetting> rendered = config.render(tenancyId, id, schema);
        // The stored values are read once for the schema; the same list feeds both the flat field
        // views and the sectioned layout, which also gets application-level values from the
        // environment.
        model.addAttribute("fields", rendered.stream().map(SettingField::of).toList());
        model.addAttribute("sections",
                SettingsForm.build(rendered, descriptor, SettingsForm.appValues(descriptor, environment)));
        model.addAttribute("pendingKeys", List.of()); // site scope applies immediately — nothing pending
        model.addAttribute("strayKeys", List.of());
        // The form posts back to this same path, which the save handler serves, and the scope is
        // marked as tenant.
        model.addAttribute("settingsAction", "/__admin/plugins/" + id + "/settings");
        model.addAttribute("settingsBack", "/__admin");
        model.addAttribute("settingsScope", "tenant");
        // The plugin's own admin fragment, when it ships one.
        if (plugins.hasAdminFragment(id)) {
            // The fragment path is built from the id, which has passed the safety check above.
            model.addAttribute("adminFragment", "__plugin__/" + id + "/admin");
        }
        model.addAttribute("contentTemplate", "operator/plugin-settings");
        model.addAttribute("pageTitleKey", "op.settings.title");
        return "operator/op-layout";
    }

    /** Persist the site-scope settings immediately. */
    @PostMapping("/__admin/plugins/{id}/settings")
    public String save(@PathVariable String id, HttpServletRequest request,
            org.springframework.security.core.Authentication authentication, RedirectAttributes redirect) {
        String tenancyId = tenancy();
        requireSettingsAccess(authentication, tenancyId, id);
        // The same site schema that drives the form is passed to both value extraction and the
        // save.
        List<PluginSettingDef> schema = descriptorOrThrow(id).siteSettings();
        try {
            // The save reports the keys it cleared; they are named in the
            // audit entry and the flash.
            List<String> dropped = config.save(tenancyId, id, schema,
                    PluginSettingsController.submittedValues(request, schema));
            // Example: saving plugin seo that cleared apiKey and token logs the detail "seo
            // (cleared apiKey, token)"; with nothing cleared the detail is just "seo".
            siteLog.audit(tenancyId, authentication.getName(), "plugin.settings-changed",
                    dropped.isEmpty() ? id
                        : id + " (cleared " + String.join(", ", dropped) + ")");
            redirect.addFlashAttribute("flash", "Settings saved for '" + id + "' — applied immediately.");
            if (!dropped.isEmpty()) {
                redirect.addFlashAttribute("secretsDropped", String.join(", ", dropped));
            }
        } catch (SettingValidationException invalid) {
            // A validation refusal is turned into a message by SettingRefusals; any other runtime
            // failure flashes its raw message. Either way nothing is audited, since the audit call
            // follows the save.
            redirect.addFlashAttribute("error", refusals.describe(invalid));
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        // Success or failure, the response is a redirect to the form, so the flash attributes are
        // shown by the GET handler.
        return "redirect:/__admin/plugins/" + id + "/settings";
    }

    /**
     * The site is resolved per request; with none bound both handlers stop with 400 before the
     * access check.
     */
    private String tenancy() {
        return siteResolver.current().map(site -> site.id())
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"));
    }

    /**
     * An unknown plugin id answers 404 with the id in the reason.
     */
    private PluginDescriptor descriptorOrThrow(String id) {
        return plugins.descriptor(id).orElseThrow(
                () -> new ResponseStatusException(HttpStatus.NOT_FOUND, "no such plugin: " + id));
    }
}
