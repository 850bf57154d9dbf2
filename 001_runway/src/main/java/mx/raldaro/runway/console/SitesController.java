package mx.raldaro.runway.console;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import mx.raldaro.runway.authz.AuthorizationService;
import mx.raldaro.runway.authz.Permissions;
import mx.raldaro.runway.bandwidth.BandwidthService;
import mx.raldaro.runway.bandwidth.SiteBandwidthQuotas;
import mx.raldaro.runway.demo.DemoSiteInstaller;
import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.security.TenantMasterStore;
import mx.raldaro.runway.security.TenantProvisioning;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.site.SeedTemplateStore;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteLifecycleService;
import mx.raldaro.runway.site.SiteStorageCeilings;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.spi.SiteLoginProtectionControl;
import mx.raldaro.runway.storage.PathSafety;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.unit.DataSize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The operator console's sites page.
 *
 * <p>Lists the configured sites and lets the operator create, install, suspend, resume,
 * delete and reconfigure them, including their hostname list, bandwidth cap and storage
 * limit. The actual work is delegated to {@link mx.raldaro.runway.site.SiteLifecycleService}
 * and the platform settings store.
 */
@Controller
@RequestMapping("/__app/sites")
public class SitesController {

	private final SiteStore sites;
	private final SiteLifecycleService lifecycle;
	private final TenantProvisioning provisioning;
	private final TenantMasterStore masters;
	private final PasswordEncoder passwordEncoder;
	private final PlatformAuthority platformAuthority;
	private final PlatformSettingsStore platform;
	private final SeedTemplateStore seedTemplates;
	private final AppActivityLog activity;
	private final SiteLoginProtectionControl siteProtection;
	private final DemoSiteInstaller demoInstaller;
	private final AuthorizationService authz;
	private final MessageSource messages;
	private final SiteBandwidthQuotas quotas;
	private final BandwidthService bandwidth;
	private final SiteStorageCeilings ceilings;

	public SitesController(
		SiteStore sites,
		SiteLifecycleService lifecycle,
		TenantProvisioning provisioning,
		TenantMasterStore masters,
		PasswordEncoder passwordEncoder,
		PlatformAuthority platformAuthority,
		PlatformSettingsStore platform,
		SeedTemplateStore seedTemplates,
		AppActivityLog activity,
		SiteLoginProtectionControl siteProtection,
		DemoSiteInstaller demoInstaller,
		AuthorizationService authz,
		@Qualifier("operatorAwareMessageSource") MessageSource messages,
		SiteBandwidthQuotas quotas,
		BandwidthService bandwidth,
		SiteStorageCeilings ceilings
	) {
		this.quotas = quotas;
		this.ceilings = ceilings;
		this.bandwidth = bandwidth;
		this.sites = sites;
		this.lifecycle = lifecycle;
		this.provisioning = provisioning;
		this.masters = masters;
		this.passwordEncoder = passwordEncoder;
		this.platformAuthority = platformAuthority;
		this.platform = platform;
		this.seedTemplates = seedTemplates;
		this.activity = activity;
		this.siteProtection = siteProtection;
		this.demoInstaller = demoInstaller;
		this.authz = authz;
		this.messages = messages;
	}

