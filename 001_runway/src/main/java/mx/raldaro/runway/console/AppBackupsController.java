package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.raldaro.runway.backup.BackupProperties;
import mx.raldaro.runway.backup.BackupService;
import mx.raldaro.runway.backup.UnsupportedBackupFormatException;
import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteHosts;
import mx.raldaro.runway.site.SiteStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The application-realm <b>backups</b> screen: a platform operator can
 * download, save, or restore a site's backup, or create a brand-new site
 * from a backup file.
 */
@Controller
public class AppBackupsController {

    private static final Logger log = LoggerFactory.getLogger(AppBackupsController.class);

    private final PlatformAuthority platformAuthority;

    private final SiteStore sites;

    private final BackupService backups;

    private final MessageSource messages;

    private final AppActivityLog activity;

    private final BackupProperties policy;

    private final PlatformSettingsStore platform;

    /**
     * Model attribute carrying the id of a site a restore or create-site just
     * brought in, so this screen opens its host set right there.
     */
    static final String REVIEW_HOSTS = "reviewHostsOf";

    /**
     * Create the app-backups controller.
     *
     * @param sites           the site catalog
     * @param backups         the backup service
     * @param platformAuthority the shared operator guard
     * @param messages        localized strings
     * @param activity        the activity log
     * @param policy          the platform backup policy (offsite target)
     * @param platform        the platform settings (default site)
     */
    public AppBackupsController(SiteStore sites, BackupService backups,
            PlatformAuthority platformAuthority,
            @Qualifier("operatorAwareMessageSource") MessageSource messages,
            AppActivityLog activity, BackupProperties policy,
            PlatformSettingsStore platform) {
        this.platform = platform;
        this.policy = policy;
        this.sites = sites;
        this.backups = backups;
        this.platformAuthority = platformAuthority;
        this.messages = messages;
        this.activity = activity;
    }

    /**
     * The stored backups of one site, for the list.
     *
     * @param siteId the site
     * @param stored its stored backups
     */
    public record SiteBackups(String siteId, List<BackupService.StoredBackup> stored) {
    }

    /**
     * Show the backups screen: the sites and their stored backups.
     *
     * @param authentication the signed-in operator
     * @param model          the template model
     * @return the layout view
     */
    @GetMapping("/__app/backups")
    public String view(Authentication authentication, Model model) {
        // Every handler in this controller runs the operator guard first, before any store is read
        // or changed.
        platformAuthority.require(authentication);
        List<SiteBackups> rows = new ArrayList<>();
        for (Site site : sites.findAll()) {
            rows.add(new SiteBackups(site.id(), backups.list(site.id())));
        }
        model.addAttribute("rows", rows);
        // Only the restore and create-site handlers set this, as a flash attribute, and Spring
        // puts flash attributes into the model of the redirected GET. If the site has since gone,
        // nothing extra is added.
        if (model.getAttribute(REVIEW_HOSTS) instanceof String reviewed) {
            sites.find(reviewed).ifPresent(site -> {
                model.addAttribute("reviewSite", site);
                // True only when the platform has a default site and it is this one. An unset
                // default gives false.
                model.addAttribute("reviewIsDefault",
                        platform.get().defaultSite().filter(reviewed::equals).isPresent());
            });
        }
        // Null and whitespace-only are both shown as no offsite folder, so the template tests for
        // only one case. Any other value is trimmed.
        String offsite = policy.getOffsiteDir();
        model.addAttribute("offsiteDir",
                offsite == null || offsite.isBlank() ? null : offsite.trim());
        model.addAttribute("contentTemplate", "operator/app/backups");
        model.addAttribute("pageTitleKey", "op.appbackups.title");
        return "operator/op-layout";
    }

    /**
     * Download a site's full backup. A {@code HEAD} request gets the headers
     * without the archive.
     *
     * @param siteId the site
     * @param response the servlet response (the archive is streamed into it)
     * @throws IOException on write failures
     */
    @GetMapping("/__app/backups/{siteId}/download")
    public void download(@PathVariable String siteId, Authentication authentication,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        platformAuthority.require(authentication);
        // Checked before any header is set, so an unknown site gets a 404 rather than a zip
        // content type.
        if (!sites.exists(siteId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no such site");
        }
        response.setContentType("application/zip");
        // LocalDate prints as yyyy-MM-dd, so site "shop" gets "shop-backup-yyyy-MM-dd.zip".
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + siteId + "-backup-" + LocalDate.now() + ".zip\"");
        // Headers are set before this test so HEAD and GET report the same type and filename. A
        // HEAD request returns here and is never written to the activity log.
        if (TenantBackupsController.isHead(request)) {
            return;
        }
        backups.backup(siteId, response.getOutputStream());
        // Recorded only after the archive has been fully written. A throw while streaming leaves
        // no log entry.
        activity.record(authentication.getName(), "backup.downloaded", siteId + " (full)");
    }

