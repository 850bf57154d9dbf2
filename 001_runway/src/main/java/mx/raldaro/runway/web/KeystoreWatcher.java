package mx.raldaro.runway.web;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches one file's directory with {@link java.nio.file.WatchService}
 * and runs a callback when the file is created or modified.
 *
 * <p>The <em>directory</em> is registered, not the file, and events are
 * filtered by the file's name.
 *
 * <p>Events are debounced: after a matching event the watcher waits
 * {@code debounceMillis}, drains any events that arrived meanwhile, and
 * then runs the callback once.
 *
 * <p>Must be started explicitly; the watch runs on a daemon thread.
 */
public final class KeystoreWatcher {

    private static final Logger log = LoggerFactory.getLogger(KeystoreWatcher.class);

    private final Path file;
    private final Path dir;
    private final Path fileName;
    private final Runnable onChange;
    private final long debounceMillis;

    private volatile boolean running;
    private WatchService watchService;
    private Thread thread;

    public KeystoreWatcher(Path file, Runnable onChange) {
        this(file, onChange, 500L);
    }

    KeystoreWatcher(Path file, Runnable onChange, long debounceMillis) {
        this.file = file.toAbsolutePath();
        // A root path has no parent, so dir is null and start() will never watch it.
        this.dir = this.file.getParent();
        this.fileName = this.file.getFileName();
        this.onChange = onChange;
        this.debounceMillis = debounceMillis;
    }

    public synchronized void start() {
        // Calling start() while already running does nothing. A file with no parent directory is
        // never watched.
        if (running || dir == null) {
            return;
        }
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // Only a directory can be registered. Events name entries relative to it, which is why
            // loop() filters by fileName. Deletion is not registered, so removing the file alone
            // fires nothing.
            dir.register(watchService,
                    StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
        } catch (IOException e) {
            log.warn("cannot watch keystore directory {} for changes: {}", dir, e.toString());
            // running stays false here, so start() can be called again later.
            return;
        }
        running = true;
        thread = new Thread(this::loop, "runway-tls-keystore-watch");
        thread.setDaemon(true);
        thread.start();
        log.info("watching TLS keystore {} for changes (hot reload on renewal)", file);
    }

    public synchronized void stop() {
        // Clearing the flag first lets the loop exit. Closing the service also unblocks take()
        // with ClosedWatchServiceException.
        running = false;
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException ignored) {
                // shutdown
            }
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void loop() {
        while (running) {
            WatchKey key;
            try {
                key = watchService.take();
            } catch (ClosedWatchServiceException | InterruptedException e) {
                return;
            }
            boolean hit = false;
            for (WatchEvent<?> event : key.pollEvents()) {
                Object context = event.context();
                if (context instanceof Path p && p.getFileName().equals(fileName)) {
                    hit = true;
                }
            }
            // A key that is not reset receives no further events. It is reset before the debounce
            // sleep, so events from the burst queue up for the drain.
            key.reset();
            if (hit) {
                debounceAndFire();
            }
        }
    }

    private void debounceAndFire() {
        try {
            TimeUnit.MILLISECONDS.sleep(debounceMillis);
        } catch (InterruptedException e) {
            // Restoring the flag makes the next take() throw, which ends the loop.
            Thread.currentThread().interrupt();
            return;
        }
        // Drain any events that arrived during the settle window —
        // one reload covers the whole burst.
        if (watchService != null) {
            // poll() does not block and drains at most one pending key.
            WatchKey pending = watchService.poll();
            if (pending != null) {
                pending.pollEvents();
                pending.reset();
            }
        }
        try {
            onChange.run();
        } catch (RuntimeException e) {
            log.warn("keystore change callback failed: {}", e.toString());
        }
    }
}