	/**
	 * Either permission opens the page. What it may change is decided per action and exposed to
	 * the template as canEditHosts and canEditSites.
	 */
	@GetMapping
	@PreAuthorize("@authz.may('VIEW_TENANCIES') or @authz.may('MANAGE_SITE_HOSTS')")
	public String list(Model model, Authentication authentication) {
		List<Site> all = sites.findAll();

		// Superadmin usernames shown per site.
		var mastersBySite = new java.util.LinkedHashMap<String, String>();
		var captchaBySite = new java.util.LinkedHashMap<String, Boolean>();
		var quotaBySite = new java.util.LinkedHashMap<String, SiteBandwidthQuotas.Quota>();
		var quotaInputBySite = new java.util.LinkedHashMap<String, String>();
		var ceilingBySite = new java.util.LinkedHashMap<String, SiteStorageCeilings.Ceiling>();
		var ceilingInputBySite = new java.util.LinkedHashMap<String, String>();
		var ceilingTextBySite = new java.util.LinkedHashMap<String, String>();
		// Every per-site map is keyed by site id. LinkedHashMap keeps the order of findAll, so the
		// page lists the maps in the same order as the sites.
		for (Site site : all) {
			SiteStorageCeilings.Ceiling ceiling = ceilings.of(site.id());
			ceilingBySite.put(site.id(), ceiling);
			// Pre-fill the editable input only with an OVERRIDE; an inherited ceiling
			// leaves the input empty.
			ceilingInputBySite.put(
				site.id(),
				ceiling.source() == SiteStorageCeilings.Source.DEFAULT ? "" : formatQuota(ceiling.bytes())
			);
			// The effective limit, pre-rendered as text for the page.
			ceilingTextBySite.put(site.id(), mx.raldaro.runway.bandwidth.Bytes.human(ceiling.bytes()));
			SiteBandwidthQuotas.Quota quota = quotas.of(site.id());
			quotaBySite.put(site.id(), quota);
			// Pre-fill the editable input ONLY with an OVERRIDE; an inherited value
			// leaves the input empty.
			quotaInputBySite.put(
				site.id(),
				quota.source() == SiteBandwidthQuotas.Source.DEFAULT ? "" : formatQuota(quota.bytes())
			);
			// Several superadmins are joined as "a, b". A site with none gets an empty string, not
			// a missing key.
			mastersBySite.put(
				site.id(),
				masters.assignedTo(site.id()).stream().map(User::username).collect(java.util.stream.Collectors.joining(", "))
			);
			captchaBySite.put(site.id(), siteProtection.captchaEnabled(site.id()));
		}
		model.addAttribute("sites", all);
		model.addAttribute("mastersBySite", mastersBySite);
		model.addAttribute("captchaBySite", captchaBySite);
		model.addAttribute("quotaBySite", quotaBySite);
		model.addAttribute("quotaInputBySite", quotaInputBySite);
		// What an INHERITED site actually gets, so the effective cap is visible
		// without opening every edit form.
		long defaultQuota = quotas.defaultBytes();
		// A default of zero or less is shown as the localized "no cap" text, never as "0 B".
		model.addAttribute(
			"defaultQuotaText",
			defaultQuota > 0
				? mx.raldaro.runway.bandwidth.Bytes.human(defaultQuota)
				: messages.getMessage("op.sites.quota.unlimited", null, "no cap", LocaleContextHolder.getLocale())
		);
		// The storage ceiling, same shape as the bandwidth quota above.
		model.addAttribute("ceilingBySite", ceilingBySite);
		model.addAttribute("ceilingInputBySite", ceilingInputBySite);
		model.addAttribute("ceilingTextBySite", ceilingTextBySite);
		long defaultCeiling = ceilings.defaultBytes();
		model.addAttribute(
			"defaultCeilingText",
			defaultCeiling > 0
				? mx.raldaro.runway.bandwidth.Bytes.human(defaultCeiling)
				: messages.getMessage("op.sites.storage.unlimited", null, "no limit", LocaleContextHolder.getLocale())
		);

		// Which configured site is the platform default. Displayed only.
		model.addAttribute("defaultSiteId", platform.get().defaultSite().orElse(""));
		// A null authentication, or a principal that is not a RunwayUserDetails, yields false
		// rather than an exception.
		model.addAttribute(
			"canEditHosts",
			authentication != null
				&& authentication.getPrincipal() instanceof RunwayUserDetails principal
				&& authz.mayAccess(principal, Permissions.MANAGE_SITE_HOSTS, null)
		);
		model.addAttribute("canEditSites", platformAuthority.isPlatformAdmin(authentication));
		model.addAttribute("templateCatalogs", seedTemplates.templates());
		// Only demos not yet installed are offered, so the install form cannot target an existing
		// demo.
		model.addAttribute(
			"availableDemos",
			demoInstaller.available().stream()
				.filter(demo -> !demoInstaller.isInstalled(demo.id()))
				.toList()
		);
		model.addAttribute("contentTemplate", "operator/app/sites");
		model.addAttribute("pageTitleKey", "op.sites.title");
		return "operator/op-layout";
	}

