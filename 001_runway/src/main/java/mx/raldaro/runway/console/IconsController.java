/*
 * Serves the operator pages for a site's custom icons and its installed-app manifest, each guarded
 * by the CONFIGURE_SITE check. Every action first resolves the current site, then hands the work
 * to the icon, generation or manifest service. The POST handlers never render a page; they put a
 * localized flash or error into the redirect attributes and redirect to the matching GET page,
 * which shows it. Manifest colours, display mode and language go through HeadFieldRules, whose
 * Invalid exception supplies the error key and its fallback text.
 */
package mx.raldaro.runway.console;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import mx.raldaro.runway.icon.IconGenerationService;
import mx.raldaro.runway.icon.IconRasterizer;
import mx.raldaro.runway.icon.SiteIcon;
import mx.raldaro.runway.icon.SiteIconService;
import mx.raldaro.runway.icon.SiteManifest;
import mx.raldaro.runway.icon.SiteManifestService;
import mx.raldaro.runway.site.SiteResolver;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Custom icons and the installed-app manifest of the current site.
 *
 * <p>
 * Icons are uploaded one slot at a time or generated from a single SVG. The manifest is edited as names, colours, a display mode
 * and a language, not as the JSON file it becomes.
 *
 * @see SiteManifest
 */
@Controller
public class IconsController {

    private final SiteResolver siteResolver;
    private final SiteIconService icons;
    private final SiteManifestService manifests;
    private final IconGenerationService generation;
    /**
     * Every message shown to the operator comes from this source, with an English fallback
     * returned when the key has no entry.
     */
    private final MessageSource messages;

    public IconsController(SiteResolver siteResolver, SiteIconService icons, SiteManifestService manifests,
            IconGenerationService generation,
            @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.siteResolver = siteResolver;
        this.icons = icons;
        this.manifests = manifests;
        this.generation = generation;
        this.messages = messages;
    }

    /** One slot in the grid — its key, where to preview it, and whether the site has one. */
    public record IconSlotView(String key, String url, boolean present) {
    }

    @GetMapping("/__admin/icons")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String page(Model model) {
        String siteId = currentSiteId();
        Set<SiteIcon> present = icons.presentSlots(siteId);
        // Builds the grid from every SiteIcon value in enum order, so slots the site lacks still
        // appear, marked absent by their absence from the presentSlots set.
        List<IconSlotView> slots = Arrays.stream(SiteIcon.values())
                .map(slot -> new IconSlotView(slot.key(), slot.url(), present.contains(slot))).toList();
        model.addAttribute("slots", slots);
        // Whole-kilobyte limit by integer division, so 524288 bytes shows as 512 and 1000 bytes as
        // 0.
        model.addAttribute("maxKb", icons.maxBytes() / 1024L);
        model.addAttribute("cb", System.currentTimeMillis());
        // The shared layout renders the page named by contentTemplate under the title from
        // pageTitleKey.
        model.addAttribute("contentTemplate", "operator/admin/icons");
        model.addAttribute("pageTitleKey", "op.icons.title");
        return "operator/op-layout";
    }

    @GetMapping("/__admin/manifest")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String manifestPage(Model model) {
        model.addAttribute("manifest", manifests.get(currentSiteId()));
        model.addAttribute("contentTemplate", "operator/admin/web-manifest");
        model.addAttribute("pageTitleKey", "op.manifest.title");
        return "operator/op-layout";
    }

    @PostMapping("/__admin/icons/{slot}/upload")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String upload(@PathVariable String slot, @RequestParam("file") MultipartFile file,
            RedirectAttributes redirect) {
        // An unknown slot key gives an empty Optional, so the handler stops here and nothing is
        // stored.
        SiteIcon target = SiteIcon.fromKey(slot).orElse(null);
        if (target == null) {
            redirect.addFlashAttribute("error", message("op.icons.unknownSlot", "Unknown icon."));
            return "redirect:/__admin/icons";
        }
        // A missing part and a zero-byte part both get the same prompt to choose a file.
        if (file == null || file.isEmpty()) {
            redirect.addFlashAttribute("error", message("op.icons.noFile", "Choose a file."));
            return "redirect:/__admin/icons";
        }
        // Refuse before buffering the upload.
        if (file.getSize() > icons.maxBytes()) {
            redirect.addFlashAttribute("error", message("op.icons.tooLarge", "The icon is too large."));
            return "redirect:/__admin/icons";
        }
        try {
            // The whole upload is read into memory here; a read failure or a rejection by store
            // both become the same generic failure message.
            icons.store(currentSiteId(), target, file.getBytes());
            redirect.addFlashAttribute("flash", message("op.icons.uploaded", "Icon updated."));
        } catch (IOException | IllegalArgumentException e) {
            redirect.addFlashAttribute("error", message("op.icons.failed", "Could not save the icon."));
        }
        return "redirect:/__admin/icons";
    }

