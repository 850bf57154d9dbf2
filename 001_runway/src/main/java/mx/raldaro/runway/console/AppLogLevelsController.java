package mx.raldaro.runway.console;

import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.platform.LogLevelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * The application-realm <b>log levels</b> screen: the loggers and their
 * levels, each changeable. Clearing a level hands the logger back to its
 * default.
 */
@Controller
public class AppLogLevelsController {

    private static final Logger log = LoggerFactory.getLogger(AppLogLevelsController.class);

    private final LogLevelService levels;

    private final PlatformAuthority platformAuthority;

    private final AppActivityLog activity;

    private final MessageSource messages;

    /** This screen's path, for redirects back to it. */
    private static final String SCREEN = "/__app/logs/levels";

    /**
     * Create the log-levels controller; {@code @Controller} for the Spring
     * container.
     *
     * @param levels            the live level report and its changer
     * @param platformAuthority the shared operator guard
     * @param activity          the activity log
     * @param messages          localized strings
     */
    public AppLogLevelsController(LogLevelService levels,
            PlatformAuthority platformAuthority, AppActivityLog activity,
            @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.levels = levels;
        this.platformAuthority = platformAuthority;
        this.activity = activity;
        this.messages = messages;
    }

    /**
     * Show the loggers' rows and the levels that can be chosen.
     *
     * @param authentication the signed-in operator
     * @param model          the template model
     * @return the layout view
     */
    @GetMapping("/__app/logs/levels")
    public String list(Authentication authentication, Model model) {
        platformAuthority.require(authentication);
        model.addAttribute("rows", levels.rows());
        model.addAttribute("levels", LogLevelService.LEVELS);
        model.addAttribute("contentTemplate", "operator/app/log-levels");
        model.addAttribute("pageTitleKey", "op.loglevels.title");
        return "operator/op-layout";
    }

    /**
     * Set a logger's level — or hand it back to its default when the level
     * is blank.
     *
     * @param logger the logger's name
     * @param level  the new level, or blank to clear it
     * @return a redirect back to the list
     */
    @PostMapping("/__app/logs/levels")
    public String set(@RequestParam(required = false) String logger,
            @RequestParam(required = false) String level, Authentication authentication,
            RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        try {
            // The level is set first. If the service rejects it, nothing below runs and no
            // activity is recorded.
            levels.set(logger, level);
            // Null or blank means the logger was handed back to its default, and it is logged and
            // shown as "default". Otherwise the level is stripped and uppercased, so " debug "
            // gives "DEBUG".
            String shown = level == null || level.isBlank() ? "default" : level.strip().toUpperCase();
            activity.record(authentication.getName(), "platform.log-level-changed",
                    logger.strip() + " " + shown);
            redirect.addFlashAttribute("flash", messages.getMessage("op.loglevels.saved",
                    new Object[] {logger.strip(), shown}, "Saved.",
                    LocaleContextHolder.getLocale()));
        } catch (LogLevelService.Invalid invalid) {
            // The key is built from the error code, and the service's text is the fallback.
            redirect.addFlashAttribute("error", messages.getMessage(
                    "op.loglevels.invalid." + invalid.code(), null, invalid.getMessage(),
                    LocaleContextHolder.getLocale()));
        } catch (RuntimeException failed) {
            // Any other failure is shown in the flash and logged, not thrown.
            log.warn("could not set the log level of {} to {}: {}", logger, level, failed.toString());
            redirect.addFlashAttribute("error", messages.getMessage("op.loglevels.failed", null,
                    "The log level could not be set. The server log says why.",
                    LocaleContextHolder.getLocale()));
        }
        return "redirect:" + SCREEN;
    }
}