	// -- create ------------------------------------------------------------

	@PostMapping("/create")
	public String create(
		@RequestParam String siteId,
		@RequestParam String name,
		@RequestParam(required = false) String hosts,
		@RequestParam String defaultLocale,
		@RequestParam(required = false) String locales,
		@RequestParam String masterUsername,
		@RequestParam String masterPassword,
		@RequestParam(required = false) String masterEmail,
		@RequestParam(required = false) String templateId,
		Authentication authentication,
		RedirectAttributes redirect
	) {
		// Called outside the try, so a refusal is not turned into a flash message.
		platformAuthority.require(authentication);
		// The trimmed id is used for create, for provisioning and for the rollback delete, so all
		// three name the same site.
		String id = siteId.trim();
		String username = masterUsername.trim();
		try {
			// Refuse BEFORE creating anything, so a clash never strands a directory without
			// its superadmin.
			if (masters.findByUsername(username).isPresent()) {
				throw new IllegalArgumentException(
					"'" + username + "' is already a tenant superadmin username"
				);
			}

			// The primary locale always comes first. Locale.forLanguageTag does not throw on a
			// malformed tag; it drops the ill-formed part.
			Locale primary = Locale.forLanguageTag(defaultLocale.trim());
			List<Locale> localeList = new ArrayList<>();
			localeList.add(primary);
			for (String tag : split(locales)) {
				Locale extra = Locale.forLanguageTag(tag);
				// Duplicates are dropped and the first order is kept. For example, defaultLocale
				// "es" with locales "en, es, en" gives [es, en].
				if (!localeList.contains(extra)) {
					localeList.add(extra);
				}
			}

			lifecycle.create(id, name.trim(), split(hosts), primary, localeList, normalizeTemplate(templateId));
			try {
				// The superadmin gets a fresh random principal id. Only the encoded password is
				// handed on, and a missing email becomes "".
				provisioning.provisionMaster(
					UUID.randomUUID().toString(),
					username,
					passwordEncoder.encode(masterPassword),
					id,
					name.trim(),
					masterEmail == null ? "" : masterEmail.trim()
				);
			} catch (RuntimeException provisioningFailed) {
				// The account could not be created, so the site is useless; roll it back.
				lifecycle.delete(id);
				// Rethrown after the rollback so the outer catch flashes the provisioning error
				// itself.
				throw provisioningFailed;
			}
			// Journalled only after both the site and its superadmin exist.
			activity.record(authentication.getName(), "site.created", id);
			redirect.addFlashAttribute("flash", "Created site '" + id + "' with its superadmin.");
		} catch (RuntimeException e) {
			redirect.addFlashAttribute("error", e.getMessage());
		}
		return "redirect:/__app/sites";
	}

	/** Installs a shipped demonstration site together with its superadmin. */
	@PostMapping("/install-demo")
	public String installDemo(
		@RequestParam String demoId,
		@RequestParam(required = false) String host,
		@RequestParam String masterUsername,
		@RequestParam String masterPassword,
		@RequestParam(required = false, defaultValue = "false") boolean setAsDefault,
		Authentication authentication,
		RedirectAttributes redirect
	) {
		platformAuthority.require(authentication);
		try {
			// Refuse BEFORE installing anything, so a clash never strands a directory without
			// its superadmin (mirrors create).
			String username = masterUsername.trim();
			if (masters.findByUsername(username).isPresent()) {
				throw new IllegalArgumentException(
					"'" + username + "' is already a tenant superadmin username"
				);
			}
			DemoSiteInstaller.Outcome outcome = demoInstaller.install(
				demoId, split(host), username, masterPassword, setAsDefault);
			// An existing demo is reported as an error but is neither thrown nor journalled.
			if (outcome == DemoSiteInstaller.Outcome.ALREADY_EXISTS) {
				redirect.addFlashAttribute("error", "A site '" + demoId + "' already exists.");
			} else {
				activity.record(authentication.getName(), "demo.installed", demoId);
				redirect.addFlashAttribute("flash", "Installed demo site '" + demoId + "' with its superadmin.");
			}
		} catch (RuntimeException e) {
			redirect.addFlashAttribute("error", e.getMessage());
		}
		return "redirect:/__app/sites";
	}

