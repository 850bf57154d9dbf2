package mx.raldaro.runway.console;

import jakarta.mail.MessagingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.mail.OAuth2TokenClient;
import mx.raldaro.runway.mail.PlatformMailer;
import mx.raldaro.runway.platform.HostSettings;
import mx.raldaro.runway.platform.PlatformSettings;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.security.PasswordStrength;
import mx.raldaro.runway.security.RunwaySecurityProperties;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.web.CompressionFilter;
import mx.raldaro.runway.web.TemplateCacheService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * {@code /__app/settings} — the operator console's platform-wide panel: the
 * default site, password strength, node name, compression toggles and the
 * platform mail account (SMTP, with password or OAuth2 sign-in), plus a test
 * email and a template cache clear.
 * <p>
 * Stored secrets are encrypted with the configured
 * {@code runway.security.secret-key}; without one, no new secret can be saved.
 */
@Controller
public class AppSettingsController {
    private final PlatformSettingsStore platform;
    private final SiteStore sites;
    private final RunwaySecurityProperties security;
    private final PlatformAuthority platformAuthority;
    private final CompressionFilter compression;
    private final SecretCipher cipher;
    private final PlatformMailer mailer;
    private final AppActivityLog activity;
    private final TemplateCacheService templateCache;
    private final MessageSource messages;
    private final HostSettings host;

    // The compression keys the host may pin.
    private static final String COMPRESSION_ENABLED = "runway.compression.enabled";
    private static final String BROTLI_ENABLED = "runway.compression.brotli.enabled";
    private static final String GZIP_ENABLED = "runway.compression.gzip.enabled";

    /** Wires the required services. */
    public AppSettingsController(PlatformSettingsStore platform, SiteStore sites, RunwaySecurityProperties security,
            PlatformAuthority platformAuthority, CompressionFilter compression, SecretCipher cipher,
            PlatformMailer mailer, AppActivityLog activity, TemplateCacheService templateCache,
            @Qualifier("operatorAwareMessageSource") MessageSource messages,
            HostSettings host) {
        this.host = host;
        this.templateCache = templateCache;
        this.messages = messages;
        this.platform = platform;
        this.sites = sites;
        this.security = security;
        this.platformAuthority = platformAuthority;
        this.compression = compression;
        this.cipher = cipher;
        this.mailer = mailer;
        this.activity = activity;
    }

    /** Reads the settings form with the current defaults and mail account. */
    @GetMapping("/__app/settings")
    public String form(Authentication authentication, Model model) {
        // Checked before any settings are read.
        platformAuthority.require(authentication);
        populate(model, platform.get());
        model.addAttribute("contentTemplate", "operator/app/settings");
        model.addAttribute("pageTitleKey", "op.settings.platform.title");
        return "operator/op-layout";
    }

