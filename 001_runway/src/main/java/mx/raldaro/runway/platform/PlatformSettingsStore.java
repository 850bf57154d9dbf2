/*
 * Caches the platform settings read from platform.yml under the external storage directory and
 * writes changes back. get loads the file once on first use, and a missing file gives
 * PlatformSettings.EMPTY. update applies a change function under the instance lock, writes the
 * result and only then replaces the cache.
 */
package mx.raldaro.runway.platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.UnaryOperator;

import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.YamlStore;

import org.springframework.stereotype.Component;

@Component
public class PlatformSettingsStore {

    private static final String FILE = "platform.yml";

    private final StorageLayout layout;
    private final YamlStore store;

    private volatile PlatformSettings cached;

    public PlatformSettingsStore(StorageLayout layout, YamlStore store) {
        this.layout = Objects.requireNonNull(layout, "layout");
        this.store = Objects.requireNonNull(store, "store");
    }

    /**
     * Double-checked locking on the volatile field; a failed load throws and leaves the cache
     * null, so the next call tries again.
     */
    public PlatformSettings get() {
        PlatformSettings snapshot = cached;
        if (snapshot == null) {
            synchronized (this) {
                snapshot = cached;
                if (snapshot == null) {
                    snapshot = load();
                    cached = snapshot;
                }
            }
        }
        return snapshot;
    }

    public synchronized PlatformSettings update(UnaryOperator<PlatformSettings> change) {
        Objects.requireNonNull(change, "change");
        PlatformSettings current = get();
        PlatformSettings next = Objects.requireNonNull(change.apply(current), "change result");
        // An unchanged result skips the write entirely.
        if (next == current || next.equals(current)) {
            return current;
        }
        try {
            // Written before caching, so a failed write leaves the old settings in place.
            store.write(file(), next);
        } catch (IOException e) {
            throw new UncheckedIOException("writing " + FILE, e);
        }
        cached = next;
        return next;
    }

    private PlatformSettings load() {
        try {
            return store.read(file(), PlatformSettings.class).orElse(PlatformSettings.EMPTY);
        } catch (IOException e) {
            throw new UncheckedIOException("reading " + FILE, e);
        }
    }

    private Path file() {
        return layout.external().resolve(FILE);
    }
}
