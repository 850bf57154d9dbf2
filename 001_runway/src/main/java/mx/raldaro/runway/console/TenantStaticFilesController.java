package mx.raldaro.runway.console;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mx.raldaro.runway.log.SiteLogService;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteStorageCeilings;
import mx.raldaro.runway.site.StaticFilesService;
import mx.raldaro.runway.storage.SiteFileStore;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.UriUtils;

/**
 * The tenant-admin static-file browser — the upload / folder / delete screen for the bound
 * tenancy's static files.
 *
 * <p>The operator browses the site's static tree, uploads files (with opt-in replacement),
 * creates folders, and deletes entries. The bound tenancy comes from the {@link SiteResolver}
 * (there is no path selector), and every endpoint is {@code CONFIGURE_SITE}-gated; every
 * successful mutation writes a site-log entry.
 *
 * <p>No raw storage cause is echoed to the operator: refusals arrive as
 * {@link StaticFilesService.Refused} carrying a message plus a stable code, which keys the
 * {@code op.static.refused.*} message catalog.
 */
@Controller
public class TenantStaticFilesController {
    /** The screen's base path, for mappings and redirects. */
    private static final String SCREEN = "/__admin/static";

    /** The bound tenancy, read from the SiteResolver. */
    private final SiteResolver siteResolver;
    /** The static-file subsystem. */
    private final StaticFilesService staticFiles;
    /** The operator message catalog (the operator-aware source — see ctor). */
    private final MessageSource messages;
    /** The site log for the audit trail. */
    private final SiteLogService siteLog;
    /** The storage ceilings — the read-only usage meter on the screen. */
    private final SiteStorageCeilings ceilings;

    public TenantStaticFilesController(final SiteResolver siteResolver,
                                       final StaticFilesService staticFiles,
                                       @Qualifier("operatorAwareMessageSource") final MessageSource messages,
                                       final SiteLogService siteLog,
                                       final SiteStorageCeilings ceilings) {
        this.siteResolver = siteResolver;
        this.staticFiles = staticFiles;
        this.messages = messages;
        this.siteLog = siteLog;
        this.ceilings = ceilings;
    }

    /**
     * One row of the current folder listing, ready for the view.
     *
     * @param name          the entry's base name
     * @param directory     {@code true} for a folder row
     * @param size          the human-readable size (blank for a folder)
     * @param sizeBytes     the size in bytes
     * @param modified      the last-modified time
     * @param path          the full forward-slash path, the delete target
     * @param publicUrl     the entry's served URL
     * @param documents     {@code true} for entries under the Documents subtree
     */
    public record Row(String name, boolean directory, String size, long sizeBytes, long modified, String path,
                      String publicUrl, boolean documents) {
    }

    /**
     * One breadcrumb segment: a label and the folder path it navigates to (root first).
     *
     * @param name the segment label
     * @param path the folder path this crumb navigates to
     */
    public record Crumb(String name, String path) {
    }

    /**
     * Lists the requested folder under the bound tenancy's static root.
     *
     * @param dir   the folder to show, relative to the static root (blank = root)
     * @param model the view model
     * @return the shared operator chrome with the static-file browser content
     * @throws IOException if the folder cannot be read
     */
    @GetMapping(SCREEN)
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String list(@RequestParam(required = false) final String dir,
                       final Model model) throws IOException {
        final String siteId = this.currentSiteId();
        final String folder;
        try {
            // existingPath yields the canonical relative folder; every path built below is derived
            // from it, never from the raw dir parameter.
            folder = StaticFilesService.existingPath(dir);
        } catch (final StaticFilesService.Refused bad) {
            // An invalid folder path 404s just like a missing folder.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no such folder");
        }
        if (!this.staticFiles.folderExists(siteId, folder)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no such folder");
        }

        final List<Row> rows = new ArrayList<>();
        for (final SiteFileStore.Entry entry : this.staticFiles.list(siteId, folder)) {
            // The root folder is "", so its entries get bare names rather than a leading slash.
            final String path = folder.isEmpty() ? entry.name() : folder + "/" + entry.name();
            rows.add(new Row(entry.name(), entry.directory(),
                    entry.directory() ? "" : mx.raldaro.runway.bandwidth.Bytes.human(entry.size()),
                    entry.size(), entry.modified(), path, "/static/" + UriUtils.encodePath(path, StandardCharsets.UTF_8),
                    StaticFilesService.isDocuments(path)));
        }

        final List<Crumb> crumbs = new ArrayList<>();
        StringBuilder walked = new StringBuilder();
        if (!folder.isEmpty()) {
            // Each crumb carries the path walked so far; "a/b" gives (a, "a") and then (b, "a/b"),
            // and the root gives no crumbs.
            for (final String part : folder.split("/")) {
                walked.append(walked.length() == 0 ? "" : "/").append(part);
                crumbs.add(new Crumb(part, walked.toString()));
            }
        }

        model.addAttribute("folder", folder);
        model.addAttribute("crumbs", crumbs);
        model.addAttribute("rows", rows);
        model.addAttribute("inDocuments", StaticFilesService.isDocuments(folder));
        // Matches the upload cut-off of 26214400 bytes in upload().
        model.addAttribute("maxMiB", 25L);
        // The read-only usage meter: the used storage against the ceiling.
        final SiteStorageCeilings.Ceiling ceiling = this.ceilings.of(siteId);
        final long used = this.ceilings.usedBytes(siteId);
        model.addAttribute("storageUsed", mx.raldaro.runway.bandwidth.Bytes.human(used));
        model.addAttribute("storageLimited", ceiling.limited());
        model.addAttribute("storageCeiling", mx.raldaro.runway.bandwidth.Bytes.human(ceiling.bytes()));
        // An unlimited ceiling never reports over, whatever its byte value.
        model.addAttribute("storageOver", ceiling.limited() && used > ceiling.bytes());
        model.addAttribute("allowedTypes", String.join(", ",
                StaticFilesService.ALLOWED_EXTENSIONS.stream().sorted().toList()));
        model.addAttribute("contentTemplate", "operator/admin/static-files");
        model.addAttribute("pageTitleKey", "op.static.title");
        return "operator/op-layout";
    }

