package mx.raldaro.runway.plugin.spi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import mx.raldaro.runway.spi.model.FileEntry;
import mx.raldaro.runway.spi.service.PluginSiteFiles;
import mx.raldaro.runway.storage.AtomicFiles;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The per-plugin, per-site file sandbox behind {@link PluginSiteFiles}: reads and writes a site's
 * {@code plugins/<plugin-id>/} folder, recursively — a written file may live at a nested relative path, and
 * {@link #list}/{@link #deleteTree} reach any folder beneath the plugin's folder.
 *
 * <p>Every path is lexically <em>and</em> symlink-verified to stay inside the plugin folder before any read or write —
 * a {@code ..} segment, an absolute path, a backslash, a control character, an empty/dot segment, or a symbolic link
 * that would leave the folder fails the call with an {@link IllegalArgumentException}.
 *
 * <p>Writes are atomic ({@link AtomicFiles}); reads and writes are bounded by a per-file byte limit (default 16 MiB).
 */
public final class PluginSiteFilesImpl implements PluginSiteFiles {

  private static final Logger log = LoggerFactory.getLogger(PluginSiteFilesImpl.class);

  /** The largest number of entries {@link #list} returns; beyond it only the first {@code MAX_LIST_ENTRIES} by name
   *  are kept and a WARN is logged. */
  public static final int MAX_LIST_ENTRIES = 10_000;

  /** Default per-file byte limit for reads and writes. 16 MiB. */
  public static final long DEFAULT_MAX_WRITE_BYTES = 16L * 1024 * 1024;

  private static final String PLUGINS_DIR = "plugins";

  private final String pluginId;
  private final StorageLayout layout;
  private final long maxBytes;

  /**
   * @param pluginId   the plugin owning these files — segregates the {@code plugins/<pluginId>/} tree within each site;
   *                   validated as a safe id
   * @param layout     resolves the site folders; never null
   * @param maxBytes   the per-file byte limit for reads and writes; non-positive falls back to
   *                   {@link #DEFAULT_MAX_WRITE_BYTES}
   */
  public PluginSiteFilesImpl(String pluginId, StorageLayout layout, long maxBytes) {
    this.pluginId = PathSafety.requireSafeId(pluginId);
    this.layout = Objects.requireNonNull(layout, "layout");
    // A zero or negative limit means the default of 16 MiB.
    long cap = maxBytes > 0 ? maxBytes : DEFAULT_MAX_WRITE_BYTES;
    // Stay clear of Integer.MAX_VALUE so the read-bound `maxBytes + 1` never overflows the int passed to readNBytes.
    this.maxBytes = Math.min(cap, Integer.MAX_VALUE - 16);
  }

  public String pluginId() {
    return pluginId;
  }

  @Override
  public Optional<String> readText(String siteId, String relPath) throws IOException {
    // Resolve first, so an unsafe path fails before anything is read from disk.
    Path file = resolve(siteId, relPath, /* allowRoot */ false);
    // Stat the entry itself (never a link target). Absent or non-regular → empty.
    BasicFileAttributes attrs;
    try {
      // Without following links, a symlink stats as non-regular and reads as empty.
      attrs = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException absent) {
      return Optional.empty();
    }
    if (!attrs.isRegularFile()) return Optional.empty();
    // Bound the read by the limit. Read at most maxBytes + 1 — the extra byte proves the file exceeds the limit
    // without holding more than maxBytes + 1 in memory.
    if (attrs.size() > maxBytes) {
      throw new IOException("plugin '" + pluginId + "' file '" + relPath + "' of site '" + siteId
          + "' is larger than the " + maxBytes + "-byte limit (runway.plugins.site-files.max-write-bytes)");
    }
    byte[] bytes;
    try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
      // The cast is safe because the constructor caps maxBytes; e.g. at 16 MiB this reads at most
      // 16,777,217 bytes.
      bytes = in.readNBytes((int) maxBytes + 1);
    }
    if (bytes.length > maxBytes) {
      // Grew past the limit between the size check and the read — fail closed.
      throw new IOException("plugin '" + pluginId + "' file '" + relPath + "' of site '" + siteId
          + "' grew past the " + maxBytes + "-byte limit while being read");
    }
    // Malformed UTF-8 sequences decode to replacement characters instead of failing.
    return Optional.of(new String(bytes, StandardCharsets.UTF_8));
  }

  @Override
  public void writeText(String siteId, String relPath, String text) throws IOException {
    Objects.requireNonNull(text, "text");
    // The limit applies to encoded bytes, not characters; e.g. "é" is two bytes.
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > maxBytes) {
      throw new IllegalArgumentException("plugin '" + pluginId + "' write of " + bytes.length + " bytes to '" + relPath
          + "' is over the " + maxBytes + "-byte limit (runway.plugins.site-files.max-write-bytes)");
    }
    // The size check comes first, so an oversized write fails even when its path is also bad.
    Path file = resolve(siteId, relPath, /* allowRoot */ false);
    // The site itself must already exist as a real directory.
    if (!Files.isDirectory(layout.siteDir(siteId), LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("site '" + siteId + "' does not exist; plugin '" + pluginId + "' cannot write '" + relPath + "' for it");
    }
    // An existing folder at the target path is refused rather than replaced.
    if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("'" + relPath + "' is a folder, not a file");
    }
    AtomicFiles.write(file, bytes);
  }

  @Override
  public boolean delete(String siteId, String relPath) throws IOException {
    Path file = resolve(siteId, relPath, /* allowRoot */ false);
    // Directories and symlinks are left in place and reported as false, not deleted.
    if (!isRegularFile(file)) return false; // absent, a directory, or a symlink → leave it
    return Files.deleteIfExists(file);
  }

  @Override
  public boolean deleteTree(String siteId, String relDir) throws IOException {
    Path target = resolve(siteId, relDir, /* allowRoot */ false);
    // Refuse a symlink target: we never recurse into a directory link, and we never delete through one.
    if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(target)) return false;
    if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
      // Anything that is neither a directory nor a symlink is removed with a single delete.
      return Files.deleteIfExists(target); // a single regular file collapses to a plain delete
    }
    // walkFileTree does not follow links by default, so a symlinked child reaches visitFile and is
    // never entered. A failure stops the walk with part of the tree already deleted.
    Files.walkFileTree(target, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.deleteIfExists(file); // a symlink child is removed as a link, never descended
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException failure) throws IOException {
        // Rethrow a directory iteration error instead of deleting a folder whose contents may
        // remain.
        if (failure != null) throw failure;
        Files.deleteIfExists(dir);
        return FileVisitResult.CONTINUE;
      }
    });
    return true;
  }

  @Override
  public List<FileEntry> list(String siteId, String relDir) throws IOException {
    // allowRoot lets an empty relDir list the plugin folder itself.
    Path dir = resolve(siteId, relDir, /* allowRoot */ true);
    Optional<FileEntry> self = entryOf(dir);
    if (self.isEmpty() || !self.get().directory()) return List.of(); // missing or not a directory
    List<FileEntry> entries = new ArrayList<>();
    try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
      // Symlinks and special files are skipped; the stream's order is unspecified, hence the sort.
      for (Path child : children) entryOf(child).ifPresent(entries::add);
    }
    // Sorting before truncation makes the kept entries always the first 10,000 by name.
    entries.sort(Comparator.comparing(FileEntry::name));
    if (entries.size() > MAX_LIST_ENTRIES) {
      log.warn("plugin '{}' listed '{}' of site '{}': {} entries, only the first {} by name are returned",
          pluginId, relDir, siteId, entries.size(), MAX_LIST_ENTRIES);
      return List.copyOf(entries.subList(0, MAX_LIST_ENTRIES));
    }
    return List.copyOf(entries);
  }

  @Override
  public Optional<FileEntry> stat(String siteId, String relPath) throws IOException {
    // Without allowRoot, the plugin folder itself cannot be stat'd.
    return entryOf(resolve(siteId, relPath, /* allowRoot */ false));
  }

  /** The entry descriptor for {@code path}, or empty when it is absent, a symbolic link, or neither a regular file
   *  nor a directory. */
  private static Optional<FileEntry> entryOf(Path path) throws IOException {
    BasicFileAttributes attrs;
    try {
      attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException absent) {
      return Optional.empty();
    }
    if (attrs.isSymbolicLink() || !(attrs.isRegularFile() || attrs.isDirectory())) return Optional.empty();
    return Optional.of(new FileEntry(path.getFileName().toString(), attrs.isDirectory(), attrs.size(),
        attrs.lastModifiedTime().toInstant()));
  }

  /** Whether {@code path} is a regular file and not a symlink. */
  private static boolean isRegularFile(Path path) {
    return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS);
  }

  /**
   * Resolve {@code (siteId, relPath)} to a normalized absolute path under {@code <site>/plugins/<plugin>/},
   * validating both (fail-closed) and confining the path lexically and by resolved real path. {@code allowRoot}
   * permits an empty {@code relPath} (the plugin folder itself) for {@link #list}.
   *
   * <p>The plugin folder must resolve to exactly {@code <real site dir>/plugins/<plugin>} (so neither {@code plugins/}
   * nor the plugin folder is a symbolic link), and the target's real path must stay inside it.
   */
  Path resolve(String siteId, String relPath, boolean allowRoot) {
    if (siteId == null || !PathSafety.isSafeId(siteId)) {
      throw new IllegalArgumentException("unsafe site id: " + siteId);
    }
    String problem = problemWith(relPath, allowRoot);
    if (problem != null) {
      throw new IllegalArgumentException("unsafe plugin file path '" + relPath + "': " + problem);
    }
    Path siteDir = layout.siteDir(siteId);
    // Path.startsWith compares whole segments, so a root ending in "p" does not match a sibling
    // "p2".
    Path root = siteDir.resolve(PLUGINS_DIR).resolve(pluginId).toAbsolutePath().normalize();
    // problemWith already rejects "..", so this lexical check is a second guard.
    Path target = relPath.isEmpty() ? root : root.resolve(relPath).normalize();
    if (!target.startsWith(root)) { // lexical escape
      throw new IllegalArgumentException("plugin file path escapes its folder: " + relPath);
    }
    try {
      Path rootReal = PathSafety.effectiveRealPath(root);
      // Built from the site's real path plus the literal names, so it differs from rootReal if
      // plugins/ or the plugin folder is a link.
      Path expected = PathSafety.effectiveRealPath(siteDir).resolve(PLUGINS_DIR).resolve(pluginId);
      if (!rootReal.equals(expected)) {
        throw new IllegalArgumentException("the folder " + PLUGINS_DIR + "/" + pluginId
            + " of site '" + siteId + "' (or " + PLUGINS_DIR + "/ itself) is a symbolic link; refusing to follow it");
      }
      // Compared against rootReal, not root, so both sides are resolved paths.
      if (!PathSafety.effectiveRealPath(target).startsWith(rootReal)) {
        throw new IllegalArgumentException(
            "plugin file path '" + relPath + "' leaves the plugin's folder through a symbolic link");
      }
    } catch (IOException unresolvable) {
      // IOException becomes IllegalArgumentException, so callers see one failure type for any path
      // that cannot be confined.
      throw new IllegalArgumentException("could not verify that '" + relPath
          + "' stays inside " + PLUGINS_DIR + "/" + pluginId + " of site '" + siteId
          + "' (" + unresolvable.getClass().getSimpleName() + ")", unresolvable);
    }
    return target;
  }

  /**
   * Why {@code relPath} is unsafe, or {@code null} when it is a slash-separated path of real names free of
   * {@code .}/{@code ..}, empty segments, backslashes, and control characters. Empty is permitted only when
   * {@code allowRoot}.
   */
  static String problemWith(String relPath, boolean allowRoot) {
    if (relPath == null) return "null";
    if (relPath.isEmpty()) return allowRoot ? null : "empty";
    if (relPath.startsWith("/")) return "absolute";
    if (relPath.indexOf('\\') >= 0) return "contains a backslash (use /)";
    for (int i = 0; i < relPath.length(); i++) {
      char c = relPath.charAt(i);
      // 0x7F is DEL, which is treated as a control character too.
      if (c < 0x20 || c == 0x7F) return "contains a control character";
    }
    // split with -1 keeps a trailing empty segment (a trailing slash) visible → rejected below as an empty segment.
    for (String segment : relPath.split("/", -1)) {
      // E.g. "a//b", "a/./b" and "a/" are rejected, while "..." passes as an ordinary name.
      if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return "has an empty, '.' or '..' segment";
    }
    return null;
  }
}