	// -- per-site actions --------------------------------------------------

	@PostMapping("/{id}/suspend")
	public String suspend(@PathVariable String id, Authentication authentication, RedirectAttributes redirect) {
		return lifecycleAction(authentication, redirect, () -> lifecycle.suspend(id), "Suspended '" + id + "'.", "site.suspended", id);
	}

	@PostMapping("/{id}/resume")
	public String resume(@PathVariable String id, Authentication authentication, RedirectAttributes redirect) {
		return lifecycleAction(authentication, redirect, () -> lifecycle.resume(id), "Resumed '" + id + "'.", "site.resumed", id);
	}

	@PostMapping("/{id}/delete")
	public String delete(@PathVariable String id, Authentication authentication, RedirectAttributes redirect) {
		return lifecycleAction(authentication, redirect, () -> lifecycle.delete(id), "Deleted '" + id + "'.", "site.deleted", id);
	}

	/**
	 * Stands down a site's login CAPTCHA. Relaxing protection, hence
	 * platform-admin only.
	 */
	@PostMapping("/{id}/disable-captcha")
	public String disableCaptcha(@PathVariable String id, Authentication authentication, RedirectAttributes redirect) {
		return lifecycleAction(
			authentication,
			redirect,
			() -> siteProtection.disableCaptcha(id),
			"Disabled login CAPTCHA for '" + id + "'.",
			"site.captcha-disabled",
			id
		);
	}

	/** Edits a site's hostname set and, when given, its base URL. */
	@PostMapping("/{id}/hosts")
	@PreAuthorize("@authz.may('MANAGE_SITE_HOSTS')")
	public String updateHosts(
		@PathVariable String id,
		@RequestParam(required = false) String hosts,
		@RequestParam(required = false) String baseUrl,
		Authentication authentication,
		RedirectAttributes redirect
	) {
		// Changing the hosts of the platform's default site is reserved to platform admins.
		boolean isDefaultSite = platform.get().defaultSite().filter(id::equals).isPresent();
		// Only the platform default site needs platform admin. Other sites need just
		// MANAGE_SITE_HOSTS, from the annotation.
		if (isDefaultSite) {
			platformAuthority.require(authentication);
		}
		try {
			// A missing baseUrl field selects the overload without a base URL. An empty but
			// present field is passed through as "".
			if (baseUrl == null) {
				lifecycle.updateHosts(id, split(hosts));
			} else {
				lifecycle.updateHosts(id, split(hosts), baseUrl);
			}
			activity.record(authentication.getName(), "site.hosts-updated", id);
			redirect.addFlashAttribute("flash", "Updated hosts for '" + id + "'.");
		} catch (RuntimeException e) {
			redirect.addFlashAttribute("error", e.getMessage());
		}
		return "redirect:/__app/sites";
	}

