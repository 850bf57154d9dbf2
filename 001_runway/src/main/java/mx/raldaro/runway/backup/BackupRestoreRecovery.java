package mx.raldaro.runway.backup;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Resolves interrupted restores at startup. Every directory left under {@code sites/.restore-work} is settled against
 * its site through {@link BackupService#settle(Path, Path)} and then removed.
 *
 * <p>Best-effort and never fatal: a work dir that can't be settled is kept and logged, and startup continues.
 */
@Component
public class BackupRestoreRecovery {

	private static final Logger log = LoggerFactory.getLogger(BackupRestoreRecovery.class);

	private final StorageLayout layout;

	public BackupRestoreRecovery(final StorageLayout layout) {
		this.layout = layout;
	}

	/**
	 * Runs once the application context is ready, before any restore this run could start.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void recover() {
		final Path workRoot = layout.sites().resolve(".restore-work");
		// No work root means no restore was interrupted.
		if (!Files.isDirectory(workRoot)) return;
		final List<Path> workDirs;
		try (Stream<Path> ids = Files.list(workRoot)) {
			// Only directories are work dirs; stray files are left alone.
			workDirs = ids.filter(Files::isDirectory).toList();
		} catch (final IOException e) {
			log.warn("restore-recovery sweep could not list {}", workRoot, e);
			// A listing failure abandons the sweep but is only logged, so startup continues.
			return;
		}
		for (final Path workDir : workDirs) {
			// Each work dir is named after the site it belongs to.
			final String siteId = workDir.getFileName().toString();
			final Path siteDir = layout.siteDir(siteId);
			try {
				if (BackupService.settle(siteDir, workDir)) {
					log.warn("recovered site '{}' from an interrupted restore", siteId);
				}
			} catch (final IOException | UncheckedIOException e) {
				log.error("could not recover site '{}' automatically — its content is preserved at {}", siteId, workDir, e);
				continue;                                    // keep the work dir so an operator can resolve by hand
			}
			BackupService.deleteRecursively(workDir);            // the work dir only after a clean settle
		}
	}
}
