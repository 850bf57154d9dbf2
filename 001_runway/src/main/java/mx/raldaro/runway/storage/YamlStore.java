package mx.raldaro.runway.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reads and writes one YAML file at a time by {@code Path}. Deliberately knows nothing
 * about sites or the layout; callers own their paths
 * ({@link StorageLayout#sites} / {@link StorageLayout#backups}).
 *
 * <h2>Consistency</h2>
 * <ul>
 *   <li><strong>Atomic writes.</strong> {@link #write} goes through
 *       {@link AtomicFiles}.</li>
 *   <li><strong>Per-file serialization.</strong> A reentrant lock per path serializes
 *       concurrent {@code write}/{@code delete} within this process. Coordination
 *       across processes is out of scope.</li>
 *   <li><strong>Reads are lock-free.</strong></li>
 * </ul>
 */
public final class YamlStore {

    /** One reentrant lock per absolute path — bounded by file count, never evicted. */
    private final ConcurrentMap<Path, ReentrantLock> locks = new ConcurrentHashMap<>();

    /** Reads the file as a {@code type} record; empty when the file doesn't exist. */
    public <T> Optional<T> read(Path file, Class<T> type) throws IOException {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(type, "type");
        // isRegularFile follows links, so a symlink to a file is read. A folder or a missing path
        // gives empty.
        if (!Files.isRegularFile(file)) return Optional.empty();
        try (InputStream in = Files.newInputStream(file)) {
            // A null parse result becomes empty rather than a present null.
            return Optional.ofNullable(Yaml.read(in, type));
        }
    }

    /** Atomically writes {@code value} as YAML to the file. */
    public <T> void write(Path file, T value) throws IOException {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(value, "value");
        // The lock key is the normalized absolute path, so "a/../x.yml" and "x.yml" share a lock.
        // Two symlink aliases of one file do not.
        ReentrantLock lock = lockFor(file);
        lock.lock();
        try {
            // Readers never take this lock.
            AtomicFiles.write(file, out -> Yaml.write(out, value));
        } finally {
            lock.unlock();
        }
    }

    /** Whether the file exists as a regular file. */
    public boolean exists(Path file) {
        return Files.isRegularFile(Objects.requireNonNull(file, "file"));
    }

    /** Deletes the file; returns whether it existed. */
    public boolean delete(Path file) throws IOException {
        Objects.requireNonNull(file, "file");
        ReentrantLock lock = lockFor(file);
        lock.lock();
        try {
            // Deleting under the writers' lock means a delete cannot interleave with a write to
            // the same path.
            return Files.deleteIfExists(file);
        } finally {
            lock.unlock();
        }
    }

    private ReentrantLock lockFor(Path file) {
        // computeIfAbsent is atomic, so racing threads always get the same lock object. Entries
        // are never removed.
        return locks.computeIfAbsent(file.toAbsolutePath().normalize(), key -> new ReentrantLock());
    }
}