    /**
     * Uploads the given files into the requested folder.
     *
     * @param dir          the destination folder relative to the static root
     * @param uploads      the chosen files (at least one required)
     * @param replace      whether existing files may be overwritten
     * @param authentication the operator, for the site-log entry
     * @param redirect     the flash-message carrier
     * @return the redirect back to the folder
     */
    @PostMapping(SCREEN + "/upload")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String upload(@RequestParam(required = false) final String dir,
                         @RequestParam(name = "files", required = false) final List<MultipartFile> uploads,
                         @RequestParam(defaultValue = "false") final boolean replace,
                         final Authentication authentication,
                         final RedirectAttributes redirect) {
        final String siteId = this.currentSiteId();
        // An invalid destination gives 400 before any file is read.
        final String folder = safeFolder(dir);
        final List<String> stored = new ArrayList<>();
        final List<String> refused = new ArrayList<>();
        if (uploads != null) {
            for (final MultipartFile upload : uploads) {
                // Empty file inputs are skipped silently; if every input is empty, neither list
                // gets an entry and the "choose a file" error is shown.
                if (upload == null || upload.isEmpty()) {
                    continue;
                }
                final String original = upload.getOriginalFilename();
                try {
                    // Refuse files over 25 MiB before reading their bytes.
                    if (upload.getSize() > StaticFilesService.MAX_FILE_BYTES) {
                        throw new StaticFilesService.Refused("tooLarge", "too large");
                    }
                    final String name = this.staticFiles.upload(
                            siteId, folder, original, upload.getBytes(), replace);
                    stored.add(name);
                    // The audit uses the name returned by the service, which is the name stored,
                    // not necessarily the uploaded file name.
                    this.siteLog.audit(siteId, actor(authentication),
                            "static.uploaded", join(folder, name));
                } catch (final StaticFilesService.Refused why) {
                    // Each refusal is looked up by its stable code in the op.static.refused.*
                    // catalog, falling back to the refusal's own message.
                    refused.add(original + ": " + this.message("op.static.refused." + why.code(),
                            why.getMessage()));
                } catch (final IOException | IllegalArgumentException failed) {
                    // No storage cause is echoed — only the catalog message.
                    refused.add(original + ": " + this.message("op.static.failed", "could not be saved"));
                }
            }
        }
        if (stored.isEmpty() && refused.isEmpty()) {
            redirect.addFlashAttribute("error", this.message("op.static.noFile", "Choose at least one file."));
        }
        // Stored and refused files are reported separately, so a partly successful upload shows
        // both a flash and an error.
        if (!stored.isEmpty()) {
            redirect.addFlashAttribute("flash", this.messages.getMessage("op.static.uploaded",
                    new Object[]{stored.size(), String.join(", ", stored)}, "Uploaded.", LocaleContextHolder.getLocale()));
        }
        if (!refused.isEmpty()) {
            redirect.addFlashAttribute("error", this.message("op.static.notUploaded", "Not uploaded:")
                    + " " + String.join(" · ", refused));
        }
        return back(folder);
    }

