/*
 * Serves the application-level settings page for one plugin: the GET handler builds the form
 * model, and the POST handler saves the submitted values and redirects back to the GET. Both
 * handlers first call requireSettingsAccess with the path id. They then fetch the plugin's
 * descriptor, whose settings list is the schema that drives both rendering and parsing.
 * submittedValues turns request parameters into a key-to-string map that follows that schema.
 * populate fills the model with rendered fields, sections, stray and pending-restart keys, and
 * per-setting counts of sites that override app-inherited values.
 */
package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.authz.AuthorizationService;
import mx.raldaro.runway.authz.Permission;
import mx.raldaro.runway.authz.PermissionCatalog;
import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.plugin.PluginAdminService;
import mx.raldaro.runway.plugin.PluginDescriptor;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.PluginSettingsService;
import mx.raldaro.runway.plugin.SettingValidationException;
import mx.raldaro.runway.plugin.SitePluginConfigService;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.storage.PathSafety;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class PluginSettingsController {

	private final PluginAdminService plugins;
	private final PluginSettingsService settings;
	private final PlatformAuthority platformAuthority;
	private final Environment environment;
	private final AppActivityLog activity;

	private final PermissionCatalog catalog;

	private final AuthorizationService authorization;

	private final SiteStore sites;

	private final SitePluginConfigService sitePluginConfig;

	private final SettingRefusals refusals;

	public PluginSettingsController(
			final PluginAdminService plugins,
			final PluginSettingsService settings,
			final PlatformAuthority platformAuthority,
			final Environment environment,
			final AppActivityLog activity,
			final PermissionCatalog catalog,
			final AuthorizationService authorization,
			final SiteStore sites,
			final SitePluginConfigService sitePluginConfig,
			final SettingRefusals refusals) {
		this.refusals = refusals;
		this.sites = sites;
		this.sitePluginConfig = sitePluginConfig;
		this.catalog = catalog;
		this.authorization = authorization;
		this.plugins = plugins;
		this.settings = settings;
		this.platformAuthority = platformAuthority;
		this.environment = environment;
		this.activity = activity;
	}

	/**
	 * An id failing PathSafety.isSafeId gets a 404 before any lookup. If the catalog declares an
	 * APPLICATION-realm permission under the key PathSafety.compoundKey builds from the id and
	 * "settings", only an APPLICATION-realm RunwayUserDetails principal that the authorization
	 * service grants passes. Everyone else gets a 403 naming that key. With no such permission,
	 * the check falls back to platformAuthority.require.
	 */
	private void requireSettingsAccess(final Authentication authentication, final String pluginId) {
		if (!PathSafety.isSafeId(pluginId)) {
			throw new ResponseStatusException(
					HttpStatus.NOT_FOUND,
					"no such plugin");
		}
		// A permission found under this key but declared in another realm counts as absent, so the
		// platform check applies instead.
		final Permission declared = this.catalog.find(PathSafety.compoundKey(pluginId, "settings"))
				.filter(permission -> permission.realm() == Realm.APPLICATION)
				.orElse(null);
		if (declared == null) {
			this.platformAuthority.require(authentication);
			return;
		}
		// A null authentication or a principal of another type makes this false, so the caller
		// gets the 403 rather than an exception.
		final boolean allowed = authentication != null
				&& authentication.getPrincipal() instanceof final RunwayUserDetails principal
				&& (principal.realm() == Realm.APPLICATION
						&& this.authorization.mayAccess(principal, declared, null));
		if (!allowed) {
			throw new ResponseStatusException(
					HttpStatus.FORBIDDEN,
					"this operation needs the '" + declared.key() + "' permission");
		}
	}

	@GetMapping("/__app/plugins/{id}/settings")
	public String form(
			@PathVariable final String id,
			final Authentication authentication,
			final Model model) {
		this.requireSettingsAccess(authentication, id);
		final PluginDescriptor descriptor = this.descriptorOrThrow(id);
		this.populate(model, id, descriptor);
		// PluginTemplateResolver claims this name and maps it to templates/admin-app.html in the
		// plugin's install directory.
		if (this.plugins.hasAppAdminFragment(id)) {
			model.addAttribute("adminFragment", PluginTemplateResolver.PREFIX + id + "/admin-app");
		}
		model.addAttribute("settingsAction", "/__app/plugins/" + id + "/settings");
		model.addAttribute("settingsBack", "/__app/plugins");
		model.addAttribute("settingsScope", "app");
		model.addAttribute("contentTemplate", "operator/plugin-settings");
		model.addAttribute("pageTitleKey", "op.settings.title");
		return "operator/op-layout";
	}

	@PostMapping("/__app/plugins/{id}/settings")
	public String save(
			@PathVariable final String id,
			final HttpServletRequest request,
			final Authentication authentication,
			final RedirectAttributes redirect) {
		this.requireSettingsAccess(authentication, id);
		final PluginDescriptor descriptor = this.descriptorOrThrow(id);
		final List<PluginSettingDef> schema = descriptor.settings();
		try {
			// save returns the keys it cleared; they are appended to the activity entry and
			// flashed separately so the page can list them.
			final List<String> dropped = this.settings.save(id, schema, submittedValues(request, schema));
			this.activity.record(authentication.getName(), "plugin.settings-changed",
					dropped.isEmpty() ? id : id + " (cleared " + String.join(", ", dropped) + ")");
			redirect.addFlashAttribute("flash", "Settings saved for '" + id + "' \u2014 restart to apply.");
			if (!dropped.isEmpty()) {
				redirect.addFlashAttribute("secretsDropped", String.join(", ", dropped));
			}
		} catch (final SettingValidationException invalid) {
			redirect.addFlashAttribute("error", this.refusals.describe(invalid));
		} catch (final RuntimeException e) {
			redirect.addFlashAttribute("error", e.getMessage());
		}
		return "redirect:/__app/plugins/" + id + "/settings";
	}

	/**
	 * Reads only keys named in the schema, so extra parameters are ignored, and the map keeps
	 * schema order. The last value wins when a key repeats. Booleans are always present: absent
	 * means "false", otherwise "true" unless the last value is "false" in any case, e.g.
	 * ["false","on"] gives "true" and ["on","false"] gives "false". Absent non-boolean keys are
	 * left out rather than set to empty.
	 */
	static Map<String, String> submittedValues(final HttpServletRequest request, final List<PluginSettingDef> schema) {
		final Map<String, String> submitted = new LinkedHashMap<>();
		for (final PluginSettingDef def : schema) {
			final String[] values = request.getParameterValues(def.key());
			final boolean present = values != null && values.length > 0;
			if ("boolean".equalsIgnoreCase(def.type())) {
				submitted.put(def.key(),
						present && !"false".equalsIgnoreCase(values[values.length - 1]) ? "true" : "false");
			} else if (present) {
				submitted.put(def.key(), values[values.length - 1]);
			}
		}
		return submitted;
	}

	private void populate(final Model model, final String id, final PluginDescriptor descriptor) {
		final List<PluginSettingDef> schema = descriptor.settings();
		model.addAttribute("pluginId", id);
		// Falls back to the id when the descriptor has no name.
		model.addAttribute("pluginName", descriptor.name() != null ? descriptor.name() : id);
		final List<PluginSettingsService.RenderedSetting> rendered = this.settings.render(id, schema);
		model.addAttribute("fields", rendered.stream().map(SettingField::of).toList());
		model.addAttribute("sections", SettingsForm.build(rendered, descriptor,
				SettingsForm.appValues(descriptor, this.environment)));
		model.addAttribute("strayKeys", this.settings.strayKeys(id, schema));
		// The environment is passed as a property lookup so the service can compare against the
		// values currently loaded.
		model.addAttribute("pendingKeys",
				this.settings.pendingRestartKeys(id, schema, this.environment::getProperty));
		model.addAttribute("siteOverrides", this.siteOverrides(id, descriptor));
	}

	public record SiteOverride(String label, long count) {}

	/**
	 * Considers only site settings whose inheritsFrom starts with "app:". For each one, it counts
	 * the sites whose config holds a non-null, non-blank value other than "inherit"; e.g. site
	 * values "inherit", "", and "x" give a count of 1. Settings with a count of zero are omitted.
	 * The site list is fetched again for each qualifying setting.
	 */
	private List<SiteOverride> siteOverrides(final String pluginId, final PluginDescriptor descriptor) {
		final List<SiteOverride> out = new ArrayList<>();
		for (final PluginSettingDef siteDef : descriptor.siteSettings()) {
			final String from = siteDef.inheritsFrom();
			if (from == null || !from.startsWith("app:")) {
				continue;
			}
			final long count = this.sites.findAll().stream()
					.map(site -> this.sitePluginConfig.config(site.id(), pluginId).get(siteDef.key()))
					.filter(value -> value != null && !String.valueOf(value).isBlank()
							&& !"inherit".equals(String.valueOf(value)))
					.count();
			if (count > 0) {
				out.add(new SiteOverride(siteDef.label() != null ? siteDef.label() : siteDef.key(), count));
			}
		}
		return out;
	}

	/**
	 * An id that passed the safety check still gets a 404 when PluginAdminService knows no such
	 * plugin.
	 */
	private PluginDescriptor descriptorOrThrow(final String id) {
		return this.plugins.descriptor(id)
				.orElseThrow(() -> new ResponseStatusException(
						HttpStatus.NOT_FOUND,
						"no such plugin: " + id));
	}
}
