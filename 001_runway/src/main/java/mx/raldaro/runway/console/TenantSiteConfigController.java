package mx.raldaro.runway.console;

import java.io.IOException;
import java.util.Map;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteContactService;
import mx.raldaro.runway.site.SiteLifecycleService;
import mx.raldaro.runway.site.SiteParamsService;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The tenant-admin site configuration screen for the bound tenancy.
 *
 * <p>A tenant administrator views and edits the site's display name, its default and available
 * languages, its optional contact details, its free-form parameters, the embedded-content hosts
 * it allows, and its editorial level. The form POSTs back through
 * {@link SiteLifecycleService#updateConfig}, {@link SiteContactService#save} for the contact
 * block, and {@link SiteParamsService#save} for the parameters map.
 *
 * <p>The bound tenancy comes from {@link SiteResolver#current()} only (no URL parameter). Every
 * endpoint is {@code CONFIGURE_SITE}-gated, and changes are recorded in the site log.
 */
@Controller
public class TenantSiteConfigController {
    private final SiteResolver siteResolver;
    private final SiteLifecycleService lifecycle;
    private final SiteContactService contacts;
    private final SiteParamsService siteParams;
    private final mx.raldaro.runway.page.PageStore pages;
    private final MessageSource messages;
    private final mx.raldaro.runway.log.SiteLogService siteLog;
    private final mx.raldaro.runway.authz.AuthzExpressions authz;
    private final mx.raldaro.runway.platform.EmbedHostService embedHosts;
    private final mx.raldaro.runway.site.SiteCspService siteCsp;

    public TenantSiteConfigController(
            SiteResolver siteResolver,
            SiteLifecycleService lifecycle,
            SiteContactService contacts,
            SiteParamsService siteParams,
            mx.raldaro.runway.page.PageStore pages,
            @org.springframework.beans.factory.annotation.Qualifier("operatorAwareMessageSource")
            MessageSource messages,
            mx.raldaro.runway.log.SiteLogService siteLog,
            mx.raldaro.runway.authz.AuthzExpressions authz,
            mx.raldaro.runway.platform.EmbedHostService embedHosts,
            mx.raldaro.runway.site.SiteCspService siteCsp) {
        this.embedHosts = embedHosts;
        this.siteCsp = siteCsp;
        this.siteLog = siteLog;
        this.authz = authz;
        this.siteResolver = siteResolver;
        this.lifecycle = lifecycle;
        this.contacts = contacts;
        this.siteParams = siteParams;
        this.pages = pages;
        this.messages = messages;
    }

    /**
     * The site-configuration page. Reads the bound tenancy from {@link SiteResolver#current()}
     * ONLY (no path selector) and answers 400 when there is none. The form pre-fills from the
     * current configuration.
     */
    @GetMapping("/__admin/config")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String form(final Model model) {
        // Every handler resolves the tenancy first, so with no bound tenancy the request ends in
        // 400 before any model attribute or write.
        final Site site = this.boundTenancy();
        model.addAttribute("site", site);
        // The site's public base URL, as derived by SiteViews.
        model.addAttribute("effectiveBaseUrl", mx.raldaro.runway.site.SiteViews.toView(site).baseUrl());
        // The embedded-content section: the catalog of embed hosts and the site's chosen ones.
        model.addAttribute("embedHosts", this.embedHosts.list());
        model.addAttribute("embedChosen", this.siteCsp.chosen(site.id()));
        model.addAttribute("siteName", site.name());
        model.addAttribute("defaultLocale", site.defaultLocale().toLanguageTag());
        model.addAttribute("locales", site.locales());
        model.addAttribute("contact", this.contacts.get(site.id()));
        // An indexable snapshot of the parameter entries, in the map's own iteration order, so the
        // form can render one key/value row per entry.
        model.addAttribute("paramEntries", java.util.List.copyOf(this.siteParams.get(site.id()).entrySet()));
        // The editorial level may only be changed by an operator holding APPROVE_PAGES; the
        // POST re-checks server-side.
        model.addAttribute("editorialLevel", site.editorial().key());
        model.addAttribute("editorialLevels", java.util.Arrays.stream(mx.raldaro.runway.site.EditorialLevel.values())
                .map(mx.raldaro.runway.site.EditorialLevel::key).toList());
        // Only decides whether the form offers the editorial control; hiding it grants nothing,
        // because save() checks APPROVE_PAGES again.
        model.addAttribute("mayChangeEditorial", this.authz.may("APPROVE_PAGES"));
        model.addAttribute("pageTitleKey", "op.config.title");
        model.addAttribute("contentTemplate", "operator/admin/site-config");
        return "operator/op-layout";
    }

    /**
     * Saves the embedded-content section: the operator's chosen third-party embed hosts, via
     * {@link mx.raldaro.runway.site.SiteCspService#save}. Writes a {@code site.embeds-changed}
     * site-log entry listing the resulting choice and redirects back to the configuration screen.
     */
    @PostMapping("/__admin/config/embeds")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String saveEmbeds(
            @RequestParam(name = "hosts", required = false) final java.util.List<String> hosts,
            final Authentication authentication,
            final RedirectAttributes redirect) {
        final Site site = this.boundTenancy();
        // A null hosts list arrives when the form submits no host at all, because the parameter is
        // optional.
        this.siteCsp.save(site.id(), hosts);
        // The log records the choice re-read after saving, so it shows what was stored rather than
        // the raw request values.
        this.siteLog.audit(site.id(),
                authentication == null ? "unknown" : authentication.getName(),
                "site.embeds-changed",
                String.join(",", this.siteCsp.chosen(site.id())));
        redirect.addFlashAttribute("flash", this.messages.getMessage(
                "op.config.embeds.saved", null, "Embedded content saved.",
                LocaleContextHolder.getLocale()));
        return "redirect:/__admin/config";
    }

    /**
     * Saves the configuration: the display name, default + available locales (validated by
     * {@link SiteConfigInput#validate} — invalid input is flashed as an error and nothing is
     * written), the editorial level, the optional contact block, and the parameters map
     * (positionally zipped parallel {@code paramKey}/{@code paramValue} rows). A
     * {@code site-config.changed} entry in the site log names which fields changed. Removing a
     * language that pages still declare, or changing the default language, adds a warning to the
     * saved message: existing pages keep their URL paths, so a page's URL may no longer
     * correspond to its content language.
     */
    @PostMapping("/__admin/config")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String save(
            @RequestParam(required = false) final String name,
            @RequestParam(required = false) final String defaultLocale,
            @RequestParam(name = "locale", required = false) final java.util.List<String> localeTags,
            @RequestParam(required = false) final String contactEmail,
            @RequestParam(required = false) final String contactPhone,
            @RequestParam(required = false) final String contactAddress,
            @RequestParam(name = "paramKey", required = false) final java.util.List<String> paramKeys,
            @RequestParam(name = "paramValue", required = false) final java.util.List<String> paramValues,
            @RequestParam(required = false) final String editorial,
            final Authentication authentication,
            final RedirectAttributes redirect) {
        final Site site = this.boundTenancy();
        // An unauthenticated save is attributed to the empty string here, unlike saveEmbeds, which
        // uses "unknown".
        final String actor = authentication == null ? "" : authentication.getName();

        final SiteConfigInput.Valid valid;
        try {
            // Nothing has been written yet, so an Invalid here leaves the site exactly as it was.
            valid = SiteConfigInput.validate(name, defaultLocale, localeTags);
        } catch (final SiteConfigInput.Invalid invalid) {
            // A malformed config is the administrator's own input: flash a message and write
            // nothing.
            return this.reject(redirect, invalid.messageKey(), invalid.getMessage());
        }
        final java.util.Locale defaultLoc = valid.defaultLocale();
        final java.util.List<java.util.Locale> available = valid.locales();

        // Resolve the editorial change FIRST, in full, before ANY write: a malformed level or an
        // operator without APPROVE_PAGES attempting to change it must write NOTHING. A
        // blank/equal value is a no-op (keeps the current level).
        mx.raldaro.runway.site.EditorialLevel level = site.editorial();
        // The raw string is compared with the current key before any parsing, so a blank value or
        // the current key never reaches parseStrict or the APPROVE_PAGES check.
        if (editorial != null && !editorial.isBlank() && !editorial.equals(site.editorial().key())) {
            final mx.raldaro.runway.site.EditorialLevel requested =
                    mx.raldaro.runway.site.EditorialLevel.parseStrict(editorial).orElse(null);
            if (requested == null) {
                // An unknown level is refused, never coerced to a known level.
                return this.reject(redirect, "op.config.error.editorial", "Choose a valid editorial level.");
            }
            if (!this.authz.may("APPROVE_PAGES")) {
                // A crafted POST gains no editorial-change power without APPROVE_PAGES.
                return this.reject(redirect, "op.config.error.editorialPermission",
                        "Changing the editorial level requires the Approve pages permission.");
            }
            level = requested;
        }

        // Diffing the loaded Site against the validated input tells which fields changed, for
        // the audit below.
        this.lifecycle.updateConfig(site.id(), valid.name(), defaultLoc, available);
        final java.util.List<String> changed = new java.util.ArrayList<>();
        if (!valid.name().equals(site.name())) {
            changed.add("name");
        }
        // List equality is order-sensitive, so reordering the same languages still counts as a
        // "languages" change.
        if (!available.equals(site.locales()) || !defaultLoc.equals(site.defaultLocale())) {
            changed.add("languages");
        }
        // Only reached once the level parsed and APPROVE_PAGES was confirmed; otherwise level
        // still equals the loaded value and nothing is written.
        if (level != site.editorial()) {
            // Audited as a level change; the authorisation was already enforced above.
            this.lifecycle.updateEditorial(site.id(), level);
            changed.add("editorial=" + level.key());
        }

        // Both "before" values are read ahead of the writes so the comparisons below can tell what
        // this request changed.
        final mx.raldaro.runway.site.SiteContact contactBefore = this.contacts.get(site.id());
        final java.util.Map<String, String> paramsBefore = this.siteParams.get(site.id());
        try {
            final mx.raldaro.runway.site.SiteContact contactAfter = new mx.raldaro.runway.site.SiteContact(
                    blankToNull(contactEmail), blankToNull(contactPhone), blankToNull(contactAddress));
            // Blank contact fields are stored as null, so clearing a field and leaving it empty
            // compare equal.
            this.contacts.save(site.id(), contactAfter);
            if (!contactAfter.equals(contactBefore)) {
                changed.add("contact");
            }

            this.siteParams.save(site.id(), zipParams(paramKeys, paramValues));
            // The map is read back after saving rather than compared with the zipped input, so a
            // change is reported only if the stored map differs.
            if (!this.siteParams.get(site.id()).equals(paramsBefore)) {
                changed.add("params");
            }
        } catch (final IOException | RuntimeException e) {
            // The specific failure is not actionable for the administrator (and may name
            // server-side paths); audit what made it, then report a generic error.
            this.auditChanges(site.id(), actor, changed);
            redirect.addFlashAttribute("error",
                    this.message("op.config.error.save", "Could not save site settings."));
            return "redirect:/__admin/config";
        }
        this.auditChanges(site.id(), actor, changed);

        // site still holds the values loaded before this request, so this compares the old default
        // with the new one.
        final boolean defaultChanged = !defaultLoc.equals(site.defaultLocale());
        // Name the pages that still declare a removed language rather than changing their content.
        final java.util.List<String> orphaned = this.pagesLosingLocale(site, available);
        String flash = orphaned.isEmpty()
                ? this.message("op.config.saved", "Site settings saved.")
                : this.message("op.config.saved.langWarn",
                        "Saved. Some pages still declare a language you removed: ")
                        + String.join(", ", orphaned);
        if (defaultChanged) {
            flash += " " + this.message("op.config.saved.defaultLocaleWarn", "You changed the default"
                    + " language — existing pages keep their URL paths, so a page's URL may no"
                    + " longer match its content language. Review each page's Path in the page"
                    + " editor.");
        }
        redirect.addFlashAttribute("flash", flash);
        return "redirect:/__admin/config";
    }

    /**
     * The slugs of this site's pages that declare at least one locale no longer available.
     * No content files are touched — this only NAMES the affected pages for the warning.
     */
    private java.util.List<String> pagesLosingLocale(
            final Site site, final java.util.List<java.util.Locale> available) {
        final java.util.List<String> orphaned = new java.util.ArrayList<>();
        for (final mx.raldaro.runway.page.Page page : this.pages.findAll(site.id())) {
            // A page that declares no locales never counts as affected.
            final boolean loses = page.locales().stream().anyMatch(loc -> !available.contains(loc));
            if (loses) {
                orphaned.add(page.slug());
            }
        }
        return orphaned;
    }

    /**
     * Zips the parallel {@code paramKey}/{@code paramValue} rows (bound positionally) into a
     * map: a blank key is skipped, a duplicate key keeps the last (a
     * {@link java.util.LinkedHashMap} {@code put}), keys are trimmed and values kept as given
     * (a missing value becomes empty). A null or short value list is tolerated entry by entry.
     */
    private static Map<String, String> zipParams(
            final java.util.List<String> keys, final java.util.List<String> values) {
        final Map<String, String> params = new java.util.LinkedHashMap<>();
        if (keys == null) {
            return params;
        }
        for (int i = 0; i < keys.size(); i++) {
            final String key = keys.get(i);
            // The blank check runs before trimming, so a whitespace-only key is dropped. Example:
            // keys ["a", " a ", ""] with values ["1", "2"] give {a=2}, because " a " trims onto
            // "a" and the later row wins.
            if (key == null || key.isBlank()) {
                continue;
            }
            // A missing, null or out-of-range value becomes "", so a key row never fails for lack
            // of a matching value row.
            final String value = values != null && i < values.size() && values.get(i) != null
                    ? values.get(i) : "";
            params.put(key.trim(), value);
        }
        return params;
    }

    /** The one {@code site-config.changed} audit entry, written only when something changed. */
    private void auditChanges(
            final String siteId, final String actor, final java.util.List<String> changed) {
        // An empty list writes no entry, so a save that changes nothing leaves no audit trail.
        if (!changed.isEmpty()) {
            this.siteLog.audit(siteId, actor, "site-config.changed", String.join(",", changed));
        }
    }

    /**
     * Flashes the message under {@code error} and redirects back to the configuration screen.
     */
    private String reject(final RedirectAttributes redirect, final String messageKey, final String fallback) {
        redirect.addFlashAttribute("error", this.message(messageKey, fallback));
        return "redirect:/__admin/config";
    }

    // --- the bound tenancy ---

    /**
     * The bound tenancy (never a URL parameter); 400 when no tenancy is bound.
     */
    private Site boundTenancy() {
        return this.siteResolver.current()
                .orElseThrow(() -> new org.springframework.web.server.ResponseStatusException(
                        org.springframework.http.HttpStatus.BAD_REQUEST,
                        "no bound tenancy"));
    }

    // --- messages ---

    /** Resolves a {@code messages_<locale>.properties} string, falling back to {@code fallback}. */
    private String message(final String key, final String fallback) {
        return this.messages.getMessage(key, null, fallback, LocaleContextHolder.getLocale());
    }

    private static String blankToNull(final String value) {
        // Non-blank values are also stripped, so "  x  " is stored as "x" and "   " as null.
        return value == null || value.isBlank() ? null : value.strip();
    }
}