    /**
     * Saves the defaults and the mail account as one operation.
     * <p>
     * {@code smtpPassword} blank means "keep the stored one". The password is bound
     * to a mail server and an account: when either changes, the old one is not
     * carried over to the new server but <em>cleared</em>, and the operator is told
     * so (see {@link #smtp}).
     */
    @PostMapping("/__app/settings")
    public String save(@RequestParam(required = false) String defaultSiteId,
            @RequestParam(required = false) String passwordStrength,
            @RequestParam(required = false) String nodeName,
            @RequestParam(name = "compressionEnabled", defaultValue = "false") boolean compressionEnabled,
            @RequestParam(name = "brotliEnabled", defaultValue = "false") boolean brotliEnabled,
            @RequestParam(name = "gzipEnabled", defaultValue = "false") boolean gzipEnabled,
            @RequestParam(required = false) String smtpHost,
            @RequestParam(required = false) String smtpPort,
            @RequestParam(name = "smtpAuth", defaultValue = "false") boolean smtpAuth,
            @RequestParam(required = false) String smtpUsername,
            @RequestParam(required = false) String smtpPassword,
            @RequestParam(required = false) String smtpFrom,
            @RequestParam(name = "smtpStarttls", defaultValue = "false") boolean smtpStarttls,
            @RequestParam(name = "smtpSsl", defaultValue = "false") boolean smtpSsl,
            @RequestParam(required = false) String smtpAuthMethod,
            @RequestParam(required = false) String smtpOauthTokenUrl,
            @RequestParam(required = false) String smtpOauthClientId,
            @RequestParam(required = false) String smtpOauthClientSecret,
            @RequestParam(required = false) String smtpOauthScope,
            Authentication authentication, RedirectAttributes redirect) {
        // Checked before any read or write.
        platformAuthority.require(authentication);
        try {
            String site = normalize(defaultSiteId);
            String strength = normalize(passwordStrength);
            if (strength != null) {
                // An unknown name throws IllegalArgumentException, which the catch below turns
                // into the form's error message.
                PasswordStrength.valueOf(strength.toUpperCase(Locale.ROOT)); // reject unknown values
                strength = strength.toUpperCase(Locale.ROOT);
            }
            // strength is reassigned above, so the lambda needs this final copy.
            final String level = strength;
            java.util.List<String> cleared = new java.util.ArrayList<>();
            java.util.concurrent.atomic.AtomicReference<PlatformSettings> before =
                    new java.util.concurrent.atomic.AtomicReference<>();
            java.util.concurrent.atomic.AtomicReference<PlatformSettings> after =
                    new java.util.concurrent.atomic.AtomicReference<>();
            // A key the host pins is stored as null (left to the host); otherwise the
            // form's checkbox value is stored.
            Boolean compressionOverride = host.setOnHost(COMPRESSION_ENABLED) ? null : compressionEnabled;
            Boolean brotliOverride = host.setOnHost(BROTLI_ENABLED) ? null : brotliEnabled;
            Boolean gzipOverride = host.setOnHost(GZIP_ENABLED) ? null : gzipEnabled;

            // Reading the current values and writing the next ones is one atomic
            // update. The site check throws inside the mutation, so a default naming
            // a missing site rewrites nothing.
            platform.update(current -> {
                if (site != null && !sites.exists(site)) {
                    throw new IllegalArgumentException("no such site: " + site);
                }
                // Start each run of the mutation with an empty list, so cleared names only what
                // the run whose result is returned cleared, however often the store invokes it.
                cleared.clear();
                PlatformSettings next = new PlatformSettings(site, level, normalize(nodeName),
                        compressionOverride, brotliOverride, gzipOverride,
                        smtp(current.smtp(), smtpHost, smtpPort, smtpAuth, smtpUsername, smtpPassword,
                                smtpFrom, smtpStarttls, smtpSsl,
                                new OAuthForm(smtpAuthMethod, smtpOauthTokenUrl, smtpOauthClientId,
                                        smtpOauthClientSecret, smtpOauthScope), cleared),
                        current.settings(), current.siteQuotas(), current.embedHosts(),
                        current.logLevels(), current.siteStorageCeilings());
                // Captured inside the mutation because the lambda cannot assign locals; both are
                // set last, so the pair always matches the value returned.
                before.set(current);
                after.set(next);
                return next;
            });
            // Record which fields changed, and say which stored secrets were cleared.
            List<String> changed = changedFields(before.get(), after.get());
            // For example "node name, mail host (cleared SMTP password)".
            String detail = String.join(", ", changed)
                    + (cleared.isEmpty() ? "" : " (cleared " + String.join(", ", cleared) + ")");
            activity.record(authentication.getName(), "platform.settings-changed", detail);
            // With both cleared the flash reads "The stored SMTP password and OAuth2 client secret
            // was cleared...".
            redirect.addFlashAttribute("flash", cleared.isEmpty()
                    ? "Platform settings saved."
                    : "Platform settings saved. The stored " + String.join(" and ", cleared)
                            + " was cleared because the server it is sent to changed: enter it again.");
        } catch (IllegalArgumentException invalid) {
            redirect.addFlashAttribute("error", invalid.getMessage());
        }
        return "redirect:/__app/settings";
    }

    /**
     * Sends one message through the saved mail account — "Send test email".
     * <p>
     * This tests what is <em>saved</em>, not the fields currently in the form:
     * save first, then test.
     */
    @PostMapping("/__app/settings/test-email")
    public String testEmail(@RequestParam(required = false) String testTo,
            Authentication authentication, RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        PlatformSettings.Smtp smtp = platform.get().smtp();
        // smtp is null once every mail field has been saved empty.
        if (smtp == null || !smtp.isConfigured()) {
            redirect.addFlashAttribute("error", "Configure and save the platform mail account first.");
            return "redirect:/__app/settings";
        }
        // Default the recipient to the sender address.
        String to = normalize(testTo) != null ? normalize(testTo) : smtp.from();
        try {
            mailer.send(to, "Runway platform mail test",
                    "This is a test message from Runway.\n\n"
                    + "If you received it, the platform mail account is configured correctly "
                    + "and can be used for password recovery and other application messages.");
            activity.record(authentication.getName(), "platform.test-email", to);
            redirect.addFlashAttribute("flash", "Test email sent to " + to + ".");
        } catch (OAuth2TokenClient.TokenException e) {
            redirect.addFlashAttribute("error",
                    "Test email failed before reaching the mail server: no OAuth2 token. " + e.getMessage());
        } catch (MessagingException e) {
            // The innermost cause usually carries the server's or the socket's own message.
            redirect.addFlashAttribute("error", "Test email failed: " + rootMessage(e));
        }
        return "redirect:/__app/settings";
    }

