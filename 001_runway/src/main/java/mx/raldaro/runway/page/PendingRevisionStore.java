package mx.raldaro.runway.page;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.AtomicFiles;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.YamlStore;

/**
 * A page's pending editorial work, kept in one hidden directory per page
 * ({@code templates/.pending/<slug>/}):
 *
 * <ul>
 *   <li>{@code review.yml} — the page's review state ({@link PageReview}).</li>
 *   <li>{@code revision.meta.yml} + {@code revision.html} + {@code revision.th.xml} —
 *       the pending revision, not yet written to the live page files.</li>
 * </ul>
 *
 * <p>Both ids are checked with {@link PathSafety} before any file is touched.
 */
public class PendingRevisionStore {

  /** The hidden directory under a site's templates that holds pending work. */
  public static final String PENDING_DIR = ".pending";

  private static final String REVIEW = "review.yml";
  private static final String META = "revision.meta.yml";
  private static final String HTML = "revision.html";
  private static final String THXML = "revision.th.xml";

  private final StorageLayout layout;
  private final YamlStore store;

  public PendingRevisionStore(StorageLayout layout, YamlStore store) {
    this.layout = layout;
    this.store = store;
  }

  /** One pending revision of a page document. {@code thxml} null when the page
   *  authors none. */
  public record Revision(Page page, String html, String thxml) {}

  // ---- review state (review.yml) ----

  /** The page's review state, or empty when there is none. An unsafe id or an
   *  unreadable file reads as absent. */
  public Optional<PageReview> review(String siteId, String slug) {
    Path dir = dirOrNull(siteId, slug);
    if (dir == null) {
      return Optional.empty();
    }
    try {
      // RuntimeException is caught as well, so malformed YAML reads as no review rather than
      // failing the caller.
      return store.read(dir.resolve(REVIEW), PageReview.class);
    } catch (IOException | RuntimeException unreadable) {
      return Optional.empty();
    }
  }

  /** Writes (or replaces) the page's review state. */
  public void writeReview(String siteId, String slug, PageReview value) {
    try {
      // Unlike the readers, dir throws PageAuthoringException on an unsafe id instead of returning
      // quietly.
      store.write(dir(siteId, slug).resolve(REVIEW), value);
    } catch (IOException exception) {
      throw new UncheckedIOException("writing review state for " + siteId + "/" + slug, exception);
    }
  }

  /** Clears the review state, removing the page's pending directory when it is left empty. */
  public void clearReview(String siteId, String slug) {
    Path dir = dirOrNull(siteId, slug);
    if (dir == null) {
      return;
    }
    try {
      // The directory stays when a pending revision still lives in it.
      store.delete(dir.resolve(REVIEW));
      deleteIfEmpty(dir);
    } catch (IOException exception) {
      throw new UncheckedIOException("clearing review state for " + siteId + "/" + slug, exception);
    }
  }

  // ---- the pending revision (revision.*) ----

  /** The pending revision, or empty when its metadata or body is missing. */
  public Optional<Revision> revision(String siteId, String slug) {
    Path dir = dirOrNull(siteId, slug);
    // Metadata and body are both required. The logic file is optional and reads as null when
    // absent.
    if (dir == null || !Files.isRegularFile(dir.resolve(META))
        || !Files.isRegularFile(dir.resolve(HTML))) {
      return Optional.empty();
    }
    try {
      // Metadata is stored without its slug, which is restored from the directory name.
      Optional<Page> page = store.read(dir.resolve(META), Page.class).map(p -> p.withSlug(slug));
      if (page.isEmpty()) {
        return Optional.empty();
      }
      String html = Files.readString(dir.resolve(HTML), StandardCharsets.UTF_8);
      Path thxml = dir.resolve(THXML);
      String logic =
          Files.isRegularFile(thxml) ? Files.readString(thxml, StandardCharsets.UTF_8) : null;
      return Optional.of(new Revision(page.get(), html, logic));
    } catch (IOException exception) {
      throw new UncheckedIOException("reading the pending revision of " + siteId + "/" + slug,
          exception);
    }
  }

  /** True when a pending revision's metadata file exists. */
  public boolean hasRevision(String siteId, String slug) {
    Path dir = dirOrNull(siteId, slug);
    return dir != null && Files.isRegularFile(dir.resolve(META));
  }

  /** Writes the pending revision (AtomicFiles-durable); a blank logic removes
   *  the revision's logic file. */
  void writeRevision(String siteId, Page page, String html, String thxml) {
    Path dir = dir(siteId, page.slug());
    try {
      // Same order as the live write. The metadata goes last, so hasRevision, which looks at
      // metadata only, turns true only after body and logic are in place.
      AtomicFiles.write(dir.resolve(HTML), html.getBytes(StandardCharsets.UTF_8));
      Path thxmlFile = dir.resolve(THXML);
      if (thxml != null && !thxml.isBlank()) {
        AtomicFiles.write(thxmlFile, thxml.getBytes(StandardCharsets.UTF_8));
      } else {
        Files.deleteIfExists(thxmlFile);
      }
      store.write(dir.resolve(META), page.withoutSlug());
    } catch (IOException exception) {
      throw new UncheckedIOException("writing the pending revision of " + siteId + "/" + page.slug(),
          exception);
    }
  }

