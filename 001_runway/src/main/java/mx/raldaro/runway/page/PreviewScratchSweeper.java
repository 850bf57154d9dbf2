package mx.raldaro.runway.page;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Startup sweep for leftover preview scratch files: a process that stops
 * mid-preview can leave {@code rw-preview-*} files behind in a site's
 * {@code templates/} directory.
 *
 * <p>Only regular files directly inside a {@code templates/} directory at the
 * {@code <sites>/<siteId>/templates/<file>} depth are deleted; a preview file
 * anywhere else is left untouched.
 */
@Component
public class PreviewScratchSweeper {

  private static final Logger log = LoggerFactory.getLogger(PreviewScratchSweeper.class);

  /** The walk depth of {@code <siteId>/templates/<file>} below the sites directory. */
  private static final int SITE_TEMPLATE_DEPTH = 3;

  private final StorageLayout layout;

  public PreviewScratchSweeper(StorageLayout layout) {
    this.layout = layout;
  }

  @EventListener(ApplicationReadyEvent.class)
  public void sweep() {
    Path sites = layout.sites();
    if (!Files.isDirectory(sites)) {
      return; // no sites directory: there is nothing to sweep
    }
    // A one-element array lets the lambda increment the count.
    int[] removed = {0};
    // Depth counts from sites at 0: <siteId> is 1, templates is 2, the file is 3. Pending
    // directories below templates/ are never reached.
    try (Stream<Path> walk = Files.walk(sites, SITE_TEMPLATE_DEPTH, new FileVisitOption[0])) {
      // The parent-name filter drops matching files at the shallower depths, such as a file
      // directly inside a site directory.
      walk.filter(Files::isRegularFile)
          .filter(p -> p.getFileName().toString().startsWith("rw-preview-"))
          .filter(
              p ->
                  p.getParent() != null
                      && "templates".equals(p.getParent().getFileName().toString()))
          .forEach(
              p -> {
                try {
                  // A file already gone returns false and is not counted.
                  if (Files.deleteIfExists(p)) {
                    removed[0]++;
                  }
                } catch (IOException deleting) {
                  log.warn("could not delete leftover preview scratch file {}", p, deleting);
                }
              });
    } catch (IOException walking) {
      // A failed sweep is logged and never aborts startup.
      log.warn("preview scratch sweep failed", walking);
      // A failed walk skips the summary log, even when some files were already removed.
      return;
    }
    if (removed[0] > 0) {
      log.info("swept {} leftover preview scratch file(s) at startup", removed[0]);
    }
  }
}