    /** Drops every cached compiled template — global, not one site's. */
    @PostMapping("/__app/settings/clear-template-cache")
    public String clearTemplateCache(Authentication authentication, RedirectAttributes redirect) {
        // Checked before the cache is touched.
        platformAuthority.require(authentication);
        templateCache.evictAll();
        activity.record(
                authentication.getName(), "platform.template-cache-cleared", "");
        // The literal text is used when the key has no translation.
        redirect.addFlashAttribute("flash", messages.getMessage(
                "op.settings.platform.cache.cleared",
                null, "Template cache cleared.", LocaleContextHolder.getLocale()));
        return "redirect:/__app/settings";
    }

    /** Raw OAuth2 fields as the form delivers them, bundled to keep the signature readable. */
    private record OAuthForm(String method, String tokenUrl, String clientId, String clientSecret, String scope) {}

    /**
     * The next mail account built from the posted fields, or {@code null} when
     * every field is empty.
     * <p>
     * {@code password} blank means "keep the current one" — but only while the
     * host, port and username it belongs to are unchanged. Once they differ, the
     * stored password is cleared rather than carried over, and its name is added
     * to {@code cleared}. The OAuth2 client secret is treated the same way.
     */
    private PlatformSettings.Smtp smtp(PlatformSettings.Smtp current, String host, String port,
            boolean auth, String username, String password, String from, boolean starttls, boolean ssl,
            OAuthForm oauth, java.util.List<String> cleared) {
        String h = normalize(host);
        String u = normalize(username);
        String f = normalize(from);
        Integer p = port(port);
        // Anything other than exactly "oauth2" after trimming, including a missing value, is
        // treated as "password".
        String method = "oauth2".equals(normalize(oauth.method())) ? "oauth2" : "password";
        String tokenUrl = normalize(oauth.tokenUrl());
        String clientId = normalize(oauth.clientId());
        String scope = normalize(oauth.scope());
        // The password belongs to server + account. The client secret belongs to
        // the token endpoint and client ID, and, when OAuth2 is or was in use, also
        // to the mail server and scope.
        boolean passwordMoved = current != null
                && (!sameHost(current.host(), h)
                || !Objects.equals(current.port(), p)
                || !Objects.equals(normalize(current.username()), u));
        // True when either side uses OAuth2, so switching from password to OAuth2 also ties the
        // client secret to the mail server and scope.
        boolean oauthAccount = current != null && ("oauth2".equals(current.authMethod()) || "oauth2".equals(method));
        // && binds tighter than ||, so a changed token endpoint or client ID always clears the
        // client secret, while a changed host, port or scope clears it only when OAuth2 is the
        // current or the new method.
        boolean clientSecretMoved = current != null
                && (!Objects.equals(normalize(current.oauthTokenUrl()), tokenUrl)
                || !Objects.equals(normalize(current.oauthClientId()), clientId)
                || oauthAccount && (!sameHost(current.host(), h)
                || !Objects.equals(current.port(), p)
                || !Objects.equals(normalize(current.oauthScope()), scope)));
        String secret = secret(normalize(password), current != null ? current.password() : null,
                "an SMTP password", passwordMoved, "SMTP password", cleared);
        String oauthSecret = secret(normalize(oauth.clientSecret()), current != null ? current.oauthClientSecret() : null,
                "an OAuth2 client secret", clientSecretMoved, "OAuth2 client secret", cleared);
        if (auth) {
            // Only enforced for OAuth2 sign-in; with password sign-in a cleared client secret is
            // just reported in the flash.
            if (method.equals("oauth2") && cleared.contains("OAuth2 client secret")) {
                throw new IllegalArgumentException("Enter the OAuth2 client secret again: the token endpoint, "
                        + "client ID, mail server or scope changed, and neither the stored secret nor a "
                        + "token minted from it goes to a new one.");
            }
            if (method.equals("oauth2") && !starttls && !ssl) {
                throw new IllegalArgumentException("OAuth2 sign-in needs STARTTLS or implicit TLS.");
            }
            // Report token endpoint problems on this form instead of at send time.
            if (method.equals("oauth2")) {
                try {
                    // Converted to IllegalArgumentException so the save is aborted and the message
                    // appears on this form.
                    OAuth2TokenClient.endpoint(
                            new OAuth2TokenClient.Request(tokenUrl, clientId, oauthSecret, scope));
                } catch (MessagingException invalid) {
                    throw new IllegalArgumentException("Platform mail: " + invalid.getMessage() + ".");
                }
            }
        }
        boolean oauthEmpty = tokenUrl == null && clientId == null && oauthSecret == null && scope == null;
        // A stored password does not by itself keep the account: if every posted field is empty
        // and no new password is entered, the account is removed. The method alone never counts.
        boolean empty = h == null && f == null && u == null && (secret == null || secret.isBlank())
                && !auth && !starttls && !ssl && p == null && oauthEmpty;
        if (empty) {
            return null;
        }
        return new PlatformSettings.Smtp(h, p, auth, u, secret, f, starttls, ssl, method,
                tokenUrl, clientId, oauthSecret, scope);
    }

