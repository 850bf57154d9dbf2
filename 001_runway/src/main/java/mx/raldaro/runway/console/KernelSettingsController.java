package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.log.SiteLogConfigService;
import mx.raldaro.runway.platform.KernelSettings;
import mx.raldaro.runway.platform.KernelSettingsService;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.SettingType;
import mx.raldaro.runway.plugin.SettingValidationException;
import mx.raldaro.runway.site.SiteStore;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The platform settings screens under {@code /__app/config}, rendered from the kernel's own setting definitions with the same
 * settings template the plugins use. Every action requires the platform authority.
 *
 * @see KernelSettings
 * @see KernelSettingsService
 */
@Controller
public class KernelSettingsController {

    private final KernelSettingsService settings;
    private final PlatformAuthority platformAuthority;
    private final AppActivityLog activity;
    private final SiteStore sites;
    private final SiteLogConfigService siteLogs;
    private final MessageSource messages;

    /** The host file a locked setting may come from. */
    private static final String HOST_FILE = "external/application.yml";

    public KernelSettingsController(KernelSettingsService settings, PlatformAuthority platformAuthority,
            AppActivityLog activity, SiteStore sites,
            SiteLogConfigService siteLogs,
            @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.messages = messages;
        this.sites = sites;
        this.siteLogs = siteLogs;
        this.settings = settings;
        this.platformAuthority = platformAuthority;
        this.activity = activity;
    }

    /**
     * Render one screen — its sections, fields, locks and the target URLs of its form.
     *
     * @param screen the kernel screen key
     */
    @GetMapping("/__app/config/{screen}")
    public String form(@PathVariable("screen") String screen, Authentication authentication, Model model) {
        // The authority is checked before the screen name, so a caller without it never reaches
        // the 404 for an unknown screen.
        platformAuthority.require(authentication);
        requireScreen(screen);

        Map<String, String> locks = settings.locks(screen);
        Map<String, KernelSettingsService.LockState> states = settings.lockStates(screen);

        List<SettingSection> sections = new ArrayList<>();
        // Each section is rebuilt only to mark locked fields, both main and advanced. Its other
        // parts are copied unchanged.
        for (SettingSection rendered : SettingsForm.build(settings.render(screen), KernelSettings.descriptor(), key -> null)) {
            sections.add(new SettingSection(rendered.label(), rendered.help(), rendered.helpLink(),
                    locked(rendered.fields(), locks, states), locked(rendered.advanced(), locks, states),
                    rendered.advancedOpen(), rendered.advancedShowWhen(), rendered.advancedHidden()));
        }
        // The template is shared with plugin settings; kernel screens have no plugin name and no
        // stray keys.
        model.addAttribute("pluginName", null);
        model.addAttribute("settingsTitleKey", "op.config." + screen + ".title");
        model.addAttribute("sections", sections);
        // Only the main fields of each section are flattened here; advanced fields are not
        // included.
        model.addAttribute("fields", sections.stream().flatMap(section -> section.fields().stream()).toList());
        // The entries that take effect at the next start.
        model.addAttribute("pendingKeys", settings.pendingKeys(screen));
        model.addAttribute("strayKeys", List.of());
        model.addAttribute("settingsAction", "/__app/config/" + screen);
        // Adopting is only offered when some field of the screen is locked.
        model.addAttribute("adoptAction", locks.isEmpty() ? null : "/__app/config/" + screen + "/adopt");
        model.addAttribute("settingsBack", backOf(screen));
        model.addAttribute("settingsScope", "app");
        model.addAttribute("contentTemplate", "operator/plugin-settings");
        model.addAttribute("pageTitleKey", "op.config." + screen + ".title");
        return "operator/op-layout";
    }

    /**
     * Save a screen, then return to it.
     */
    @PostMapping("/__app/config/{screen}")
    public String save(@PathVariable("screen") String screen, HttpServletRequest request, Authentication authentication,
            RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        requireScreen(screen);

        // Insertion order keeps the submitted values in the order the screen defines them.
        Map<String, String> submitted = new LinkedHashMap<>();
        for (PluginSettingDef def : KernelSettings.forScreen(screen)) {
            // Only keys the screen defines are read; any other request parameter is ignored.
            String value = request.getParameter(def.key());
            // Absence means off only where the control *is* one — a text field that was not sent is a text field left
            // blank, and blanking it is this form's to mean, not ours.
            if (value == null && SettingType.of(def.type()) == SettingType.BOOLEAN) {
                value = "false";
            }
            submitted.put(def.key(), value);
        }
        try {
            settings.save(screen, submitted);
            // Recorded only after the save succeeded; a refused save leaves no activity entry.
            activity.record(authentication.getName(), "platform.kernel-settings-changed", screen);
            // The log-ceiling warning is appended to the saved message and is an empty string when
            // there is nothing to warn about.
            redirect.addFlashAttribute("flash", messages.getMessage("op.config.kernel.saved", null,
                    "Saved. The changes apply after the next restart.", LocaleContextHolder.getLocale())
                    + sitesAboveLogCeiling());
        } catch (KernelSettingsService.PlaceholderRefused placeholder) {
            // Named by the screen's own label for the setting.
            Locale locale = LocaleContextHolder.getLocale();
            // With no label for the key, the raw key names the setting.
            String named = messages.getMessage("op.ks." + placeholder.key(), null, placeholder.key(), locale);
            redirect.addFlashAttribute("error", messages.getMessage("op.config.error.placeholder",
                    new Object[] {named}, named + ": " + placeholder.getMessage(), locale));
        } catch (SettingValidationException invalid) {
            // Named by what the operator calls the value, not by its key — and the reason in their language, not ours.
            redirect.addFlashAttribute("error", refusal(invalid));
        }
        return "redirect:/__app/config/" + screen;
    }

