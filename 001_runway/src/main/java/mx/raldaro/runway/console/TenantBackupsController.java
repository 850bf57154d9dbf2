/*
 * Serves the console's tenant backup pages: each handler first resolves the request's bound
 * tenancy through boundTenancy, then passes that id to BackupService to list, create, download,
 * delete or restore backups. The list view fills a Model that is rendered inside the shared
 * operator layout. Actions that change state report through flash attributes and redirect back to
 * the list. A successful action writes an audit entry to SiteLogService under the caller's name. A
 * failure is logged and shown as a localized error flash instead of an error page. After a
 * restore, a reviewHostsOf flash tells the next list render to offer the restored tenancy's hosts
 * for review.
 */
package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import mx.raldaro.runway.backup.BackupProperties;
import mx.raldaro.runway.backup.BackupService;
import mx.raldaro.runway.backup.UnsupportedBackupFormatException;
import mx.raldaro.runway.log.SiteLogService;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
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
 * The Console's tenant backup administration: list a tenancy's backups
 * with the operator's policy beside them, create one, download a full backup of the
 * whole tenancy, download one in its stored shape, delete one, and restore — a backup
 * stored in place, or one uploaded from elsewhere. Everything is bound to the tenancy
 * the request addressed; the controller never takes a site id off the URL.
 */
@Controller
public class TenantBackupsController {

	/**
	 * Failures that become user-facing flashes still send their stack trace here.
	 */
	private static final Logger log = LoggerFactory.getLogger(TenantBackupsController.class);

	private final SiteResolver siteResolver;
	private final BackupService backups;
	private final SiteLogService siteLog;
	private final TenantAuthority tenantAuthority;
	/**
	 * Resolves console text; every lookup passes an English fallback, so a missing key still
	 * renders something.
	 */
	private final MessageSource messages;
	/**
	 * The configured schedule and retention, shown on the list page and used to choose the
	 * retention wording.
	 */
	private final BackupProperties policy;
	/**
	 * Read only to tell whether the restored tenancy is the platform's default site.
	 */
	private final PlatformSettingsStore platform;

	public TenantBackupsController(SiteResolver siteResolver, BackupService backups,
			TenantAuthority tenantAuthority,
			@Qualifier("operatorAwareMessageSource") MessageSource messages, BackupProperties policy,
			PlatformSettingsStore platform, SiteLogService siteLog) {
		this.siteResolver = siteResolver;
		this.backups = backups;
		this.siteLog = siteLog;
		this.tenantAuthority = tenantAuthority;
		this.messages = messages;
		this.policy = policy;
		this.platform = platform;
	}

	@GetMapping("/__admin/backups")
	@PreAuthorize("@authz.may('MANAGE_BACKUPS')")
	public String list(Authentication authentication, Model model) {
		Site site = boundTenancy();
		model.addAttribute("backups", backups.list(site.id()));
		model.addAttribute("backupPolicy", new BackupPolicyView(policy.getSchedule(), policy.getRetention()));
		// The retention sentence depends on which limits are set (0 = no limit).
		int count = policy.getRetention().getMaxCount();
		int days = policy.getRetention().getMaxAgeDays();
		// Worked keys: count 5 and days 0 give op.backups.policy.keep.count; count 0 and days 30
		// give op.backups.policy.keep.allDays; both set give keep.countDays; neither set gives
		// keep.all.
		model.addAttribute("backupPolicyKeepKey",
				"op.backups.policy.keep." + (count > 0 ? "count" : "all") + (days > 0 ? "Days" : ""));
		// What a transfer backup of this tenancy left out, so the page can warn about it.
		model.addAttribute("transferOmissions", transferOmissions(site.id()));
		// A restore redirects here with its flash and this marker, and the page then offers the
		// restored tenancy's hosts for review. The flag, not the conversation: a console on another
		// tenancy's control surface must not be asked to review THIS one's hosts.
		if (Boolean.TRUE.equals(model.getAttribute("reviewHostsOf"))) {
			model.addAttribute("reviewSite", site);
			// True only when the platform names a default site and its id equals this tenancy's
			// id.
			model.addAttribute("reviewIsDefault", platform.get().defaultSite()
					.filter(site.id()::equals).isPresent());
		}
		// Only tenant admins restore or download a full backup. The view hides the buttons;
		// the endpoints check the authority again.
		boolean admin = tenantAuthority.isTenantAdmin(authentication, site.id());
		model.addAttribute("canRestore", admin);
		model.addAttribute("canDownloadFull", admin);
		// The shared layout renders this title key and inner template.
		model.addAttribute("pageTitleKey", "op.backups.title");
		model.addAttribute("contentTemplate", "operator/admin/backups");
		return "operator/op-layout";
	}