    /** A stored secret survives only while it still belongs to its destination. */
    private String secret(String entered, String stored, String what, boolean moved,
            String name, java.util.List<String> cleared) {
        // Nothing entered means "keep": the stored value is returned unchanged unless its
        // destination moved.
        if (entered == null) {
            if (stored == null || stored.isBlank()) {
                return null;
            }
            if (moved) {
                cleared.add(name);
                return null;
            }
            return stored;
        }
        // The key is only needed to store a newly entered secret; keeping a stored one works
        // without it.
        if (!cipher.isAvailable()) {
            throw new IllegalArgumentException("Cannot store " + what
                    + ": no encryption key is configured (set runway.security.secret-key).");
        }
        return cipher.encrypt(entered);
    }

    private static boolean sameHost(String a, String b) {
        String x = normalize(a);
        String y = normalize(b);
        // Trimmed and case-insensitive, and two blanks count as the same: " SMTP.host " equals
        // "smtp.host".
        return x == null ? y == null : y != null && x.equalsIgnoreCase(y);
    }

    /**
     * The names of the settings whose stored value differs between the two — the
     * audit detail says <em>which</em> fields changed, never their values.
     */
    static List<String> changedFields(PlatformSettings before, PlatformSettings after) {
        List<String> changed = new ArrayList<>();
        // With either side missing, no field is reported and the audit detail is empty.
        if (before == null || after == null) {
            return changed;
        }
        diff(changed, "default site", before.defaultSiteId(), after.defaultSiteId());
        diff(changed, "password strength", before.passwordStrength(), after.passwordStrength());
        diff(changed, "node name", before.nodeName(), after.nodeName());
        diff(changed, "compression", before.compressionEnabled(), after.compressionEnabled());
        diff(changed, "brotli", before.brotliEnabled(), after.brotliEnabled());
        diff(changed, "gzip", before.gzipEnabled(), after.gzipEnabled());
        PlatformSettings.Smtp b = before.smtp(), a = after.smtp();
        diff(changed, "mail host", b == null ? null : b.host(), a == null ? null : a.host());
        diff(changed, "mail port", b == null ? null : b.port(), a == null ? null : a.port());
        diff(changed, "mail sign-in", b == null ? null : b.auth(), a == null ? null : a.auth());
        diff(changed, "mail sign-in method", b == null ? null : b.authMethod(), a == null ? null : a.authMethod());
        diff(changed, "mail username", b == null ? null : b.username(), a == null ? null : a.username());
        // Compares the stored values, so the audit records only that the secret changed, never the
        // secret itself.
        diff(changed, "mail password", b == null ? null : b.password(), a == null ? null : a.password());
        diff(changed, "mail from", b == null ? null : b.from(), a == null ? null : a.from());
        diff(changed, "mail STARTTLS", b == null ? null : b.starttls(), a == null ? null : a.starttls());
        diff(changed, "mail TLS", b == null ? null : b.ssl(), a == null ? null : a.ssl());
        diff(changed, "OAuth2 token endpoint", b == null ? null : b.oauthTokenUrl(), a == null ? null : a.oauthTokenUrl());
        diff(changed, "OAuth2 client ID", b == null ? null : b.oauthClientId(), a == null ? null : a.oauthClientId());
        diff(changed, "OAuth2 client secret", b == null ? null : b.oauthClientSecret(), a == null ? null : a.oauthClientSecret());
        diff(changed, "OAuth2 scope", b == null ? null : b.oauthScope(), a == null ? null : a.oauthScope());
        return changed;
    }

