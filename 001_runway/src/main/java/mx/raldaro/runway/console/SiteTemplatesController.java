/*
 * Operator-console handlers for site templates: listing, creating or copying, importing and
 * exporting zips, renaming, deleting, and editing or resetting individual seed files. Each write
 * handler hands its work to one SeedTemplateStore call, then sets a flash "flash" or "error"
 * attribute and redirects, so the page is re-read with a GET after the change. Any
 * IllegalArgumentException from the store becomes an error flash through error(), and coded
 * failures are localized. Page renders share the op-layout view, which is told which inner
 * template and title key to show. Create, import, rename and delete are written to the activity
 * log under the current authentication name.
 */
package mx.raldaro.runway.console;

import java.io.IOException;
import java.util.List;

import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.site.SeedTemplateStore;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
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
 * The Operator Console's {@code /__app/site-templates} page: lists the site templates and manages
 * their seed files. The actions are the store's own verbs ({@code save} / {@code reset} /
 * {@code resetAll}) — the store owns the files and the rules around them.
 */
@Controller
@RequestMapping("/__app/site-templates")
public class SiteTemplatesController {

    /**
     * Redirect to the catalog page, used when the target template is missing or a create or import
     * fails, because there is no template page to return to.
     */
    private static final String LIST = "redirect:/__app/site-templates";

    private final SeedTemplateStore catalog;
    private final AppActivityLog activity;

    /** The operator-aware message source. */
    private final MessageSource messages;

    /**
     * The MessageSource is picked by qualifier, so flash and error text come from that specific
     * bean rather than any other MessageSource in the context.
     */
    public SiteTemplatesController(SeedTemplateStore catalog, AppActivityLog activity,
                                   @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.catalog = catalog;
        this.activity = activity;
        this.messages = messages;
    }

    /** The template catalog. */
    @GetMapping
    public String catalog(Model model) {
        // The layout view renders the inner template named by contentTemplate, with the title
        // resolved from pageTitleKey.
        model.addAttribute("templates", catalog.templates());
        model.addAttribute("contentTemplate", "operator/app/site-templates");
        model.addAttribute("pageTitleKey", "op.sitetpl.title");
        return "operator/op-layout";
    }

    /**
     * Creates a template, or — with {@code copyFrom} — a copy of an existing one. Opens the new
     * template's file list.
     */
    @PostMapping("/new")
    public String create(@RequestParam String id,
                         @RequestParam(required = false) String name,
                         @RequestParam(required = false) String description,
                         @RequestParam(required = false) String copyFrom,
                         RedirectAttributes redirect) {
        try {
            // The store receives the raw id, but the log entry, flash argument and redirect use
            // the trimmed id; for example " blog " redirects to /__app/site-templates/blog. If the
            // store rejects the input, the exception skips both the log entry and the redirect.
            catalog.createTemplate(id, name, description, copyFrom);
            activity.record(actor(), "site-template.created", id.trim());
            redirect.addFlashAttribute("flash",
                    message("op.sitetpl.flash.created", "Created template.", id.trim()));
            return "redirect:/__app/site-templates/" + id.trim();
        } catch (IllegalArgumentException invalid) {
            // The template was not created, so the user goes back to the list rather than to a
            // page that does not exist.
            redirect.addFlashAttribute("error", error(invalid));
            return LIST;
        }
    }

    /** Imports a template uploaded as a {@code .zip}. */
    @PostMapping("/import")
    public String importZip(@RequestParam String id,
                            @RequestParam(required = false) String name,
                            @RequestParam(required = false) String description,
                            @RequestParam("file") MultipartFile file,
                            RedirectAttributes redirect) {
        try {
            // A missing or zero-length upload is rejected before the bytes are read or the store
            // is called.
            if (file == null || file.isEmpty()) {
                redirect.addFlashAttribute("error", message("op.sitetpl.flash.chooseZip",
                        "Choose a .zip file to import."));
                return LIST;
            }
            // Reading the upload can throw IOException, which is answered with the "unreadable"
            // message. Validation failures from the store arrive as IllegalArgumentException
            // instead.
            catalog.importZip(id, name, description, file.getBytes());
            activity.record(actor(), "site-template.imported", id.trim());
            redirect.addFlashAttribute("flash",
                    message("op.sitetpl.flash.imported", "Imported template.", id.trim()));
            return "redirect:/__app/site-templates/" + id.trim();
        } catch (IllegalArgumentException invalid) {
            redirect.addFlashAttribute("error", error(invalid));
            return LIST;
        } catch (IOException io) {
            redirect.addFlashAttribute("error",
                    message("op.sitetpl.flash.unreadable", "The uploaded file could not be read."));
            return LIST;
        }
    }