	/** What the transfer backup excluded, or nothing when unreadable — the warning must
	 *  degrade, not 500 the page. */
	private List<String> transferOmissions(String siteId) {
		try {
			// Only IOException is softened here; a runtime exception from the service still fails
			// the page.
			return backups.transferOmissions(siteId);
		} catch (IOException e) {
			log.warn("could not list the transfer omissions of {}", siteId, e);
			return List.of();
		}
	}

	@PostMapping("/__admin/backups/create")
	@PreAuthorize("@authz.may('MANAGE_BACKUPS')")
	public String create(Authentication authentication, RedirectAttributes redirect) {
		Site site = boundTenancy();
		try {
			// The returned name of the new backup goes into both the audit entry and the flash
			// text.
			String name = backups.create(site.id());
			siteLog.audit(site.id(), actor(authentication), "backup.saved", name);
			redirect.addFlashAttribute("flash", message("op.backups.created", "Backup created.") + " " + name);
		} catch (IOException e) {
			log.warn("backup create failed for {}", site.id(), e);
			// No name exists to show on failure; the cause is in the server log only.
			redirect.addFlashAttribute("error", message("op.backups.failed", "Backup failed."));
		}
		return "redirect:/__admin/backups";
	}

	@GetMapping("/__admin/backups/download")
	@PreAuthorize("@authz.may('MANAGE_BACKUPS')")
	public void download(Authentication authentication, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		Site site = boundTenancy();
		// The authority check runs before any header is set or any byte is written.
		tenantAuthority.require(authentication, site.id());
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition",
				"attachment; filename=\"" + site.id() + "-backup-" + LocalDate.now() + ".zip\"");
		// Headers are set before this return, so HEAD sees the same content type and disposition
		// as GET.
		if (isHead(request)) return;
		// The archive streams straight into the response. The audit line runs only if this call
		// returns normally, so a failed stream leaves no record.
		backups.backup(site.id(), response.getOutputStream());
		// HEAD asked the size, not the file: no bytes, no custody record.
		siteLog.audit(site.id(), actor(authentication), "backup.downloaded", "full");
	}

	/** A backup shaped for moving the tenancy to another venue. */
	@GetMapping("/__admin/backups/download-transfer")
	@PreAuthorize("@authz.may('MANAGE_BACKUPS')")
	public void downloadForTransfer(Authentication authentication, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		Site site = boundTenancy();
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition",
				"attachment; filename=\"" + site.id() + "-transfer-" + LocalDate.now() + ".zip\"");
		if (isHead(request)) return;
		// The TRANSFER purpose may leave things out; the list page reports those omissions through
		// transferOmissions.
		backups.backup(site.id(), response.getOutputStream(), BackupService.BackupPurpose.TRANSFER);
		// A HEAD asked the size, not the file: no custody record.
		siteLog.audit(site.id(), actor(authentication), "backup.downloaded", "transfer");
	}

	@GetMapping("/__admin/backups/{name}/download")
	@PreAuthorize("@authz.may('MANAGE_BACKUPS')")
	public ResponseEntity<Resource> downloadStored(@PathVariable String name, Authentication authentication,
			HttpServletRequest request) {
		Site site = boundTenancy();
		tenantAuthority.require(authentication, site.id());
		// The name is looked up among this tenancy's backups only; an empty result becomes a 404.
		java.nio.file.Path file = backups.file(site.id(), name).orElseThrow(() ->
				new ResponseStatusException(HttpStatus.NOT_FOUND, "no such backup"));
		// The header and the audit use the resolved file's own name, not the raw path variable.
		String filename = file.getFileName().toString();
		if (!isHead(request)) {
			// One download is one record: the browser ranges a large file in chunks, and it
			// is the first range — a request for the bytes from zero — that is the download. The
			// resumptions that follow are the same download continuing.
			if (startsAtTheBeginning(request.getHeader("Range"))) {
				siteLog.audit(site.id(), actor(authentication), "backup.downloaded", "full " + filename);
			}
		}
		// The body is a Resource, so Spring serves range requests and HEAD from the file itself.
		return ResponseEntity.ok()
				.header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
				.contentType(MediaType.parseMediaType("application/zip"))
				.body(new FileSystemResource(file));
	}

	@PostMapping("/__admin/backups/{name}/delete")
	@PreAuthorize("@authz.may('MANAGE_BACKUPS')")
	public String delete(@PathVariable String name, Authentication authentication, RedirectAttributes redirect) {
		Site site = boundTenancy();
		if (backups.delete(site.id(), name)) { // recorded only if something was deleted
			siteLog.audit(site.id(), actor(authentication), "backup.deleted", name);
		}
		// Flash only: an already-gone file reaching this POST neither 404s nor writes the
		// site log, but a human pressed the button, so the console tells them.
		redirect.addFlashAttribute("flash", message("op.backups.deleted", "Backup deleted."));
		return "redirect:/__admin/backups";
	}

	@PostMapping("/__admin/backups/{name}/restore")
	public String restoreStored(@PathVariable String name, Authentication authentication, RedirectAttributes redirect) {
		Site site = boundTenancy();
		tenantAuthority.require(authentication, site.id());
		try {
			// The audit entry is written only after the restore returns without throwing.
			backups.restoreStored(site.id(), name, true); // an operator's own go: overwrite in place
			siteLog.audit(site.id(), actor(authentication), "site.restored", name);
			redirect.addFlashAttribute("flash", message("op.backups.restored", "Site restored from the backup."));
			redirect.addFlashAttribute("reviewHostsOf", Boolean.TRUE); // the page being redirected TO
		} catch (UnsupportedBackupFormatException e) { // not a failure to scold at: upgrade, then retry
			redirect.addFlashAttribute("error", newerFormat(e));
		} catch (IOException | RuntimeException e) {
			log.warn("restore failed for {} from {}", site.id(), name, e);
			redirect.addFlashAttribute("error", message("op.backups.restoreFailed", "Restore failed."));
		}
		return "redirect:/__admin/backups";
	}

	@PostMapping("/__admin/backups/restore")
	public String restoreUpload(@RequestParam("file") MultipartFile file, Authentication authentication,
			RedirectAttributes redirect) {
		Site site = boundTenancy();
		tenantAuthority.require(authentication, site.id());
		// With no file or an empty upload, no restore is attempted and no audit entry is written.
		if (file == null || file.isEmpty()) {
			redirect.addFlashAttribute("error", message("op.backups.noFile", "Choose a backup file."));
			return "redirect:/__admin/backups";
		}
		// try-with-resources closes the upload stream whatever the outcome.
		try (InputStream in = file.getInputStream()) {
			backups.restore(site.id(), in, true);
			// An upload has no stored name, so (upload) stands where the backup name would go.
			siteLog.audit(site.id(), actor(authentication), "site.restored", "(upload)");
			redirect.addFlashAttribute("flash", message("op.backups.restored", "Site restored from the backup."));
			redirect.addFlashAttribute("reviewHostsOf", Boolean.TRUE); // the page being redirected TO
		} catch (UnsupportedBackupFormatException e) {
			redirect.addFlashAttribute("error", newerFormat(e));
		} catch (IOException | RuntimeException e) {
			log.warn("restore-from-upload failed for {}", site.id(), e);
			redirect.addFlashAttribute("error", message("op.backups.restoreFailed", "Restore failed."));
		}
		return "redirect:/__admin/backups";
	}

	/**
	 * Does this range ask for the file's beginning — the first of the downloader's requests?
	 * A missing or blank Range is read as the whole file asked in one.
	 */
	static boolean startsAtTheBeginning(String range) {
		// Whitespace is stripped and spaces removed before the prefix test, so bytes = 0-500
		// matches like bytes=0-500.
		return range == null || range.isBlank()
				|| range.strip().replace(" ", "").startsWith("bytes=0-");
	}

	/** HEAD asked for the size, not the file. */
	static boolean isHead(HttpServletRequest request) {
		// Method names are compared case-insensitively.
		return "HEAD".equalsIgnoreCase(request.getMethod());
	}

	private static String actor(Authentication authentication) {
		// Without an authentication, audit entries name the actor as unknown.
		return authentication == null ? "unknown" : authentication.getName();
	}

	private String message(String code, String fallback) {
		// No message arguments; the fallback is returned when the code has no translation.
		return messages.getMessage(code, null, fallback, LocaleContextHolder.getLocale());
	}

	/** The newer-format refusal names both numbers: the format the backup has and the one
	 *  this version supports. */
	private String newerFormat(UnsupportedBackupFormatException e) {
		// found and supported fill the message's first and second placeholders; the fallback text
		// uses neither.
		return messages.getMessage("op.backups.newerFormat",
				new Object[] {e.found(), e.supported()},
				"This backup was made by a newer version of Runway. "
						+ "Ask the platform operator to upgrade Runway, then restore it.",
				LocaleContextHolder.getLocale());
	}

	private Site boundTenancy() {
		// With no bound tenancy, every handler fails at its first line with 400, before touching
		// backups or the audit log.
		return siteResolver.current()
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"));
	}

	/** The operator's backup schedule and retention, as the view shows them. */
	public record BackupPolicyView(BackupProperties.Schedule schedule, BackupProperties.Retention retention) {
	}
}