    @PostMapping("/__admin/icons/generate")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String generate(@RequestParam("svg") MultipartFile svg, RedirectAttributes redirect) {
        // The same checks as a single-slot upload, applied to the one SVG that feeds every
        // generated slot.
        if (svg == null || svg.isEmpty()) {
            redirect.addFlashAttribute("error", message("op.icons.noFile", "Choose an SVG file."));
            return "redirect:/__admin/icons";
        }
        // The same bound the uploads hold, applied before the file is read at all.
        if (svg.getSize() > icons.maxBytes()) {
            redirect.addFlashAttribute("error", message("op.icons.tooLarge", "The SVG is too large."));
            return "redirect:/__admin/icons";
        }
        try {
            // The returned set holds the slots that were written, and its size fills the message
            // argument, so five written slots give "Generated 5 icons from the SVG." when the key
            // has no entry.
            Set<SiteIcon> written = generation.generateFrom(currentSiteId(), svg.getBytes());
            redirect.addFlashAttribute("flash", messages.getMessage("op.icons.generated",
                    new Object[] {written.size()}, "Generated " + written.size() + " icons from the SVG.",
                    LocaleContextHolder.getLocale()));
        } catch (IconRasterizer.IconRenderException unreadable) {
            // An SVG the rasterizer cannot render gets its own message, distinct from a failure to
            // save.
            redirect.addFlashAttribute("error", message("op.icons.badSvg", "That file could not be read as an SVG image."));
        } catch (IOException | IllegalArgumentException e) {
            redirect.addFlashAttribute("error", message("op.icons.failed", "Could not save the icons."));
        }
        return "redirect:/__admin/icons";
    }

    @PostMapping("/__admin/icons/{slot}/delete")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String delete(@PathVariable String slot, RedirectAttributes redirect) {
        // An unknown slot is ignored: the page reloads with neither a flash nor an error.
        SiteIcon target = SiteIcon.fromKey(slot).orElse(null);
        if (target != null) {
            try {
                icons.remove(currentSiteId(), target);
                redirect.addFlashAttribute("flash", message("op.icons.removed", "Icon removed."));
            } catch (IOException e) {
                redirect.addFlashAttribute("error", message("op.icons.failed", "Could not remove the icon."));
            }
        }
        return "redirect:/__admin/icons";
    }

    @PostMapping("/__admin/manifest")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String saveManifest(@RequestParam(required = false) String name,
            @RequestParam(required = false) String shortName, @RequestParam(required = false) String description,
            @RequestParam(required = false) String themeColor, @RequestParam(required = false) String backgroundColor,
            @RequestParam(required = false) String display, @RequestParam(required = false) String lang,
            RedirectAttributes redirect) {
        try {
            // Names and description are only stripped, blank becoming null; the other fields are
            // validated and normalized first, so " #0D6EFD " is saved as "#0d6efd" and
            // "Standalone" as "standalone". Any field that fails throws before save is called, so
            // no part of the manifest is written.
            manifests.save(currentSiteId(),
                    new SiteManifest(blankToNull(name), blankToNull(shortName), blankToNull(description),
                            HeadFieldRules.colour(themeColor), HeadFieldRules.colour(backgroundColor),
                            HeadFieldRules.display(display), HeadFieldRules.language(lang)));
            redirect.addFlashAttribute("flash", message("op.icons.manifestSaved", "Manifest saved."));
        } catch (SiteConfigInput.Invalid invalid) {
            // The rule's key is looked up in the operator's language, with the rule's own English
            // text as the fallback.
            redirect.addFlashAttribute("error", message(invalid.messageKey(), invalid.getMessage()));
        } catch (IOException e) {
            redirect.addFlashAttribute("error", message("op.icons.failed", "Could not save the manifest."));
        }
        return "redirect:/__admin/manifest";
    }

    private String currentSiteId() {
        // With no site bound to the request this throws a 400, which none of the handlers' catch
        // blocks intercept, so it reaches the client instead of becoming a flash.
        return siteResolver.current().orElseThrow(
                () -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"))
                .id();
    }

    private String message(String key, String fallback) {
        // No message arguments are passed, so keys used here take none; the fallback is returned
        // when the key is missing.
        return messages.getMessage(key, null, fallback, LocaleContextHolder.getLocale());
    }

    private static String blankToNull(String value) {
        // Whitespace-only input counts as empty and becomes null; anything else is stripped of
        // surrounding whitespace.
        return value == null || value.isBlank() ? null : value.strip();
    }
}