    /**
     * Download a site's <b>transfer</b> backup. A {@code HEAD} request gets
     * the headers without the archive.
     *
     * @param siteId the site
     * @param response the servlet response (the archive is streamed into it)
     * @throws IOException on write failures
     */
    @GetMapping("/__app/backups/{siteId}/download-transfer")
    public void downloadForTransfer(@PathVariable String siteId,
            Authentication authentication, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        platformAuthority.require(authentication);
        if (!sites.exists(siteId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no such site");
        }
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + siteId + "-transfer-" + LocalDate.now() + ".zip\"");
        if (TenantBackupsController.isHead(request)) {
            return;
        }
        backups.backup(siteId, response.getOutputStream(),
                BackupService.BackupPurpose.TRANSFER);
        activity.record(authentication.getName(), "backup.downloaded", siteId + " (transfer)");
    }

    /**
     * Save a full backup to the site's backup folder.
     *
     * @param siteId the site
     * @return a redirect to the backups screen
     */
    @PostMapping("/__app/backups/{siteId}/save")
    public String save(@PathVariable String siteId, Authentication authentication,
            RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        try {
            // The stored backup's name is returned, and it is appended after the localized text in
            // the flash.
            String name = backups.create(siteId);
            activity.record(authentication.getName(), "backup.saved", siteId + "/" + name);
            redirect.addFlashAttribute("flash", message("op.appbackups.saved", "Backup saved.") + " " + name);
        } catch (IOException | RuntimeException e) {
            redirect.addFlashAttribute("error", message("op.appbackups.failed", "Backup failed."));
        }
        return "redirect:/__app/backups";
    }

    /**
     * Restore a site from an uploaded backup file.
     *
     * @param siteId the site to overwrite
     * @param file   the uploaded backup zip
     * @return a redirect to the backups screen
     */
    @PostMapping("/__app/backups/{siteId}/restore")
    public String restoreUpload(@PathVariable String siteId, @RequestParam("file") MultipartFile file,
            Authentication authentication, RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        // An empty or absent upload is turned away before restore, so the site is never touched.
        if (file == null || file.isEmpty()) {
            redirect.addFlashAttribute("error", message("op.appbackups.noFile", "Choose a backup file."));
            return "redirect:/__app/backups";
        }
        // try-with-resources closes the upload stream on success and on every failure.
        try (InputStream in = file.getInputStream()) {
            backups.restore(siteId, in);
            activity.record(authentication.getName(), "site.restored", siteId + " (upload)");
            redirect.addFlashAttribute("flash", message("op.appbackups.restored", "Site restored."));
            // Set only on success, so the screen opens the host set of the site that was just
            // restored.
            redirect.addFlashAttribute(REVIEW_HOSTS, siteId);
        } catch (UnsupportedBackupFormatException e) {
            redirect.addFlashAttribute("error", newerFormat(e));
        } catch (IOException | RuntimeException e) {
            // A bad upload lands the operator back on the screen with the
            // error, not on an error page.
            log.warn("app-realm restore-from-upload failed for {}", siteId, e);
            redirect.addFlashAttribute("error", message("op.appbackups.restoreFailed", "Restore failed."));
        }
        return "redirect:/__app/backups";
    }

    /**
     * Restore a site from one of its stored backups.
     *
     * @param siteId the site to overwrite
     * @param name   the stored backup name
     * @return a redirect to the backups screen
     */
    @PostMapping("/__app/backups/{siteId}/{name}/restore")
    public String restoreStored(@PathVariable String siteId, @PathVariable String name,
            Authentication authentication, RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        try {
            // Same outcome rules as the upload restore, but a failure here is not logged.
            backups.restoreStored(siteId, name);
            activity.record(authentication.getName(), "site.restored", siteId + "/" + name);
            redirect.addFlashAttribute("flash", message("op.appbackups.restored", "Site restored."));
            redirect.addFlashAttribute(REVIEW_HOSTS, siteId);
        } catch (UnsupportedBackupFormatException e) {
            redirect.addFlashAttribute("error", newerFormat(e));
        } catch (IOException | RuntimeException e) {
            redirect.addFlashAttribute("error", message("op.appbackups.restoreFailed", "Restore failed."));
        }
        return "redirect:/__app/backups";
    }