    /**
     * Creates a folder inside the requested folder.
     *
     * @param dir            the parent folder relative to the static root
     * @param name           the new folder's name
     * @param authentication the operator, for the site-log entry
     * @param redirect       the flash-message carrier
     * @return the redirect back to the parent folder
     */
    @PostMapping(SCREEN + "/folder")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String folder(@RequestParam(required = false) final String dir,
                         @RequestParam(required = false) final String name,
                         final Authentication authentication,
                         final RedirectAttributes redirect) {
        final String siteId = this.currentSiteId();
        final String folder = safeFolder(dir);
        try {
            this.staticFiles.createFolder(siteId, folder, name);
            this.siteLog.audit(siteId, actor(authentication),
                    "static.folder-created", join(folder, name.strip()));
            redirect.addFlashAttribute("flash", this.message("op.static.folderCreated", "Folder created."));
        } catch (final StaticFilesService.Refused why) {
            redirect.addFlashAttribute("error", this.message("op.static.refused." + why.code(), why.getMessage()));
        } catch (final IOException failed) {
            redirect.addFlashAttribute("error", this.message("op.static.failed", "could not be saved"));
        }
        return back(folder);
    }

    /**
     * Deletes one entry (a file, or an empty folder).
     *
     * @param path           the entry's full path relative to the static root
     * @param authentication the operator, for the site-log entry
     * @param redirect       the flash-message carrier
     * @return the redirect back to the entry's parent folder
     */
    @PostMapping(SCREEN + "/delete")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String delete(@RequestParam(required = false) final String path,
                         final Authentication authentication,
                         final RedirectAttributes redirect) {
        final String siteId = this.currentSiteId();
        final String target = path == null || path.isBlank() ? "" : path;
        // The parent is taken from the raw path text before any validation; "a/b/c.txt" gives
        // "a/b", and a name without a slash gives the root.
        final String parent = target.contains("/")
                ? target.substring(0, target.lastIndexOf('/')) : "";
        try {
            // false means nothing was removed, and in that case neither the usage meter nor the
            // site log is touched.
            if (this.staticFiles.delete(siteId, target)) {
                // Tell the usage meter that the stored bytes changed.
                this.ceilings.changed(siteId);
                this.siteLog.audit(siteId, actor(authentication),
                        "static.deleted", target);
                redirect.addFlashAttribute("flash", this.message("op.static.deleted", "Deleted."));
            } else {
                redirect.addFlashAttribute("error", this.message("op.static.notDeleted",
                        "Nothing was deleted: the file is gone, or the folder is not empty."));
            }
        } catch (final StaticFilesService.Refused why) {
            redirect.addFlashAttribute("error", this.message("op.static.refused." + why.code(), why.getMessage()));
        } catch (final IOException failed) {
            redirect.addFlashAttribute("error", this.message("op.static.failed", "could not be saved"));
        }
        // A parent that fails existingPath sends the operator back to the root instead of
        // answering 400 after the delete has already run.
        return back(safeFolderOrRoot(parent));
    }

    // ------------------------------------------------------------------ support

    /**
     * Validates a requested folder path, answering 400 on an invalid one.
     *
     * @param dir the raw request parameter
     * @return the canonical relative folder path
     */
    private static String safeFolder(final String dir) {
        try {
            return StaticFilesService.existingPath(dir);
        } catch (final StaticFilesService.Refused bad) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "not a folder");
        }
    }

    /**
     * Validates a folder path like {@link #safeFolder} but falls back to the root instead of
     * erroring — for the redirect after a delete.
     *
     * @param dir the raw folder path
     * @return the canonical relative folder path, or {@code ""} for the root
     */
    private static String safeFolderOrRoot(final String dir) {
        try {
            return StaticFilesService.existingPath(dir);
        } catch (final StaticFilesService.Refused bad) {
            return "";
        }
    }

    /**
     * The redirect back to a folder, URI-encoding the query value (PRG).
     *
     * @param folder the folder path ({@code ""} redirects to the root)
     * @return the {@code redirect:} view name
     */
    private static String back(final String folder) {
        return "redirect:" + SCREEN
                + (folder.isEmpty() ? "" : "?dir=" + UriUtils.encodeQueryParam(folder, StandardCharsets.UTF_8));
    }

    /**
     * Joins a folder path and a name (folders use forward slashes).
     *
     * @param folder the folder path
     * @param name   the entry name
     * @return the joined path
     */
    private static String join(final String folder, final String name) {
        return folder.isEmpty() ? name : folder + "/" + name;
    }

    /**
     * Audit attribution — the signed-in login name.
     *
     * @param authentication the operator, nullable
     * @return the audit actor
     */
    private static String actor(final Authentication authentication) {
        // An unauthenticated request is attributed to "unknown".
        return authentication == null ? "unknown" : authentication.getName();
    }

    /**
     * The bound tenancy's id; 400 when no tenancy is bound.
     *
     * @return the current site's id
     */
    private String currentSiteId() {
        return this.siteResolver.current()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"))
                .id();
    }

    /**
     * Resolves a {@code messages_<locale>.properties} string with fallback, honoring the
     * operator's resolved locale.
     *
     * @param key      the message-catalog key
     * @param fallback the default text when the key is missing
     * @return the resolved string
     */
    private String message(final String key, final String fallback) {
        return this.messages.getMessage(key, null, fallback, LocaleContextHolder.getLocale());
    }
}
