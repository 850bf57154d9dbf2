package mx.raldaro.runway.backup;

import mx.raldaro.runway.site.SiteStore;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The opt-in registration for the scheduled-backup runner.
 *
 * <p>Active only when {@code runway.backups.schedule.enabled=true}. The {@code @Scheduled} method on the runner also
 * needs scheduling to be enabled in the application to fire. The cadence is the cron expression under
 * {@code runway.backups.schedule.cron}; the default {@code 0 30 2 * * *} is 02:30 daily.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "runway.backups.schedule", name = "enabled", havingValue = "true")
public class ScheduledBackupConfig {

	@Bean
	public ScheduledBackupRunner scheduledBackupRunner(final BackupService backups, final SiteStore sites) {
		// The runner carries no @Component, so this method is its only registration; without the
		// property there is no runner and nothing is scheduled.
		return new ScheduledBackupRunner(backups, sites);
	}
}