    /** One template's files. */
    @GetMapping("/{templateId}")
    public String files(@PathVariable String templateId, Model model, RedirectAttributes redirect) {
        // An unknown id sets a "no such template" error and returns to the list without querying
        // the store's files.
        if (!exists(templateId, redirect)) {
            return LIST;
        }
        List<SeedTemplateStore.SeedTemplateView> files = catalog.files(templateId);
        model.addAttribute("template", catalog.template(templateId));
        model.addAttribute("files", files);
        // The flag is true when at least one file differs from the platform default; an empty file
        // list gives false.
        model.addAttribute("anyOverridden",
                files.stream().anyMatch(SeedTemplateStore.SeedTemplateView::overridden));
        model.addAttribute("contentTemplate", "operator/app/site-template-files");
        model.addAttribute("pageTitleKey", "op.sitetpl.files.title");
        return "operator/op-layout";
    }

    /** Saves a template's name and description. */
    @PostMapping("/{templateId}/details")
    public String details(@PathVariable String templateId,
                          @RequestParam(required = false) String name,
                          @RequestParam(required = false) String description,
                          RedirectAttributes redirect) {
        try {
            // Whether it succeeds or fails, the user is redirected back to the same template's
            // page, with either the flash or the error set.
            catalog.updateDetails(templateId, name, description);
            activity.record(actor(), "site-template.renamed", templateId);
            redirect.addFlashAttribute("flash",
                    message("op.sitetpl.flash.renamed", "Saved the name and description.", templateId));
        } catch (IllegalArgumentException invalid) {
            redirect.addFlashAttribute("error", error(invalid));
        }
        return "redirect:/__app/site-templates/" + templateId;
    }

    /** Deletes a template. */
    @PostMapping("/{templateId}/delete")
    public String delete(@PathVariable String templateId, RedirectAttributes redirect) {
        try {
            // Both outcomes redirect to the list, because after a successful delete the template
            // page no longer exists.
            catalog.deleteTemplate(templateId);
            activity.record(actor(), "site-template.deleted", templateId);
            redirect.addFlashAttribute("flash",
                    message("op.sitetpl.flash.deleted", "Deleted template.", templateId));
        } catch (IllegalArgumentException invalid) {
            redirect.addFlashAttribute("error", error(invalid));
        }
        return LIST;
    }

    /** Exports a template as a {@code .zip}. */
    @GetMapping("/{templateId}/export")
    public ResponseEntity<byte[]> export(@PathVariable String templateId) {
        // This is a download, so an unknown id returns a plain 404 instead of a
        // flash-and-redirect.
        if (!catalog.templateExists(templateId)) {
            return ResponseEntity.notFound().build();
        }
        byte[] zip = catalog.exportZip(templateId);
        HttpHeaders headers = new HttpHeaders();
        // The attachment name is built from the path id; id "blog" downloads as
        // site-template-blog.zip.
        headers.setContentDisposition(ContentDisposition.attachment()
                .filename("site-template-" + templateId + ".zip").build());
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/zip"))
                .headers(headers)
                .body(zip);
    }

    /** Edit one seed file of a template. */
    @GetMapping("/{templateId}/edit")
    public String edit(@PathVariable String templateId, @RequestParam String name,
                       Model model, RedirectAttributes redirect) {
        if (!exists(templateId, redirect)) {
            return LIST;
        }
        // The name must be one of the store's seed files before any text is read. Otherwise the
        // user returns to the template page with an error.
        if (!catalog.isSeedFile(name)) {
            redirect.addFlashAttribute("error", message("op.sitetpl.error.notSeedFile",
                    "No such seed file.", name));
            return "redirect:/__app/site-templates/" + templateId;
        }
        model.addAttribute("template", catalog.template(templateId));
        model.addAttribute("name", name);
        model.addAttribute("content", catalog.readText(templateId, name));
        model.addAttribute("overridden", catalog.isOverridden(templateId, name));
        // The help-text key comes from the static file list and is an empty string when no entry
        // matches.
        model.addAttribute("descriptionKey", descriptionKey(name));
        model.addAttribute("contentTemplate", "operator/app/site-template-edit");
        model.addAttribute("pageTitleKey", "op.sitetpl.edit.title");
        return "operator/op-layout";
    }

