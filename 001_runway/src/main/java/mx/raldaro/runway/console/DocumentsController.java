/*
 * Serves the bound site's Documents screen and its upload, delete and disable/enable actions, each
 * guarded by the MANAGE_DOCUMENTS check through the authz bean. Every handler resolves the site
 * from the current request via SiteResolver and then calls DocumentService. The listing renders
 * inside the shared operator layout. Each action reports its outcome as a localized flash or error
 * attribute and redirects back to the listing, so a browser refresh does not resubmit the form.
 */
package mx.raldaro.runway.console;

import java.io.IOException;
import java.util.List;

import mx.raldaro.runway.document.DocumentService;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteStorageCeilings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The Documents pages of the admin operator console: list, upload, delete, and disable/enable
 * document files of the bound site. Gated by {@code MANAGE_DOCUMENTS}.
 *
 * <p>The size cap rejects an oversized file up front; a file that would push the site over its
 * storage ceiling is rejected by the upload itself.
 */
@Controller
public class DocumentsController {

    /**
     * Used only when listing fails; upload, delete and toggle failures go to the operator as flash
     * messages without being logged.
     */
    private static final Logger log = LoggerFactory.getLogger(DocumentsController.class);

    /** Hard cap on a single uploaded document. */
    private static final long MAX_UPLOAD_BYTES = 25L * 1024 * 1024;

    private final SiteResolver siteResolver;
    private final DocumentService documents;
    private final MessageSource messages;

    public DocumentsController(SiteResolver siteResolver, DocumentService documents,
                               @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.siteResolver = siteResolver;
        this.documents = documents;
        this.messages = messages;
    }

    @GetMapping("/__admin/documents")
    @PreAuthorize("@authz.may('MANAGE_DOCUMENTS')")
    public String list(Model model) {
        // Resolved before the try block, so a request with no bound tenancy ends in a 400 rather
        // than an empty list.
        String siteId = currentSiteId();
        List<DocumentService.DocumentEntry> docs;
        try {
            docs = documents.list(siteId);
        } catch (IOException | IllegalStateException e) {
            log.warn("could not list documents for {}", siteId, e);
            docs = List.of();
            model.addAttribute("error", message("op.documents.listFailed", "Could not list documents."));
        }
        model.addAttribute("documents", docs);
        // Integer division gives 26,214,400 / 1,048,576 = 25. A cap that is not a whole number of
        // MiB would be rounded down here.
        model.addAttribute("maxMb", MAX_UPLOAD_BYTES / (1L << 20));
        model.addAttribute("contentTemplate", "operator/admin/documents");
        model.addAttribute("pageTitleKey", "op.documents.title");
        // The layout pulls in the page body named by contentTemplate, with its title taken from
        // pageTitleKey.
        return "operator/op-layout";
    }

    @PostMapping("/__admin/documents/upload")
    @PreAuthorize("@authz.may('MANAGE_DOCUMENTS')")
    public String upload(@RequestParam("file") MultipartFile file, RedirectAttributes redirect) {
        // A missing or zero-byte part is refused before any size or storage check.
        if (file == null || file.isEmpty()) {
            redirect.addFlashAttribute("error", message("op.documents.noFile", "Choose a file."));
            return "redirect:/__admin/documents";
        }
        // Checked before getBytes, so an oversized upload is refused without loading its content.
        // A file of exactly 26,214,400 bytes passes; one byte more is refused.
        if (file.getSize() > MAX_UPLOAD_BYTES) {
            redirect.addFlashAttribute("error", message("op.documents.tooLarge", "The document is too large."));
            return "redirect:/__admin/documents";
        }
        try {
            // The site lookup sits inside the try, but its 400 is not one of the caught types, so
            // it propagates.
            documents.add(currentSiteId(), file.getOriginalFilename(), file.getBytes());
            redirect.addFlashAttribute("flash", message("op.documents.uploaded", "Document uploaded."));
        } catch (SiteStorageCeilings.OverCeiling over) {
            redirect.addFlashAttribute("error",
                    message("op.documents.overCeiling",
                            "Not uploaded: the site's files would go over their storage limit."));
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("error", message("op.documents.badName", "That file name cannot be used."));
        } catch (IOException e) {
            redirect.addFlashAttribute("error", message("op.documents.failed", "Could not save the document."));
        }
        return "redirect:/__admin/documents";
    }

    @PostMapping("/__admin/documents/delete")
    @PreAuthorize("@authz.may('MANAGE_DOCUMENTS')")
    public String delete(@RequestParam String path, RedirectAttributes redirect) {
        try {
            documents.delete(currentSiteId(), path);
            redirect.addFlashAttribute("flash", message("op.documents.deleted", "Document deleted."));
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            redirect.addFlashAttribute("error", message("op.documents.failed", "Could not delete the document."));
        }
        return "redirect:/__admin/documents";
    }

    /** Disable or re-enable a document — reversible, unlike {@link #delete}. */
    @PostMapping("/__admin/documents/toggle")
    @PreAuthorize("@authz.may('MANAGE_DOCUMENTS')")
    public String toggle(@RequestParam String path, @RequestParam(defaultValue = "false") boolean disable,
            RedirectAttributes redirect) {
        try {
            // When the disable parameter is absent it defaults to false, so the document is
            // re-enabled.
            documents.setDisabled(currentSiteId(), path, disable);
            // The confirmation text follows the requested direction, not the document's previous
            // state.
            redirect.addFlashAttribute("flash", disable
                    ? message("op.documents.disabledMsg", "Document disabled.")
                    : message("op.documents.enabledMsg", "Document enabled."));
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            redirect.addFlashAttribute("error", message("op.documents.failed", "Could not update the document."));
        }
        return "redirect:/__admin/documents";
    }

    private String currentSiteId() {
        // An empty Optional means no tenancy is bound to this request, and the caller receives a
        // 400.
        return siteResolver.current().orElseThrow(
                () -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy")).id();
    }

    private String message(String key, String fallback) {
        // When the key is missing, the English fallback is returned. The locale comes from the
        // current thread's LocaleContextHolder.
        return messages.getMessage(key, null, fallback, LocaleContextHolder.getLocale());
    }
}
