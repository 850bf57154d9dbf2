package mx.raldaro.runway.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * Every managed site's files: the content of a site is its {@code sites/<id>/} folder
 * and nothing else. Everything here resolves through {@link PathSafety}, so a path that
 * would escape the site folder is refused before any file operation.
 *
 * <p><strong>Visibility is the serving concern:</strong> {@link #read} and
 * {@link #resolveServable} only expose a <em>regular, non-symlink</em> file's bytes. A
 * symlink planted at a site path serves nothing, so a site cannot read files outside its
 * folder by symlinking to them.
 *
 * <p><strong>Structural stance for direct operations:</strong> no operation on a site
 * path may traverse a symlink. Containment is proven on real (resolved) paths on every
 * operation, including create and delete, and any symlink inside the site folder is
 * refused outright. Listings simply omit symlink entries.
 *
 * <p><strong>Bounds:</strong> {@link #write} takes an explicit byte cap (the caller's
 * limit).
 */
@Component
public final class SiteFileStore {

    private final StorageLayout layout;

    public SiteFileStore(StorageLayout layout) {
        this.layout = Objects.requireNonNull(layout, "layout");
    }

    /**
     * Writes {@code bytes} to {@code siteId}'s path {@code relPath} through
     * {@link AtomicFiles}. Throws {@link IllegalArgumentException} on an unsafe path,
     * a path through a symlink, or content over {@code maxBytes}.
     */
    public void write(String siteId, String relPath, byte[] bytes, long maxBytes) throws IOException {
        Objects.requireNonNull(bytes, "bytes");
        // The size cap is checked before the path is resolved, so oversize content fails with this
        // message even on an unsafe path. A maxBytes of 0 accepts only empty content, and a
        // negative cap refuses everything.
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException(
                    "file is " + bytes.length + " bytes, over the " + maxBytes + "-byte limit");
        }
        // This uses resolve, not resolveQuietly, so an unsafe or linked path throws instead of
        // silently writing nothing.
        AtomicFiles.write(resolve(siteId, relPath), bytes);
    }

    /** Writes text (UTF-8). Same contract as {@link #write}. */
    public void writeText(String siteId, String relPath, String text, long maxBytes)
            throws IOException {
        Objects.requireNonNull(text, "text");
        write(siteId, relPath, text.getBytes(StandardCharsets.UTF_8), maxBytes);
    }

    /**
     * Reads the file at {@code siteId}'s path {@code relPath}. Returns empty when the
     * path is unsafe, the file is missing or unreadable, it is a symlink, or it is not a
     * regular file (never throws on any of these). A symlink planted inside the site
     * folder is invisible to this read; see the class note.
     */
    public Optional<byte[]> read(String siteId, String relPath) {
        Path file = resolveQuietly(siteId, relPath);
        // A null here means the path was refused. The servable test also rejects directories and
        // symlinks, so neither can be read as bytes.
        if (file == null || !isServableFile(file)) return Optional.empty();
        try {
            return Optional.of(Files.readAllBytes(file));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Reads the file as UTF-8 text. Same contract as {@link #read}. */
    public Optional<String> readText(String siteId, String relPath) {
        return read(siteId, relPath).map(bytes -> new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Resolves {@code siteId}'s path {@code relPath} to a servable file: a regular,
     * non-symlink file. Empty when the path is unsafe, the file is missing, it is a
     * symlink, or it is not a regular file.
     */
    public Optional<Path> resolveServable(String siteId, String relPath) {
        Path file = resolveQuietly(siteId, relPath);
        return (file != null && isServableFile(file)) ? Optional.of(file) : Optional.empty();
    }

    /**
     * This uses the same servable test as read, so a directory or a symlink reports false.
     */
    public boolean exists(String siteId, String relPath) {
        Path file = resolveQuietly(siteId, relPath);
        return file != null && isServableFile(file);
    }

    /** The byte length of the regular file at {@code siteId}'s path {@code relPath}, or {@code -1}. */
    public long size(String siteId, String relPath) {
        Path file = resolveQuietly(siteId, relPath);
        // -1 keeps "absent or not a regular file" apart from a real empty file, which reports 0.
        if (file == null || !isServableFile(file)) return -1L;
        try {
            return Files.size(file);
        } catch (IOException e) {
            return -1L;
        }
    }

    /** Deletes the file; returns whether it existed. Unsafe paths never delete anything. */
    public boolean delete(String siteId, String relPath) throws IOException {
        Path file = resolveQuietly(siteId, relPath);
        // A symlink as the last component is refused during resolve, so the link is never deleted
        // through here. Files.deleteIfExists also removes an empty directory and throws
        // DirectoryNotEmptyException on a non-empty one.
        return file != null && Files.deleteIfExists(file);
    }

    /**
     * Lists the regular, non-symlink files under a site (or a subtree of it), as relative
     * paths, sorted. A missing or unsafe folder is an empty list, not an error.
     */
    public List<String> list(String siteId, String subtree) throws IOException {
        Path root = resolveQuietly(siteId, subtree);
        if (root == null || !Files.isDirectory(root)) return List.of();
        try (Stream<Path> walk = Files.walk(root)) {
            // Files.walk does not follow links by default, and the filter drops link entries as
            // well. The paths are relative to the subtree root, not the site root. They are sorted
            // as plain strings, so "B.txt" sorts before "a.txt".
            return walk.filter(SiteFileStore::isServableFile)
                    .map(path -> root.relativize(path).toString())
                    .sorted()
                    .toList();
        }
    }

    /** One direct child of a folder for an admin file browser: its file name, kind, size and modification time. */
    public record Entry(String name, boolean directory, long size, long modified) {}

    /**
     * The direct children of {@code siteId}'s {@code relDir}: non-recursive, directories
     * before files, each alphabetical. A missing/unsafe folder is an empty list, not an
     * error. Symlinked children are skipped.
     */
    public List<Entry> listDirectory(String siteId, String relDir) throws IOException {
        Path dir = resolveQuietly(siteId, relDir);
        if (dir == null || !Files.isDirectory(dir) || Files.isSymbolicLink(dir)) return List.of();
        List<Entry> out = new ArrayList<>();
        try (Stream<Path> children = Files.list(dir)) {
            for (Path child : children.toList()) {
                if (Files.isSymbolicLink(child)) continue;
                boolean folder = Files.isDirectory(child);
                // Anything that is neither a folder nor a regular file, such as a socket or
                // device, is left out of the listing.
                if (!folder && !Files.isRegularFile(child)) continue;
                // These stay 0 if reading metadata fails. Folders always report size 0.
                long size = 0;
                long modified = 0;
                try {
                    size = folder ? 0 : Files.size(child);
                    modified = Files.getLastModifiedTime(child).toMillis();
                } catch (IOException skipMetadata) {
                    // metadata is cosmetic in a listing; the entry itself is still valid
                }
                out.add(new Entry(child.getFileName().toString(), folder, size, modified));
            }
        }
        // false sorts before true, so negating directory() puts folders first. Names then compare
        // case-sensitively.
        out.sort(Comparator.<Entry, Boolean>comparing(entry -> !entry.directory())
                .thenComparing(Entry::name));
        return out;
    }

    /** Whether the site path exists and is a real directory (not a symlink). */
    public boolean isDirectory(String siteId, String relPath) {
        Path dir = resolveQuietly(siteId, relPath);
        return dir != null && Files.isDirectory(dir) && !Files.isSymbolicLink(dir);
    }

    /** Creates the folder (and missing parents). Throws on an unsafe path. */
    public void createDirectory(String siteId, String relDir) throws IOException {
        Files.createDirectories(resolve(siteId, relDir));
    }

    /**
     * Deletes an <em>empty</em> folder. Returns {@code false}, never recursing, when the
     * path is unsafe, missing, a symlink, not a directory, or non-empty.
     */
    public boolean deleteEmptyDirectory(String siteId, String relDir) throws IOException {
        Path dir = resolveQuietly(siteId, relDir);
        if (dir == null || !Files.isDirectory(dir) || Files.isSymbolicLink(dir)) return false;
        try (Stream<Path> children = Files.list(dir)) {
            // Any entry at all counts as non-empty, including hidden files and symlinks.
            if (children.findAny().isPresent()) return false;
        }
        // This returns false if the folder was removed in the meantime. A child created after the
        // check makes this throw instead.
        return Files.deleteIfExists(dir);
    }

    /**
     * Resolves {@code relPath} inside the site folder, refusing a path that escapes it
     * textually, goes through a symlink inside it, or leaves it on the real filesystem.
     */
    private Path resolve(String siteId, String relPath) {
        // The order matters. Textual confinement comes first, then the link walk, so a planted
        // link is reported as a link. Real-path containment comes last.
        Path siteDir = layout.siteDir(siteId);
        Path resolved = PathSafety.resolveConfined(siteDir, relPath);
        requireNoLinkInside(siteDir, resolved);
        requireRealContainment(siteDir, resolved);
        return resolved;
    }

    /**
     * Refuses any symlink inside the site folder on the path to an operation target.
     * Each path prefix is checked one component at a time, stopping at the first missing
     * one (nothing below a missing prefix can be a link).
     */
    private static void requireNoLinkInside(Path siteDir, Path resolved) {
        Path base = siteDir.toAbsolutePath().normalize();
        Path current = base;
        for (Path part : base.relativize(resolved.toAbsolutePath().normalize())) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current)) {
                throw new IllegalArgumentException(
                        "path goes through a symbolic link inside the site folder: "
                                + base.relativize(current));
            }
            // Stopping at the first missing component lets create and write target paths whose
            // folders don't exist yet.
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) return;
        }
    }

    /**
     * Only IllegalArgumentException becomes null. Any other runtime exception still propagates.
     */
    private Path resolveQuietly(String siteId, String relPath) {
        try {
            return resolve(siteId, relPath);
        } catch (IllegalArgumentException unsafe) {
            return null;
        }
    }

    /** Proves containment on the real filesystem: a planted symlink can't redirect an operation out. */
    private static void requireRealContainment(Path siteDir, Path resolved) {
        try {
            // Path.startsWith compares whole name components, so sites/ab does not count as inside
            // sites/a. A real-path lookup failure is treated as a refusal.
            if (!effectiveReal(resolved).startsWith(effectiveReal(siteDir))) {
                throw new IllegalArgumentException("path escapes its site folder via a symlink: " + resolved);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("could not verify path confinement: " + resolved, e);
        }
    }

    /** The real path as computed by {@link PathSafety#effectiveRealPath}. */
    private static Path effectiveReal(Path path) throws IOException {
        return PathSafety.effectiveRealPath(path);
    }

    /**
     * The serving guard: only a regular, non-symlink file exposes its bytes.
     * {@code isRegularFile} follows links, so the explicit {@code isSymbolicLink} check is
     * what excludes planted links.
     */
    private static boolean isServableFile(Path file) {
        return Files.isRegularFile(file) && !Files.isSymbolicLink(file);
    }
}