    /** Save a seed file's text — the store validates it. */
    @PostMapping("/{templateId}/save")
    public String save(@PathVariable String templateId, @RequestParam String name,
                       @RequestParam(required = false) String content, RedirectAttributes redirect) {
        if (!exists(templateId, redirect)) {
            return LIST;
        }
        try {
            // An omitted content parameter is saved as an empty string, and the store decides
            // whether that text is valid.
            catalog.save(templateId, name, content == null ? "" : content);
            redirect.addFlashAttribute("flash",
                    message("op.sitetpl.flash.saved", "Saved.", name));
        } catch (IllegalArgumentException invalid) {
            redirect.addFlashAttribute("error", error(invalid));
        }
        return "redirect:/__app/site-templates/" + templateId;
    }

    /** Reset one seed file to the platform default. Resetting a file already matching it is a no-op. */
    @PostMapping("/{templateId}/reset")
    public String reset(@PathVariable String templateId, @RequestParam String name,
                        RedirectAttributes redirect) {
        if (!exists(templateId, redirect)) {
            return LIST;
        }
        try {
            // The store returns true when it removed an override and false when the file already
            // matched the default, and that result picks the flash text.
            boolean removed = catalog.reset(templateId, name);
            redirect.addFlashAttribute("flash", removed
                    ? message("op.sitetpl.flash.reset", "Reset to the platform default.", name)
                    : message("op.sitetpl.flash.alreadyDefault", "Already the platform default.", name));
        } catch (IllegalArgumentException invalid) {
            redirect.addFlashAttribute("error", error(invalid));
        }
        return "redirect:/__app/site-templates/" + templateId;
    }

    /** Reset the whole template to match the platform default. */
    @PostMapping("/{templateId}/reset-all")
    public String resetAll(@PathVariable String templateId, RedirectAttributes redirect) {
        if (!exists(templateId, redirect)) {
            return LIST;
        }
        // The count of files reset picks the message. Zero means nothing differed. The non-zero
        // path calls the message source directly because the message() helper only accepts String
        // arguments; for example, 3 files reset passes {3}.
        int removed = catalog.resetAll(templateId);
        redirect.addFlashAttribute("flash", removed == 0
                ? message("op.sitetpl.flash.allDefault",
                        "This template already matches the platform default.")
                : messages.getMessage("op.sitetpl.flash.resetAll", new Object[]{removed},
                        "Reset to the platform default.", LocaleContextHolder.getLocale()));
        return "redirect:/__app/site-templates/" + templateId;
    }

    // --- helpers ---------------------------------------------------------------------------------

    private boolean exists(String templateId, RedirectAttributes redirect) {
        // Shared guard for the handlers: it returns false after setting the "no such template"
        // error flash, and the caller then redirects to the list.
        if (catalog.templateExists(templateId)) {
            return true;
        }
        redirect.addFlashAttribute("error",
                message("op.sitetpl.error.noSuchTemplate", "No such template.", templateId));
        return false;
    }

    /**
     * Looks up the first entry in SeedTemplateStore.FILES whose name equals the given one and
     * takes its description key.
     */
    private String descriptionKey(String name) {
        return SeedTemplateStore.FILES.stream()
                .filter(f -> f.name().equals(name))
                .findFirst().map(SeedTemplateStore.SeedFile::descriptionKey)
                .orElse("");
    }

    private static String actor() {
        // With no authentication in the security context, the action is logged as "system".
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth == null ? "system" : auth.getName();
    }

    /** Resolves a message in the current locale, falling back to the given text. */
    private String message(String key, String fallback, String... args) {
        // With no arguments it passes null rather than an empty array.
        return messages.getMessage(key, args.length == 0 ? null : args, fallback,
                LocaleContextHolder.getLocale());
    }

    /** An illegal-argument message: a coded one localizes; anything else ships as it reads. */
    private String error(IllegalArgumentException invalid) {
        // A coded store failure is looked up under "op.sitetpl.error." plus its code, with its own
        // arguments, and the exception's message is used as the fallback text.
        if (invalid instanceof SeedTemplateStore.Invalid coded) {
            return messages.getMessage("op.sitetpl.error." + coded.code(), coded.args(),
                    invalid.getMessage(), LocaleContextHolder.getLocale());
        }
        // Any other IllegalArgumentException is shown as its raw message, without localization.
        return invalid.getMessage();
    }
}