    private static void diff(List<String> changed, String name, Object before, Object after) {
        if (!Objects.equals(before, after)) {
            changed.add(name);
        }
    }

    private void populate(Model model, PlatformSettings current) {
        model.addAttribute("sites", sites.findAll());
        // Unset values become "" so the form shows an empty field.
        model.addAttribute("currentDefaultSiteId", current.defaultSite().orElse(""));
        // The stored platform strength, and the configured default shown when none is stored.
        model.addAttribute("passwordStrengths", PasswordStrength.values());
        model.addAttribute("currentPasswordStrength", current.strength().orElse(""));
        model.addAttribute("configDefaultStrength", security.getPasswordStrength().name());
        model.addAttribute("currentNodeName", current.node().orElse(""));
        // The compression toggles as they are in effect right now.
        model.addAttribute("compressionEnabled", compression.enabled());
        model.addAttribute("brotliEnabled", compression.brotliOn());
        model.addAttribute("gzipEnabled", compression.gzipOn());
        // Where the host pinned a key, its origin, so the form can show it as locked.
        model.addAttribute("compLock", host.origin(COMPRESSION_ENABLED).orElse(null));
        model.addAttribute("brotliLock", host.origin(BROTLI_ENABLED).orElse(null));
        model.addAttribute("gzipLock", host.origin(GZIP_ENABLED).orElse(null));
        // Whether the native brotli codec is available on this host.
        model.addAttribute("brotliNativeAvailable", compression.brotliNativeAvailable());
        PlatformSettings.Smtp smtp = current.smtp();
        model.addAttribute("smtpHost", smtp != null ? orEmpty(smtp.host()) : "");
        // Kept null rather than "" so an unset port renders as an empty number field.
        model.addAttribute("smtpPort", smtp != null ? smtp.port() : null);
        model.addAttribute("smtpAuth", smtp != null && Boolean.TRUE.equals(smtp.auth()));
        model.addAttribute("smtpUsername", smtp != null ? orEmpty(smtp.username()) : "");
        model.addAttribute("smtpFrom", smtp != null ? orEmpty(smtp.from()) : "");
        model.addAttribute("smtpStarttls", smtp != null && Boolean.TRUE.equals(smtp.starttls()));
        model.addAttribute("smtpSsl", smtp != null && Boolean.TRUE.equals(smtp.ssl()));
        // Only whether a secret is stored is exposed to the page, never its value.
        model.addAttribute("smtpPasswordConfigured",
                smtp != null && smtp.password() != null && !smtp.password().isBlank());
        // Any stored method other than "oauth2" is shown as password sign-in.
        model.addAttribute("smtpAuthMethod", smtp != null && "oauth2".equals(smtp.authMethod())
                ? "oauth2"
                : "password");
        model.addAttribute("smtpOauthTokenUrl", smtp != null ? orEmpty(smtp.oauthTokenUrl()) : "");
        model.addAttribute("smtpOauthClientId", smtp != null ? orEmpty(smtp.oauthClientId()) : "");
        model.addAttribute("smtpOauthScope", smtp != null ? orEmpty(smtp.oauthScope()) : "");
        model.addAttribute("smtpOauthSecretConfigured",
                smtp != null && smtp.oauthClientSecret() != null && !smtp.oauthClientSecret().isBlank());
        model.addAttribute("smtpConfigured", smtp != null && smtp.isConfigured());
    }

    private static String normalize(String value) {
        // "  " becomes null and " a " becomes "a", so blank and missing are treated alike
        // everywhere.
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** {@code null} for blank; 1..65535 otherwise — never defaulted, never clamped. */
    private static Integer port(String raw) {
        String v = normalize(raw);
        if (v == null) {
            return null;
        }
        final int port;
        try {
            // Out-of-int-range input such as "99999999999" also lands here and is reported as not
            // a number; "0" and "70000" parse but fail the range check below.
            port = Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("SMTP port must be a number (1..65535).");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("SMTP port must be in 1..65535.");
        }
        return port;
    }

    /** Innermost cause's message, or its class name when it has none. */
    private static String rootMessage(Throwable t) {
        Throwable cur = t;
        // Stops at the innermost cause; a cause that points to itself also ends the walk.
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        String m = cur.getMessage();
        return m != null && !m.isBlank() ? m : cur.getClass().getSimpleName();
    }
}
