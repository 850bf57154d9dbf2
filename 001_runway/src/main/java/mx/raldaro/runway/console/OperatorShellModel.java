package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.mail.PlatformMailer;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.web.AppRealmPaths;
import mx.raldaro.runway.web.RequestPaths;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.ui.Model;

/**
 * Populates the operator layout's shell model in one place so every operator
 * page stays consistent; everything that differs between realms is derived
 * from the request.
 *
 * <p>The realm is read from the request path ({@link AppRealmPaths}):
 * application-realm paths get the application chrome, everything else the
 * tenant chrome.
 */
@Component
public class OperatorShellModel {

    private final MenuRegistry menuRegistry;
    private final SiteResolver siteResolver;
    private final OperatorProperties operator;
    private final SecretCipher cipher;
    private final PlatformMailer mailer;
    private final String assetVersion;
    private final String appVersion;
    /** The dashboard navigation; may be null, in which case no {@code nav} attribute is set. */
    private final ConsoleNavigation navigation;

    /**
     * Used when no ConsoleNavigation is supplied. It passes null, so populate never sets the nav
     * attribute.
     */
    public OperatorShellModel(MenuRegistry menuRegistry, SiteResolver siteResolver,
            OperatorProperties operator, SecretCipher cipher, PlatformMailer mailer,
            ObjectProvider<BuildProperties> buildProperties) {
        this(menuRegistry, siteResolver, operator, cipher, mailer, buildProperties, null);
    }

    @Autowired
    public OperatorShellModel(MenuRegistry menuRegistry, SiteResolver siteResolver,
            OperatorProperties operator, SecretCipher cipher, PlatformMailer mailer,
            ObjectProvider<BuildProperties> buildProperties, ConsoleNavigation navigation) {
        this.navigation = navigation;
        this.menuRegistry = menuRegistry;
        this.siteResolver = siteResolver;
        this.operator = operator;
        this.cipher = cipher;
        this.mailer = mailer;
        // This is null when no BuildProperties bean exists. AssetVersion.of receives that null and
        // appVersion falls back to "dev".
        BuildProperties bp = buildProperties.getIfAvailable();
        this.assetVersion = AssetVersion.of(bp);
        // The running release version, or "dev" when no build info is available.
        this.appVersion = bp != null && bp.getVersion() != null && !bp.getVersion().isBlank()
                ? bp.getVersion() : "dev";
    }

    /** The asset cachebust version (see {@link AssetVersion}). */
    public String assetVersion() {
        return assetVersion;
    }

    /**
     * Realm detection and the stripped paths use the normalized path. currentPath is the raw
     * request URI.
     */
    public void populate(Model model, HttpServletRequest request, Authentication authentication) {
        String path = RequestPaths.normalized(request);
        boolean appRealm = AppRealmPaths.isAppRealm(path);

        Realm realm = appRealm ? Realm.APPLICATION : Realm.TENANT;
        // The site resolver is consulted only in the tenant realm; the Site's id
        // is the tenancy key.
        String tenancyId = appRealm ? null
                : siteResolver.current().map(Site::id).orElse(null);
        // This is null when the caller is unauthenticated or the principal is not a
        // RunwayUserDetails. The menu registry then receives null.
        RunwayUserDetails principal = authentication != null
                && authentication.getPrincipal() instanceof RunwayUserDetails d ? d : null;

        // Realm-agnostic chrome.
        model.addAttribute("currentPath", request.getRequestURI());

        // Realm-derived. The current path with the realm prefix stripped, so the
        // sidebar rows and the topbar switcher stay aligned with the page.
        model.addAttribute("adminPath", !appRealm && path.startsWith("/__admin")
                ? path.substring("/__admin".length()) : path);
        // Example: /__app/plugins gives appPath /plugins. In the tenant realm appPath is the whole
        // path. adminPath likewise strips /__admin only outside the application realm.
        model.addAttribute("appPath", appRealm && path.startsWith("/__app")
                ? path.substring("/__app".length()) : path);
        model.addAttribute("operatorRealm", appRealm ? "application" : "tenant");
        model.addAttribute("topbarFragment", appRealm
                ? "operator/fragments/app-topbar" : "operator/fragments/admin-topbar");
        model.addAttribute("principalName",
                authentication == null ? "" : authentication.getName());

        // The shell's product identity + the Site (tenant realm only).
        String appName = "Runway";
        model.addAttribute("appName", appName);
        model.addAttribute("appVersion", appVersion);
        model.addAttribute("tenantSiteId", tenancyId);
        // This is the product name in the application realm or when no Site resolved, otherwise
        // the Site id.
        model.addAttribute("titleSuffix", appRealm || tenancyId == null ? appName : tenancyId);

        model.addAttribute("assetVersion", assetVersion);
        model.addAttribute("operatorLanguages", operator.getUiLanguages());
        // Only the language part is exposed, e.g. "es" for es-MX.
        model.addAttribute("uiLocale", LocaleContextHolder.getLocale().getLanguage());

        // Plugin contributions for this realm.
        model.addAttribute("pluginMenu", menuRegistry.menuFor(realm, principal, tenancyId));
        // Kept in a local because it also decides whether the settings nav group is marked.
        List<?> pluginSettings = menuRegistry.settingsFor(realm, principal, tenancyId);
        model.addAttribute("pluginSettings", pluginSettings);

        // Plugin contributions into the Settings + Activity screens.
        List<?> pluginSettingsMenu = menuRegistry.menuFor(realm, "settings", principal, tenancyId);
        List<?> pluginActivityMenu = menuRegistry.menuFor(realm, "activity", principal, tenancyId);
        model.addAttribute("pluginSettingsMenu", pluginSettingsMenu);
        model.addAttribute("pluginActivityMenu", pluginActivityMenu);

        // Dashboard navigation: the settings/activity groups are marked as having
        // plugin contributions when any plugin entries exist for them.
        if (navigation != null) {
            // The settings group is marked when either the settings entries or the settings-screen
            // menu is non-empty. The activity group depends only on the activity menu.
            java.util.Set<String> pluginGroups = new java.util.HashSet<>();
            if (!pluginSettings.isEmpty() || !pluginSettingsMenu.isEmpty()) pluginGroups.add("settings");
            if (!pluginActivityMenu.isEmpty()) pluginGroups.add("activity");
            model.addAttribute("nav", navigation.visibility(realm, authentication, tenancyId, pluginGroups));
        }

        // App-realm-only advisories.
        model.addAttribute("secretKeyMissing", appRealm && !cipher.isAvailable());
        // Both advisories are always false in the tenant realm. Because of &&, the cipher and
        // mailer are not queried there.
        model.addAttribute("smtpMissing", appRealm && !mailer.isConfigured());
    }
}