	/**
	 * Edits a site's identity, bandwidth cap and storage limit from one form.
	 *
	 * <p>Name and locales are written through {@link SiteLifecycleService#updateConfig}.
	 * The quota and storage limit are written to {@link PlatformSettingsStore}; only when
	 * the quota CHANGED is it followed by {@link BandwidthService#refreshQuotas()}. A save
	 * that did not move the quota or the limit writes and journals nothing for it.
	 */
	@PostMapping("/{id}/edit")
	public String edit(
		@PathVariable String id,
		@RequestParam(required = false) String name,
		@RequestParam(required = false) String defaultLocale,
		@RequestParam(required = false) String locales,
		@RequestParam(required = false) String quota,
		@RequestParam(required = false) String storage,
		Authentication authentication,
		RedirectAttributes redirect
	) {
		platformAuthority.require(authentication);
		try {
			// Checked first, so an unknown id fails before anything is validated or written.
			if (sites.find(id).isEmpty()) {
				throw new SiteConfigInput.Invalid("op.sites.edit.noSuchSite", "No such site: " + id);
			}

			// Validate EVERY field before writing ANY of them, so a config error
			// never leaves a partially saved form.
			SiteConfigInput.Valid valid =
				SiteConfigInput.validate(name, defaultLocale, SiteConfigInput.splitTags(locales));
			// A missing quota field means "leave untouched". A present but blank field parses to
			// null, meaning inherit the default. While hostLock is present, any submitted quota is
			// ignored.
			boolean quotaChanges = quota != null && quotas.hostLock(id).isEmpty();
			// Parsing here, ahead of every write, means a bad size aborts the save before
			// updateConfig runs.
			Long quotaBytes = quotaChanges ? parseQuota(quota) : null;
			boolean storageChanges = storage != null;
			Long storageBytes = storageChanges ? parseCeiling(storage) : null;

			lifecycle.updateConfig(id, valid.name(), valid.defaultLocale(), valid.locales());

			// The update callbacks are lambdas, so they report back through a mutable holder
			// rather than a local boolean.
			var quotaChanged = new java.util.concurrent.atomic.AtomicBoolean();
			if (quotaChanges) {
				platform.update(current -> {
					// No-op saves must stay no-ops: writing the same cap would churn
					// the store and the journal with noise.
					if (Objects.equals(current.siteQuotas().get(id), quotaBytes)) {
						return current;
					}
					// Re-checked inside the update, so a site removed meanwhile never
					// gets a quota entry written for it.
					if (!sites.exists(id)) {
						return current;
					}
					quotaChanged.set(true);
					return current.withSiteQuota(id, quotaBytes);
				});
			}

			// Same no-op discipline as the quota above: rewriting an identical limit
			// would churn the journal with noise.
			var storageChanged = new java.util.concurrent.atomic.AtomicBoolean();
			if (storageChanges) {
				platform.update(current -> {
					if (Objects.equals(current.siteStorageCeilings().get(id), storageBytes)) {
						return current;
					}
					storageChanged.set(true);
					return current.withSiteStorageCeiling(id, storageBytes);
				});
			}
			// Journalled only when the callback actually wrote a new value.
			if (storageChanged.get()) {
				activity.record(
					authentication.getName(),
					"site.storage-ceiling-changed",
					id + " (" + (storageBytes == null ? "default" : storageBytes + " bytes") + ")"
				);
			}

			// The refresh runs only after the new value has been stored, and only if it differs.
			if (quotaChanged.get()) {
				// Apply the new cap right away.
				bandwidth.refreshQuotas();
				activity.record(
					authentication.getName(),
					"site.quota-changed",
					id + " (" + (quotaBytes == null ? "default" : quotaBytes + " bytes") + ")"
				);
			}
			// Recorded on every successful save, even when name and locales are unchanged.
			activity.record(
				authentication.getName(),
				"site.updated",
				id + " (" + valid.locales().stream().map(Locale::toLanguageTag).collect(java.util.stream.Collectors.joining(",")) + ")"
			);
			redirect.addFlashAttribute(
				"flash",
				messages.getMessage("op.sites.edit.saved", new Object[] { id }, "Updated '" + id + "'.", LocaleContextHolder.getLocale())
			);
		} catch (SiteConfigInput.Invalid invalid) {
			// Validation errors resolve in the caller's locale.
			redirect.addFlashAttribute(
				"error",
				messages.getMessage(invalid.messageKey(), null, invalid.getMessage(), LocaleContextHolder.getLocale())
			);
		} catch (RuntimeException e) {
			redirect.addFlashAttribute("error", e.getMessage());
		}
		return "redirect:/__app/sites";
	}

	/**
	 * Parses a bandwidth-cap field. Blank means inherit; a bare number is read as
	 * bytes, which Spring's {@link DataSize} already does; IEC suffixes such as
	 * {@code GiB} are accepted and read as {@code GB}. Zero means "no cap".
	 */
	static Long parseQuota(String text) {
		return parseSize(text, "op.sites.quota.invalid", "The bandwidth cap must be a size such as 50GB or 500MB, or 0 for no cap.");
	}

