package mx.raldaro.runway.spi.testkit;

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
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import mx.raldaro.runway.spi.model.FileEntry;
import mx.raldaro.runway.spi.service.PluginSiteFiles;

/**
 * A plain-directory implementation of {@link PluginSiteFiles}.
 * Each plugin's storage is scoped to one folder per site: no symbolic links, no escaping through
 * links, and a root named by the safe plugin ID.
 */
public final class TempDirSiteFiles implements PluginSiteFiles {

  /**
   * The first character must be a letter or digit, so an ID cannot start with '.' or '-'.
   */
  private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");
  public static final int MAX_LIST_ENTRIES = 10_000;
  public static final long DEFAULT_MAX_WRITE_BYTES = 16L * 1024 * 1024;

  private final Path sitesRoot;
  private final String pluginId;
  private final long maxBytes;

  public TempDirSiteFiles(Path sitesRoot, String pluginId) {
    this(sitesRoot, pluginId, DEFAULT_MAX_WRITE_BYTES);
  }

  public TempDirSiteFiles(Path sitesRoot, String pluginId, long maxBytes) {
    // Normalising once keeps the real-path comparisons in resolve consistent.
    this.sitesRoot = Objects.requireNonNull(sitesRoot, "sitesRoot").toAbsolutePath().normalize();
    this.pluginId = requireSafe(pluginId, "plugin id");
    // Clamp the ceiling so a caller's number can neither disable nor wrap the read limit.
    this.maxBytes = Math.min(maxBytes > 0 ? maxBytes : DEFAULT_MAX_WRITE_BYTES, (long) Integer.MAX_VALUE - 16);
  }

  /** This plugin's private folder on one site. It may not exist yet; {@link #writeText} creates it. */
  public Path root(String siteId) {
    // The layout is <sitesRoot>/<siteId>/plugins/<pluginId>.
    return sitesRoot.resolve(requireSafe(siteId, "site id")).resolve("plugins").resolve(pluginId);
  }