    /**
     * Delete a stored backup file.
     *
     * @param siteId the site
     * @param name   the stored backup name
     * @return a redirect to the backups screen
     */
    @PostMapping("/__app/backups/{siteId}/{name}/delete")
    public String deleteStored(@PathVariable String siteId, @PathVariable String name,
            Authentication authentication, RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        // This handler has no catch, so whatever delete throws propagates out of it.
        backups.delete(siteId, name);
        activity.record(authentication.getName(), "backup.deleted", siteId + "/" + name);
        redirect.addFlashAttribute("flash", message("op.appbackups.deleted", "Backup deleted."));
        return "redirect:/__app/backups";
    }

    /**
     * Create a brand-new site from an uploaded backup file.
     *
     * @param newId     the new site's id
     * @param name      the new site's display name
     * @param hosts     the new site's hosts (whitespace/comma separated)
     * @param file      the uploaded backup zip
     * @return a redirect to the backups screen
     */
    @PostMapping("/__app/backups/create-site")
    public String createSite(@RequestParam String newId, @RequestParam(required = false) String name,
            @RequestParam(required = false) String hosts, @RequestParam("file") MultipartFile file,
            Authentication authentication, RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        if (file == null || file.isEmpty()) {
            redirect.addFlashAttribute("error", message("op.appbackups.noFile", "Choose a backup file."));
            return "redirect:/__app/backups";
        }
        try {
            // Hosts are checked before the upload is opened, so a claimed or malformed host fails
            // without reading the archive. The id is stripped the same way in every use below, so
            // the check, the create, the log and the review all see one id.
            SiteHosts.requireUnclaimed(sites, newId.strip(), SiteHosts.normalize(splitHosts(hosts)));
        } catch (IllegalArgumentException badHost) {
            redirect.addFlashAttribute("error",
                    message("op.appbackups.badHosts", "Those hosts cannot be used:")
                            + " " + badHost.getMessage());
            return "redirect:/__app/backups";
        }
        try (InputStream in = file.getInputStream()) {
            // The check above uses the normalized host list, but the create call gets the split
            // list as it is.
            backups.createFromBackup(newId.strip(), name, splitHosts(hosts), in);
            activity.record(authentication.getName(), "site.created-from-backup", newId.strip());
            redirect.addFlashAttribute("flash", message("op.appbackups.created", "Site created from backup."));
            redirect.addFlashAttribute(REVIEW_HOSTS, newId.strip());
        } catch (UnsupportedBackupFormatException e) {
            redirect.addFlashAttribute("error", newerFormat(e));
        } catch (IllegalStateException e) {
            redirect.addFlashAttribute("error", message("op.appbackups.exists", "A site with that id already exists."));
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("error", message("op.appbackups.badId", "That site id cannot be used."));
        } catch (IOException | RuntimeException e) {
            // Any other failure lands on this screen with the error, never
            // on an error page.
            log.warn("create-site-from-backup failed for {}", newId, e);
            redirect.addFlashAttribute("error", message("op.appbackups.createFailed", "Could not create the site."));
        }
        return "redirect:/__app/backups";
    }

    /**
     * Null or blank input gives an empty list. Runs of commas or whitespace split the hosts. A
     * leading separator yields an empty first element, which the filter drops: " a.example,
     * b.example  c.example" gives [a.example, b.example, c.example].
     */
    private static List<String> splitHosts(String hosts) {
        if (hosts == null || hosts.isBlank()) {
            return List.of();
        }
        return Arrays.stream(hosts.split("[,\\s]+")).map(String::strip)
                .filter(h -> !h.isEmpty()).toList();
    }

    /**
     * Uses no arguments. The fallback text is used when the key has no translation.
     */
    private String message(String key, String fallback) {
        return messages.getMessage(key, null, fallback, LocaleContextHolder.getLocale());
    }

    private String newerFormat(UnsupportedBackupFormatException e) {
        // found and supported fill {0} and {1} of the localized message.
        return messages.getMessage("op.appbackups.newerFormat",
                new Object[] {e.found(), e.supported()},
                "This backup was made by a newer version of Runway. Upgrade Runway, then restore it.",
                LocaleContextHolder.getLocale());
    }

}
