/*
 * Serves the widget-instance settings page and its per-instance save post for the tenancy bound to
 * the request. The list handler asks discovery for the placed instances, looks up each type's
 * schema in the catalog, and renders stored values only for types whose schema is non-empty. It
 * also builds each instance's form target from the type and the instance. The save handler checks
 * both path ids and requires a schema, reads the submitted values with PluginSettingsController's
 * helper, and hands them to the config service. Validation refusals become described flash errors,
 * and other runtime failures become a generic localized message.
 */
package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.SettingValidationException;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.widget.WidgetInstanceConfigService;
import mx.raldaro.runway.widget.WidgetInstanceDiscovery;
import mx.raldaro.runway.widget.WidgetSettingsCatalog;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The widget-instance settings page ({@code /__admin/widgets}), gated {@code CONFIGURE_SITE}.
 * It lists the widget instances discovered in the tenancy; each instance whose type has a
 * settings schema renders that schema with the stored values for that instance, and saving
 * writes only that instance's settings.
 */
@Controller
public class WidgetInstancesController {

    /**
     * Converts a SettingValidationException into the text shown as the flash error.
     */
    private final SettingRefusals refusals;
    private final SiteResolver siteResolver;
    private final WidgetInstanceDiscovery discovery;
    private final WidgetSettingsCatalog catalog;
    private final WidgetInstanceConfigService config;
    private final MessageSource messages;

    public WidgetInstancesController(SiteResolver siteResolver, WidgetInstanceDiscovery discovery,
                                     WidgetSettingsCatalog catalog, WidgetInstanceConfigService config,
                                     @Qualifier("operatorAwareMessageSource") MessageSource messages,
                                     SettingRefusals refusals) {
        this.refusals = refusals;
        this.siteResolver = siteResolver;
        this.discovery = discovery;
        this.catalog = catalog;
        this.config = config;
        this.messages = messages;
    }

    /** The UI projection of one placed widget instance. */
    public record InstanceView(String type, String instance, String templates, boolean configurable,
                               List<SettingField> fields, String action) {}

    /** Lists every placed widget instance with its current values, if its type is configurable. */
    @GetMapping("/__admin/widgets")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String list(Model model) {
        String siteId = currentSiteId();
        List<WidgetInstanceDiscovery.PlacedWidget> placed = discovery.discover(siteId);
        List<InstanceView> instances = new ArrayList<>(placed.size());
        for (WidgetInstanceDiscovery.PlacedWidget w : placed) {
            // The schema is looked up once per instance, so two instances of one type query the
            // catalog twice.
            List<PluginSettingDef> schema = catalog.schemaFor(w.type());
            // Types without a schema are listed but render no fields.
            List<SettingField> fields = schema.isEmpty() ? List.of()
                    : config.render(siteId, w.type(), w.instance(), schema).stream()
                    .map(SettingField::of).toList();
            // Example: type "banner", instance "top" and templates [home, about] give templates
            // "home, about" and action "/__admin/widgets/banner/top".
            instances.add(new InstanceView(w.type(), w.instance(), String.join(", ", w.templates()),
                    !schema.isEmpty(), fields, "/__admin/widgets/" + w.type() + "/" + w.instance()));
        }
        model.addAttribute("instances", instances);
        model.addAttribute("contentTemplate", "operator/admin/widget-instances");
        model.addAttribute("pageTitleKey", "op.widgets.title");
        return "operator/op-layout";
    }

    /** Saves one instance's settings under its (TYPE, INSTANCE). */
    @PostMapping("/__admin/widgets/{type}/{instance}")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String save(@PathVariable String type, @PathVariable String instance,
                       HttpServletRequest request, RedirectAttributes redirect) {
        // Resolved before any validation, so an unbound tenancy fails with 400 ahead of a bad id
        // or type.
        String siteId = currentSiteId();
        // Path ids must be safe, and types without a schema are not targets.
        if (!PathSafety.isSafeId(type)
                || !PathSafety.isSafeId(instance)) {
            // Both ids come from the path and are also passed to the config service, so either
            // failing PathSafety stops the request with 400 before any read or write.
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST, "invalid widget instance");
        }
        List<PluginSettingDef> schema = catalog.schemaFor(type);
        if (schema.isEmpty()) {
            // A 404 here refuses a type with no settings even when its ids are safe, so nothing is
            // saved for it.
            throw new ResponseStatusException(
                    HttpStatus.NOT_FOUND,
                    "widget type '" + type + "' is not configurable");
        }
        try {
            // One schema drives both the reading of submitted values and the save, so only fields
            // the schema declares are taken from the request.
            config.save(siteId, type, instance, schema,
                    PluginSettingsController.submittedValues(request, schema));
            // The English text is the fallback when the locale has no entry for the key.
            redirect.addFlashAttribute("flash", message("op.widgets.saved",
                    "Widget settings saved — applied immediately."));
        } catch (SettingValidationException invalid) {
            redirect.addFlashAttribute("error", refusals.describe(invalid));
        } catch (RuntimeException e) {
            // The generic message deliberately keeps exception details out of the flash.
            redirect.addFlashAttribute("error", message("op.widgets.failed",
                    "Could not save widget settings."));
        }
        return "redirect:/__admin/widgets";
    }

    /**
     * Shared by both handlers; throws 400 when no site is bound, the same way as the users page.
     */
    private String currentSiteId() {
        return siteResolver.current()
                .orElseThrow(() -> new ResponseStatusException(
                        HttpStatus.BAD_REQUEST, "no bound tenancy"))
                .id();
    }

    /**
     * Unlike the users controller, the caller supplies readable fallback text rather than falling
     * back to the key.
     */
    private String message(String key, String fallback) {
        return messages.getMessage(key, null, fallback, LocaleContextHolder.getLocale());
    }
}