  @Override
  public Optional<String> readText(String siteId, String relPath) throws IOException {
    Path file = resolve(siteId, relPath, false);
    BasicFileAttributes attrs;
    try {
      attrs = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException absent) {
      return Optional.empty();
    }
    // A folder, device, fifo, or symlink counts as absent here.
    if (!attrs.isRegularFile()) {
      return Optional.empty();
    }
    // Check the stat'ed size first, then bound the read by bytes actually read, so a file grown
    // mid-read cannot blow past the limit.
    if (attrs.size() > maxBytes) {
      throw new IOException("'" + relPath + "' is larger than the " + maxBytes + "-byte limit");
    }
    try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
      // Reading one byte past the limit is what detects growth: with the default 16 MiB limit, up
      // to 16,777,217 bytes are read, and getting all of them means the file grew. The clamp in
      // the constructor keeps this cast and the +1 from overflowing.
      byte[] bytes = in.readNBytes((int) maxBytes + 1);
      if (bytes.length > maxBytes) {
        throw new IOException("'" + relPath + "' grew past the limit while being read");
      }
      return Optional.of(new String(bytes, StandardCharsets.UTF_8));
    }
  }

  @Override
  public void writeText(String siteId, String relPath, String text) throws IOException {
    Objects.requireNonNull(text, "text");
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > maxBytes) {
      throw new IllegalArgumentException("write of " + bytes.length + " bytes is over the " + maxBytes + "-byte limit");
    }
    // This must run before the site check below, because it validates siteId through root().
    Path file = resolve(siteId, relPath, false);
    // Never create a site folder that does not exist yet.
    if (!Files.isDirectory(sitesRoot.resolve(siteId), LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("site '" + siteId + "' does not exist");
    }
    // Refuse to clobber a folder: a write must not silently turn a directory into a file.
    if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("'" + relPath + "' is a folder, not a file");
    }
    Files.createDirectories(file.getParent());
    // Write-to-temp-then-atomic-move so a concurrent reader never observes a half-written file.
    Path tmp = Files.createTempFile(file.getParent(), "." + file.getFileName() + ".", ".tmp");
    try {
      Files.write(tmp, bytes);
      Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move nothing is left to delete. After a failed write or move, this
      // removes the stray temp file.
      Files.deleteIfExists(tmp);
    }
  }

  @Override
  public boolean delete(String siteId, String relPath) throws IOException {
    Path file = resolve(siteId, relPath, false);
    // Only regular files are deleted here; folders and other non-regular entries are left alone.
    return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && Files.deleteIfExists(file);
  }

  @Override
  public boolean deleteTree(String siteId, String relDir) throws IOException {
    Path target = resolve(siteId, relDir, false);
    // A missing target or a symbolic link is left alone.
    if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(target)) {
      return false;
    }
    if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
      return Files.deleteIfExists(target);
    }
    // walkFileTree does not follow links by default, so a link inside the tree is deleted itself
    // and its target is left alone.
    Files.walkFileTree(target, new SimpleFileVisitor<>() {
      @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.deleteIfExists(file);
        return FileVisitResult.CONTINUE;
      }

      @Override public FileVisitResult postVisitDirectory(Path dir, IOException failure) throws IOException {
        if (failure != null) {
          // Rethrowing aborts the walk, so a folder whose listing failed is never removed.
          throw failure;
        }
        Files.deleteIfExists(dir);
        return FileVisitResult.CONTINUE;
      }
    });
    return true;
  }

  @Override
  public List<FileEntry> list(String siteId, String relDir) throws IOException {
    Path dir = resolve(siteId, relDir, true);
    // A missing path or a non-folder lists as empty rather than failing.
    Optional<FileEntry> self = entryOf(dir);
    if (self.isEmpty() || !self.get().directory()) {
      return List.of();
    }
    List<FileEntry> entries = new ArrayList<>();
    // The listing is sorted by name and capped at MAX_LIST_ENTRIES.
    try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
      for (Path child : children) {
        entryOf(child).ifPresent(entries::add);
      }
    }
    entries.sort(Comparator.comparing(FileEntry::name));
    // Sorting comes before capping, so the first 10,000 names in order are kept. The result is
    // unmodifiable.
    return List.copyOf(entries.size() > MAX_LIST_ENTRIES ? entries.subList(0, MAX_LIST_ENTRIES) : entries);
  }

  @Override
  public Optional<FileEntry> stat(String siteId, String relPath) throws IOException {
    return entryOf(resolve(siteId, relPath, false));
  }

  /**
   * A file/folder descriptor, or empty when the path is absent or not a plain file or folder.
   * A symlink is not a legal plugin-data object.
   */
  private static Optional<FileEntry> entryOf(Path path) throws IOException {
    BasicFileAttributes attrs;
    try {
      attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException absent) {
      return Optional.empty();
    }
    if (attrs.isSymbolicLink() || (!attrs.isRegularFile() && !attrs.isDirectory())) {
      return Optional.empty();
    }
    return Optional.of(new FileEntry(path.getFileName().toString(), attrs.isDirectory(), attrs.size(),
        attrs.lastModifiedTime().toInstant()));
  }

  /**
   * Resolve a plugin-relative path against the plugin's folder, rejecting any escape. Lexical checks
   * prevent traversal before I/O, and a real-path check stops a symlink from pointing out.
   * {@code allowRoot} permits the empty path (the plugin folder) for {@link #list} only.
   */
  private Path resolve(String siteId, String relPath, boolean allowRoot) {
    Path root = root(siteId);
    String problem = problemWith(relPath, allowRoot);
    if (problem != null) {
      throw new IllegalArgumentException("unsafe plugin file path '" + relPath + "': " + problem);
    }
    // An empty path reaches here only when allowRoot is set.
    Path target = relPath.isEmpty() ? root : root.resolve(relPath).normalize();
    // Two real-path checks: plugins/<id> itself must stay anchored under the site's folder, and the
    // target must not leave the plugin's folder through a link.
    try {
      Path rootReal = real(root);
      // These differ when plugins/ or plugins/<id> is itself a link, because real() resolves root
      // through it but not the lexical suffix appended here.
      if (!rootReal.equals(real(sitesRoot.resolve(siteId)).resolve("plugins").resolve(pluginId))) {
        throw new IllegalArgumentException("plugins/" + pluginId + " (or plugins/) is a symbolic link");
      }
      // Path.startsWith compares whole name elements, so a sibling such as <id>x does not count as
      // inside <id>.
      if (!real(target).startsWith(rootReal)) {
        throw new IllegalArgumentException("'" + relPath + "' leaves the plugin's folder through a link");
      }
      return target;
    } catch (IOException unresolvable) {
      // Callers see every failed containment check as IllegalArgumentException, including I/O
      // failures.
      throw new IllegalArgumentException("could not verify that '" + relPath + "' stays inside", unresolvable);
    }
  }

  /** The symlink-resolved equivalent of an absolute path that may not exist yet. */
  private static Path real(Path path) throws IOException {
    Path normalized = path.toAbsolutePath().normalize();
    Path existing = normalized;
    // Walk up to the nearest ancestor that exists, because toRealPath needs an existing path. For
    // example, if only <sitesRoot>/a exists, then a/plugins/p/x.txt resolves as
    // real(<sitesRoot>/a) plus plugins/p/x.txt.
    while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
      existing = existing.getParent();
    }
    if (existing == null) {
      return normalized;
    }
    Path remainder = existing.relativize(normalized);
    Path realExisting = existing.toRealPath();
    // The remainder is empty when the whole path already exists.
    return remainder.toString().isEmpty() ? realExisting : realExisting.resolve(remainder);
  }

  /** Null if {@code relPath} is a safe path relative to the plugin folder, else why not. */
  private static String problemWith(String relPath, boolean allowRoot) {
    if (relPath == null) return "null";
    if (relPath.isEmpty()) return allowRoot ? null : "empty";
    if (relPath.startsWith("/")) return "absolute";
    if (relPath.indexOf('\\') >= 0) return "contains a backslash";
    // Reject control characters, including DEL.
    for (int i = 0; i < relPath.length(); i++) {
      if (relPath.charAt(i) < 0x20 || relPath.charAt(i) == 0x7f) {
        return "contains a control character";
      }
    }
    // The -1 limit keeps trailing empty strings, so "a/" and "a//b" produce an empty segment and
    // are rejected.
    for (String segment : relPath.split("/", -1)) {
      if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
        return "has an empty, '.' or '..' segment";
      }
    }
    return null;
  }

  private static String requireSafe(String id, String what) {
    if (id == null || id.equals(".") || id.equals("..") || !SAFE_ID.matcher(id).matches()) {
      throw new IllegalArgumentException("unsafe " + what + ": " + id);
    }
    return id;
  }
}
