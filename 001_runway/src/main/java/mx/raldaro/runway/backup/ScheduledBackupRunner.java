package mx.raldaro.runway.backup;

import java.util.List;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * The scheduled backup runner: on a cron cadence it backs up every site through {@link BackupService#create}.
 * A failure for one site is logged and does not stop the others.
 */
public class ScheduledBackupRunner {

	private static final Logger log = LoggerFactory.getLogger(ScheduledBackupRunner.class);

	private final BackupService backups;
	private final SiteStore sites;

	public ScheduledBackupRunner(final BackupService backups, final SiteStore sites) {
		this.backups = backups;
		this.sites = sites;
	}

	/**
	 * Back up every site once; the cron cadence is {@code runway.backups.schedule.cron} (default daily 02:30). Returns
	 * the number of sites that backed up cleanly, and logs the rest (one site's failure does not abort the run).
	 */
	@Scheduled(cron = "${runway.backups.schedule.cron:0 30 2 * * *}")
	public int runAll() {
		int ok = 0;
		int failed = 0;
		// The site list is taken once per run; sites added mid-run wait for the next run.
		final List<Site> all = sites.findAll();
		for (final Site site : all) {
			try {
				backups.create(site.id());
				ok++;
			} catch (final Exception e) {
				failed++;
				// Logs only the exception's text, with no stack trace.
				log.warn("scheduled backup failed for site '{}': {}", site.id(), e.toString());
			}
		}
		log.info("scheduled backup run complete: {} succeeded, {} failed (of {} site(s))", ok, failed, all.size());
		// A scheduler ignores the return value; it serves direct callers.
		return ok;
	}
}