  // ---- discard ----

  /** Discards all of a page's pending editorial work — the whole pending
   *  directory tree, revision and review state alike. */
  public void discard(String siteId, String slug) {
    Path dir = dirOrNull(siteId, slug);
    // Links are not followed. A symlink at this path counts as existing, and the walk removes the
    // link itself.
    if (dir == null || !Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    try (Stream<Path> walk = Files.walk(dir)) {
      // Reverse order puts children before their parents, for example ".../slug/revision.html"
      // before ".../slug". Each directory is therefore empty when it is deleted.
      for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
        Files.deleteIfExists(p);
      }
    } catch (IOException exception) {
      throw new UncheckedIOException("discarding pending work of " + siteId + "/" + slug, exception);
    }
  }

  // ---- discovery ----

  /** True when the page's pending directory exists — an existence check only,
   *  never a content read. */
  public boolean exists(String siteId, String slug) {
    Path dir = dirOrNull(siteId, slug);
    // An empty leftover directory still counts as pending work here.
    return dir != null && Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS);
  }

  /**
   * The slugs carrying pending editorial work for a site — every
   * {@code .pending/<slug>} directory with an id-safe name, not filtered by page
   * existence, sorted. Empty when the site id is unsafe, no pending directory
   * exists, or it cannot be listed.
   */
  public Set<String> pendingSlugs(String siteId) {
    if (!PathSafety.isSafeId(siteId)) {
      return Set.of();
    }
    Path root = layout.siteDir(siteId).resolve("templates").resolve(PENDING_DIR);
    if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
      return Set.of();
    }
    try (Stream<Path> entries = Files.list(root)) {
      Set<String> slugs = new TreeSet<>();
      // Plain files and names failing isSafeId are skipped. The TreeSet gives sorted,
      // duplicate-free slugs.
      entries.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
          .map(p -> p.getFileName().toString())
          .filter(PathSafety::isSafeId)
          .forEach(slugs::add);
      return slugs;
    } catch (IOException unreadable) {
      return Set.of();
    }
  }

  // ---- the edit-conflict fingerprint ----

  /**
   * A SHA-256 fingerprint over the page's editable triple: the {@code revision.*}
   * files when a pending revision exists, else the live {@code .meta.yml},
   * {@code .html} and {@code .th.xml} files. Each file is fed as its name and
   * length followed by its bytes; an absent file hashes as empty.
   */
  public String fingerprint(String siteId, String slug) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException neverOnAJavaPlatform) {
      throw new IllegalStateException("SHA-256 unavailable", neverOnAJavaPlatform);
    }
    // Unlike the other readers, this throws on an unsafe id instead of returning empty.
    Path templates = layout.siteDir(PathSafety.requireSafeId(siteId)).resolve("templates");
    String safe = PathSafety.requireSafeId(slug);
    // When a revision exists, all three revision paths are hashed, including an absent logic file.
    Path[] files =
        hasRevision(siteId, slug)
            ? new Path[] {
              dir(siteId, slug).resolve(META),
              dir(siteId, slug).resolve(HTML),
              dir(siteId, slug).resolve(THXML)
            }
            : new Path[] {
              PathSafety.resolveConfined(templates, safe + ".meta.yml"),
              PathSafety.resolveConfined(templates, safe + ".html"),
              PathSafety.resolveConfined(templates, safe + ".th.xml")
            };
    try {
      for (Path file : files) {
        byte[] bytes =
            Files.isRegularFile(file)
                ? Files.readAllBytes(file)
                : new byte[0];
        // The name and length prefix keeps files apart. Without it, moving trailing bytes from
        // body to logic would give the same digest. Example: "revision.html:5:" followed by the 5
        // body bytes.
        digest.update((file.getFileName() + ":" + bytes.length + ":").getBytes(StandardCharsets.UTF_8));
        digest.update(bytes);
      }
    } catch (IOException exception) {
      throw new UncheckedIOException("fingerprinting " + siteId + "/" + slug, exception);
    }
    // Always 64 lowercase hex characters.
    return HexFormat.of().formatHex(digest.digest());
  }

  // ---- path mechanics ----

  private Path dir(String siteId, String slug) {
    Path dir = dirOrNull(siteId, slug);
    if (dir == null) {
      throw new PageAuthoringException("unsafe-slug", "unsafe id: " + siteId + "/" + slug);
    }
    return dir;
  }

  /** The pending directory for a page, or null when either id is unsafe. */
  private Path dirOrNull(String siteId, String slug) {
    if (!PathSafety.isSafeId(siteId) || !PathSafety.isSafeId(slug)) {
      return null;
    }
    Path pending = layout.siteDir(siteId).resolve("templates").resolve(PENDING_DIR);
    return PathSafety.resolveConfined(pending, slug);
  }

  private static void deleteIfEmpty(Path dir) throws IOException {
    if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
      try (Stream<Path> children = Files.list(dir)) {
        if (children.findAny().isEmpty()) {
          Files.deleteIfExists(dir);
        }
      }
    }
  }
}