	/**
	 * Parses a site storage-limit field, in the bandwidth-cap grammar: blank means
	 * inherit, a bare number is bytes, IEC suffixes are read as their plain form,
	 * zero means "no limit".
	 */
	static Long parseCeiling(String text) {
		return parseSize(text, "op.sites.storage.invalid", "The storage limit must be a size such as 5GB or 500MB, or 0 for no limit.");
	}

	private static Long parseSize(String text, String invalidKey, String invalidMessage) {
		// Spaces are removed anywhere, so "50 GB" reads as "50GB". Null or blank returns null,
		// meaning inherit.
		String compact = text == null ? "" : text.replace(" ", "").trim();
		if (compact.isEmpty()) {
			return null;
		}
		try {
			// Upper-casing first lets the replacement catch any casing of the IEC suffix: "5gib"
			// becomes "5GB", which DataSize reads as 5 × 2^30 = 5368709120 bytes. Fractions such
			// as "1.5GB" fail to parse.
			long bytes = DataSize.parse(compact.toUpperCase(java.util.Locale.ROOT).replace("IB", "B")).toBytes();
			// DataSize accepts a sign, so "-5MB" parses. It is rejected here through the same
			// invalid-input path.
			if (bytes < 0) {
				throw new IllegalArgumentException("negative");
			}
			return bytes;
		} catch (IllegalArgumentException invalid) {
			// Every parse failure becomes the field's localized message. The DataSize message is
			// never shown.
			throw new SiteConfigInput.Invalid(invalidKey, invalidMessage);
		}
	}

	/** Renders a byte size in its largest exact binary unit for the edit field. */
	static String formatQuota(long bytes) {
		// Units are binary, matching DataSize, so the output parses back to the same bytes. For
		// example, 5368709120 gives "5GB", and 1536 is not a whole KB, so it renders as "1536".
		String[] units = { "TB", "GB", "MB", "KB" };
		long[] sizes = { 1L << 40, 1L << 30, 1L << 20, 1L << 10 };
		for (int i = 0; i < units.length; i++) {
			// The bytes > 0 guard makes zero render as "0" rather than "0TB".
			if (bytes > 0 && bytes % sizes[i] == 0) {
				return (bytes / sizes[i]) + units[i];
			}
		}
		return Long.toString(bytes);
	}

	// -- helpers -----------------------------------------------------------

	/** Platform-admin-gated, journalled, flash-reported — the shared shape of every lifecycle action. */
	private String lifecycleAction(
		Authentication authentication,
		RedirectAttributes redirect,
		Runnable action,
		String success,
		String auditAction,
		String target
	) {
		// Outside the try, so a refusal propagates instead of becoming a flash message.
		platformAuthority.require(authentication);
		try {
			action.run();
			// Journalled only when the action returned normally.
			activity.record(authentication.getName(), auditAction, target);
			redirect.addFlashAttribute("flash", success);
		} catch (RuntimeException e) {
			redirect.addFlashAttribute("error", e.getMessage());
		}
		return "redirect:/__app/sites";
	}

	/**
	 * Null gives an empty list, and empty tokens are dropped: "a, ,b," gives [a, b]. Duplicates
	 * and order are kept.
	 */
	private static List<String> split(String csv) {
		List<String> out = new ArrayList<>();
		if (csv == null) {
			return out;
		}
		for (String token : csv.split(",")) {
			String trimmed = token.trim();
			if (!trimmed.isEmpty()) {
				out.add(trimmed);
			}
		}
		return out;
	}

	private String normalizeTemplate(String templateId) {
		if (templateId == null || templateId.isBlank()) {
			return null;
		}
		String t = templateId.trim();
		// "default", an unsafe id or an unknown template all become null rather than an error.
		return ("default".equals(t) || !PathSafety.isSafeId(t) || !seedTemplates.templateExists(t))
			? null
			: t;
	}
}