    /**
     * Adopt one locked setting of a screen into the stored settings, reporting whether a stored or a default value was taken.
     */
    @PostMapping("/__app/config/{screen}/adopt")
    public String adopt(@PathVariable("screen") String screen, @RequestParam("key") String key,
            Authentication authentication, RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        requireScreen(screen);
        // Only settings of this screen may be adopted.
        if (KernelSettings.forScreen(screen).stream().noneMatch(def -> def.key().equals(key))) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no such setting on this screen");
        }
        Locale locale = LocaleContextHolder.getLocale();
        String named = messages.getMessage("op.ks." + key, null, key, locale);
        // Where the value came from, read before adopting it, for the flash.
        String source = settings.locks(screen).getOrDefault(key, "");
        try {
            // Adopting works by key alone. The screen check above is what confines it to this
            // screen's settings.
            KernelSettingsService.Adopted adopted = settings.adopt(key);
            activity.record(authentication.getName(), "platform.kernel-setting-adopted", key);
            // The flash says whether a stored value or the default was taken, with the lock source
            // read before adopting.
            String message = adopted == KernelSettingsService.Adopted.STORED ? "op.config.adopt.stored"
                    : "op.config.adopt.default";
            redirect.addFlashAttribute("flash", messages.getMessage(message, new Object[] {named, source},
                    named + ": copied.", locale));
        } catch (KernelSettingsService.PlaceholderRefused placeholder) {
            redirect.addFlashAttribute("error", messages.getMessage("op.config.error.placeholder", new Object[] {named},
                    named + ": " + placeholder.getMessage(), locale));
        } catch (SettingValidationException invalid) {
            redirect.addFlashAttribute("error", refusal(invalid));
        }
        return "redirect:/__app/config/" + screen;
    }

    /** The save form's refusal, named by the operator's words and phrased in theirs. */
    private String refusal(SettingValidationException invalid) {
        Locale locale = LocaleContextHolder.getLocale();
        String named = messages.getMessage("op.ks." + invalid.key(), null, invalid.key(), locale);
        // Without a code, the exception's own text is the reason. With one, that text is only the
        // fallback for the localized reason.
        String because = invalid.code() == null ? invalid.getMessage()
                : messages.getMessage(invalid.code(), invalid.args(), invalid.getMessage(), locale);
        return messages.getMessage("op.config.kernel.invalid", new Object[] {named, because},
                named + ": " + because, locale);
    }

    /**
     * A warning, appended to the saved message, when sites keep logs longer than the upcoming retention ceiling; empty
     * otherwise or when the ceiling is not a number.
     */
    private String sitesAboveLogCeiling() {
        int ceiling;
        try {
            // A missing value becomes the string "null", which fails to parse, so no warning is
            // given rather than an error.
            Object raw = settings.upcoming("runway.logs.max-retention-days");
            // Surrounding spaces are tolerated: " 30 " reads as 30.
            ceiling = Integer.parseInt(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            return "";
        }
        long over = sites.findAll().stream()
                .map(site -> siteLogs.get(site.id()).retentionDays())
                .filter(days -> days != null && days > ceiling)
                .count();
        // The leading space separates the warning from the saved message it is appended to.
        return over == 0 ? ""
                : " " + messages.getMessage("op.config.kernel.logCeiling", new Object[] {over, String.valueOf(ceiling)},
                        "Some sites keep logs longer than the ceiling.", LocaleContextHolder.getLocale());
    }

    /**
     * Mark the fields whose value is held elsewhere as locked, with an adopt button where adopting has something to offer.
     *
     * @param locks  screen-relative key → where its value is held
     * @param states the lock state of each key
     */
    private static List<SettingField> locked(
            List<SettingField> fields, Map<String, String> locks,
            Map<String, KernelSettingsService.LockState> states) {
        List<SettingField> out = new ArrayList<>(fields.size());
        for (SettingField field : fields) {
            // A field with no lock entry passes through unchanged.
            String source = locks.get(field.key());
            if (source == null) {
                out.add(field);
            } else {
                KernelSettingsService.LockState state = states.get(field.key());
                // Adopting is offered only in the NONE or DIFFERS state. A key without a state is
                // marked locked with no state and no adopt button.
                boolean offers = state == KernelSettingsService.LockState.NONE
                        || state == KernelSettingsService.LockState.DIFFERS;
                // The button wording depends on the source: the host file gets one phrase, and any
                // other source the server phrase.
                String verb = !offers ? null
                        : HOST_FILE.equals(source) ? "op.settings.adopt.file" : "op.settings.adopt.server";
                out.add(field.lockedBy(source, state == null ? null : state.key(), verb));
            }
        }
        return out;
    }

    private static void requireScreen(String screen) {
        // Unknown screen names are 404, which also keeps them out of the message keys and URLs
        // built from the name.
        if (!KernelSettings.screens().contains(screen)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no such settings screen");
        }
    }

    /**
     * The page a screen's back link points at.
     */
    private static String backOf(String screen) {
        return switch (screen) {
            case "backups" -> "/__app/backups";
            case "bandwidth" -> "/__app/bandwidth";
            case "activity" -> "/__app/logs";
            case "plugins" -> "/__app/plugins";
            // Any screen without its own page links back to the general settings page.
            default -> "/__app/settings";
        };
    }

}
