/*
 * Serves the application-realm plugin page and its actions: listing, installing from an upload,
 * enabling, disabling, retrying a quarantined plugin, uninstalling, and restarting the platform.
 * Each POST handler checks platform authority first and delegates to PluginAdminService. On
 * success it records an activity entry. Apart from restart, each returns a redirect back to the
 * list carrying a flash or error message. Service failures become an error flash through
 * rootMessage instead of propagating, while the 403 from the authority check and any restart
 * failure are not caught.
 */
package mx.raldaro.runway.console;

import java.io.IOException;
import java.io.InputStream;

import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.plugin.PluginAdminService;
import mx.raldaro.runway.plugin.PluginDescriptor;
import mx.raldaro.runway.wizard.Restarter;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Plugin administration in the application realm.
 *
 * <p>Every mutating handler calls {@link PlatformAuthority#require} before any
 * state change. Changes take effect on the next restart; the console shows a
 * "restart to apply" message and a restart control ({@link Restarter}).</p>
 */
@Controller
@RequestMapping("/__app/plugins")
public class PluginAdminController {

    private final PluginAdminService plugins;
    private final PlatformAuthority platformAuthority;
    private final Restarter restarter;
    private final AppActivityLog activity;

    public PluginAdminController(PluginAdminService plugins, PlatformAuthority platformAuthority,
                                 Restarter restarter, AppActivityLog activity) {
        this.plugins = plugins;
        this.platformAuthority = platformAuthority;
        this.restarter = restarter;
        this.activity = activity;
    }

    @GetMapping
    public String list(Model model) {
        model.addAttribute("plugins", plugins.list());
        model.addAttribute("restartRequired", plugins.restartRequired());
        // contentTemplate names the body template for the shared operator/op-layout view, and
        // pageTitleKey is a message key rather than literal text.
        model.addAttribute("contentTemplate", "operator/app/plugins");
        model.addAttribute("pageTitleKey", "op.plugins.title");
        return "operator/op-layout";
    }

    /** Install a plugin from an uploaded file; failures are reported by their root message. */
    @PostMapping("/upload")
    public String upload(@RequestParam("file") MultipartFile file, Authentication authentication,
                         RedirectAttributes redirect) {
        // The check runs before the empty-file test, so a caller without platform authority gets
        // 403 rather than the missing-file error.
        platformAuthority.require(authentication);
        if (file == null || file.isEmpty()) {
            redirect.addFlashAttribute("error", "No file was uploaded.");
            return "redirect:/__app/plugins";
        }
        // try-with-resources closes the upload stream whether install returns or throws;
        // IOException and runtime failures both become an error flash, and a failed install writes
        // no activity entry.
        try (InputStream in = file.getInputStream()) {
            PluginDescriptor descriptor = plugins.install(in);
            // Recorded only after install returns, with detail such as "my-plugin v1.2.0" built
            // from the returned descriptor.
            activity.record(authentication.getName(), "plugin.installed",
                    descriptor.id() + " v" + descriptor.version());
            redirect.addFlashAttribute("flash",
                    "Installed " + descriptor.id() + " v" + descriptor.version()
                            + " \u2014 restart to apply.");
        } catch (IOException | RuntimeException e) {
            redirect.addFlashAttribute("error", "Install failed: " + rootMessage(e));
        }
        return "redirect:/__app/plugins";
    }

    /** Enable a plugin — takes effect at the next restart. */
    @PostMapping("/{id}/enable")
    public String enable(@PathVariable String id, Authentication authentication, RedirectAttributes redirect) {
        return setEnabled(id, true, authentication, redirect);
    }

    /** Disable a plugin — takes effect at the next restart. */
    @PostMapping("/{id}/disable")
    public String disable(@PathVariable String id, Authentication authentication, RedirectAttributes redirect) {
        return setEnabled(id, false, authentication, redirect);
    }

    /**
     * Shared by enable and disable; the flag chooses both the activity event name and the flash
     * wording.
     */
    private String setEnabled(String id, boolean enabled, Authentication authentication, RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        try {
            // When setEnabled throws, the activity record is skipped and only the error flash is
            // set.
            plugins.setEnabled(id, enabled);
            activity.record(authentication.getName(), enabled ? "plugin.enabled" : "plugin.disabled", id);
            redirect.addFlashAttribute("flash",
                    "Plugin '" + id + "' " + (enabled ? "enabled" : "disabled") + " \u2014 restart to apply.");
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("error", rootMessage(e));
        }
        return "redirect:/__app/plugins";
    }

    /** Clear a plugin's quarantine so it is tried again on the next restart. */
    @PostMapping("/{id}/retry")
    public String retry(@PathVariable String id, Authentication authentication, RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        try {
            // A false result means the plugin was not quarantined; that case still gets a normal
            // flash rather than an error, and writes no activity entry.
            if (plugins.retry(id)) {
                activity.record(authentication.getName(), "plugin.retried", id);
                redirect.addFlashAttribute("flash",
                        "Quarantine cleared for '" + id + "' \u2014 it will be tried again on the next restart.");
            } else {
                redirect.addFlashAttribute("flash", "'" + id + "' was not quarantined.");
            }
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("error", rootMessage(e));
        }
        return "redirect:/__app/plugins";
    }

    /** Uninstall a plugin — applied at the next restart. */
    @PostMapping("/{id}/uninstall")
    public String uninstall(@PathVariable String id, Authentication authentication, RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        try {
            plugins.uninstall(id);
            activity.record(authentication.getName(), "plugin.uninstalled", id);
            redirect.addFlashAttribute("flash", "Uninstalled '" + id + "' \u2014 restart to apply.");
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("error", rootMessage(e));
        }
        return "redirect:/__app/plugins";
    }

    /** Guarded restart of the platform. */
    @PostMapping("/restart")
    public String restart(Authentication authentication, Model model) {
        // Unlike the other actions this renders a view directly instead of redirecting, and the
        // activity entry is written before restart() is invoked; an exception from either call is
        // not caught here.
        platformAuthority.require(authentication);
        activity.record(authentication.getName(), "platform.restart", "");
        restarter.restart();
        model.addAttribute("pageTitleKey", "op.plugins.restart.title");
        return "operator/restarting";
    }

    /**
     * Innermost message of a throwable's cause chain, or its string form when
     * that message is null.
     */
    private static String rootMessage(Throwable t) {
        // Walks getCause to the innermost throwable, and the cur check stops on a self-referencing
        // cause, so a RuntimeException wrapping an IOException with message "disk full" yields
        // "disk full".
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        // A null message falls back to toString, which for a standard Throwable gives the class
        // name, e.g. java.lang.NullPointerException.
        return cur.getMessage() == null ? cur.toString() : cur.getMessage();
    }
}
