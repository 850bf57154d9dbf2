package mx.raldaro.runway.site;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import mx.raldaro.runway.storage.SiteFileStore;
import mx.raldaro.runway.storage.UploadNames;

import org.springframework.stereotype.Service;

/// Validates, resolves, and performs the mutations of the Static Files file manager.
///
/// The site's whole `static/` tree is viewable and managed here, except the documents subtree
/// (`static/doc/`), which is the Documents screen's — listable, but every mutation of it is
/// refused. Uploads are bounded by [#MAX_FILE_BYTES], the per-site [SiteStorageCeilings]
/// ceiling, and the [#ALLOWED_EXTENSIONS] allowlist; folders nest at most [#MAX_DEPTH] deep.
/// Paths, bytes, and names arrive raw and are validated here before they reach the
/// [SiteFileStore].
///
/// Refusals carry a closed [#code()] the controller words, so the English prose stays in the
/// view layer like every other flash.
@Service
public class StaticFilesService {

  /// The static tree the manager roots at.
  public static final String ROOT = "static";

  /// The documents subtree — visible, never mutated here.
  public static final String DOCUMENTS = "doc";

  /// Largest accepted upload, bytes (25 MiB).
  public static final long MAX_FILE_BYTES = 25L * 1024 * 1024;

  /// Maximum folder nesting under [#ROOT].
  static final int MAX_DEPTH = 8;

  /// The upload allowlist of file extensions: styles, scripts, source maps, data and text,
  /// images, fonts, audio, video, WebVTT captions, and PDF documents. Anything else is refused.
  public static final Set<String> ALLOWED_EXTENSIONS = Set.of(
      "css", "js", "mjs", "map", "json", "txt", "xml", "webmanifest",
      "png", "jpg", "jpeg", "gif", "webp", "avif", "svg", "ico", "bmp",
      "woff", "woff2", "ttf", "otf", "eot",
      "mp3", "ogg", "oga", "wav", "m4a", "mp4", "webm", "ogv",
      "vtt", "pdf");

  /**
   * 1 to 64 characters, and the first character may not be a dot.
   */
  private static final Pattern FOLDER_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]{0,63}");

  private final SiteFileStore files;
  private final SiteStorageCeilings ceilings;

  /// Creates the service over the site file store and the storage ceilings.
  ///
  /// @param files the tenant file store every path resolves through
  /// @param ceilings the storage ceilings gating [#upload]
  public StaticFilesService(SiteFileStore files, SiteStorageCeilings ceilings) {
    this.files = files;
    this.ceilings = ceilings;
  }

  /// Entries of the static-relative directory `path` (empty string for the static root).
  ///
  /// @param siteId the site id
  /// @param path static-relative directory path, `""` for the root
  /// @return the entries
  /// @throws IOException if the directory cannot be listed
  public List<SiteFileStore.Entry> list(String siteId, String path) throws IOException {
    // Uses `existingPath`, so existing entries whose names fall outside the creation charset can
    // still be listed.
    return files.listDirectory(siteId, under(existingPath(path)));
  }

  /// Whether `path` names an existing directory under the static root.
  ///
  /// @param siteId the site id
  /// @param path static-relative directory path, `""` for the root (always present)
  /// @return true when the directory exists
  public boolean folderExists(String siteId, String path) {
    var clean = existingPath(path);
    // The static root itself always counts as present.
    return clean.isEmpty() || files.isDirectory(siteId, under(clean));
  }

  /// Stores an uploaded file in `folder` under its own name.
  ///
  /// @param siteId the site id
  /// @param folder target folder (`""` for the root); documents-subtree folders are refused
  /// @param filename the original filename
  /// @param bytes the file content
  /// @param overwrite whether an existing file of the same name is replaced
  /// @return the name the file was stored under
  /// @throws IOException if the file cannot be written
  /// @throws Refused typed validation failures carrying a [#code()]
  public String upload(String siteId, String folder, String filename, byte[] bytes, boolean overwrite)
      throws IOException {
    // Resolved first, so a documents-subtree target is refused before the file name is examined.
    var dir = writableFolder(siteId, folder);

    String name;
    try {
      name = UploadNames.safeLeaf(filename);
    } catch (IllegalArgumentException unusable) {
      throw new Refused("badName", "that file name cannot be used: " + filename);
    }
    if (name.startsWith(".")) {
      // Never plant dotfiles in the static tree.
      throw new Refused("badName", "a file name cannot start with a dot: " + name);
    }
    // Only the text after the last dot counts: `a.tar.gz` yields `gz`, and a name with no dot
    // yields "", which is never allowed.
    if (!ALLOWED_EXTENSIONS.contains(extension(name))) {
      throw new Refused("badType", "files of this type cannot be uploaded here: " + name);
    }
    // 25 MiB is 26,214,400 bytes; a file of exactly that size is accepted.
    if (bytes.length > MAX_FILE_BYTES) {
      throw new Refused("tooLarge", name + " is larger than 25 MiB");
    }

    var rel = join(dir, name);
    // Checked before the exists test, so a folder with the same name is refused even when
    // `overwrite` is set.
    if (files.isDirectory(siteId, under(rel))) {
      throw new Refused("isFolder", "a folder already has that name: " + name);
    }
    // `overwrite` only lifts this check; the ceiling below still applies.
    if (!overwrite && files.exists(siteId, under(rel))) {
      throw new Refused("exists", "a file with that name exists: " + name);
    }
    try {
      // The per-site ceiling is checked and the write run behind it, the replaced file's
      // bytes dropping out of the count. The per-file limit is passed to the write as well.
      ceilings.write(siteId, bytes.length,
          () -> files.size(siteId, under(rel)),
          () -> files.write(siteId, under(rel), bytes, MAX_FILE_BYTES));
    } catch (SiteStorageCeilings.OverCeiling over) {
      // Turned into a refusal code so the controller can word it like the other refusals.
      throw new Refused("overCeiling",
          name + " would take the site's files over their storage limit");
    }
    return name;
  }

  /// Creates folder `name` inside `folder`.
  ///
  /// @param siteId the site id
  /// @param folder parent folder (`""` for the root)
  /// @param name the new folder's name (one component, flat charset)
  /// @throws IOException if the directory cannot be created
  /// @throws Refused typed validation failures carrying a [#code()]
  public void createFolder(String siteId, String folder, String name) throws IOException {
    var dir = writableFolder(siteId, folder);
    // A null name becomes "", which fails the pattern.
    var clean = name == null ? "" : name.strip();
    if (!FOLDER_NAME.matcher(clean).matches() || clean.startsWith(".")) {
      throw new Refused("badFolder", "folder names use letters, digits, dot, dash and underscore: " + name);
    }
    var rel = join(dir, clean);
    // Only reserved at the root: a `doc` folder nested deeper, such as `assets/doc`, is allowed.
    if (dir.isEmpty() && clean.equalsIgnoreCase(DOCUMENTS)) {
      // The reserved name is refused case-insensitively: on a case-insensitive filesystem
      // "DOC" and "doc" name the same directory.
      throw new Refused("documents", "the doc folder is managed on the Documents screen");
    }
    // The depth counts the new folder: a path with eight segments passes, and a ninth segment is
    // refused.
    if (rel.split("/").length > MAX_DEPTH) {
      throw new Refused("tooDeep", "folders nest at most " + MAX_DEPTH + " deep");
    }
    // Refuses an existing file or folder of that name.
    if (files.exists(siteId, under(rel))) {
      throw new Refused("exists", "a file already has that name: " + clean);
    }
    files.createDirectory(siteId, under(rel));
  }

  /// Deletes the entry at `path` (static-relative) — a file, or an *empty* folder. The
  /// documents subtree is never deletable here.
  ///
  /// @param siteId the site id
  /// @param path static-relative path of the entry
  /// @return true when something was deleted
  /// @throws IOException propagated from the store
  /// @throws Refused for the `static` root and the documents subtree
  public boolean delete(String siteId, String path) throws IOException {
    // `existingPath` lets entries with names outside the creation charset be deleted.
    var rel = existingPath(path);
    if (rel.isEmpty()) {
      throw new Refused("badPath", "the static folder itself cannot be deleted");
    }
    requireNotDocuments(rel);
    // Folders go through `deleteEmptyDirectory`; everything else goes through `delete`.
    return files.isDirectory(siteId, under(rel))
        ? files.deleteEmptyDirectory(siteId, under(rel))
        : files.delete(siteId, under(rel));
  }

  /// Whether `path` is the documents subtree or inside it, compared case-insensitively.
  ///
  /// @param path static-relative path
  /// @return true for `doc` and `doc/…`
  public static boolean isDocuments(String path) {
    // `DOC/x` counts as the documents subtree; `docs` and `docx` do not.
    var rel = path == null ? "" : path.strip().toLowerCase(Locale.ROOT);
    return rel.equals(DOCUMENTS) || rel.startsWith(DOCUMENTS + "/");
  }

  /// Lowercased extension of `name`, empty when there is none.
  ///
  /// @param name a file name
  /// @return the extension without the dot
  static String extension(String name) {
    var dot = name.lastIndexOf('.');
    // `Font.WOFF2` yields `woff2`, and `name.` yields "".
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  /// Normalizes an arriving folder path: strips surrounding whitespace and leading and
  /// trailing slashes, then requires every segment to be a plain folder name (letters, digits,
  /// dot, dash, underscore, not starting with a dot).
  ///
  /// @param folder raw `folder` field (`""` for the root)
  /// @return static-relative folder path without leading or trailing slashes
  /// @throws Refused `badPath` when the value is not a plain path inside the root
  public static String folder(String folder) {
    // Unlike `existingPath`, this strips surrounding whitespace.
    var f = folder == null ? "" : folder.strip();
    while (f.startsWith("/")) {
      f = f.substring(1);
    }
    while (f.endsWith("/")) {
      f = f.substring(0, f.length() - 1);
    }
    if (f.isEmpty()) {
      return "";
    }
    List<String> parts = new ArrayList<>();
    // An interior empty segment (`a//b`) fails the pattern, so it is refused.
    for (var part : f.split("/")) {
      if (!FOLDER_NAME.matcher(part).matches() || part.startsWith(".")) {
        throw new Refused("badPath", "not a path inside the static folder: " + folder);
      }
      parts.add(part);
    }
    return String.join("/", parts);
  }

  /// Normalizes an arriving path to a static-relative path for reaching existing entries.
  /// Leading and trailing slashes are dropped; empty, `.` and `..` segments, backslashes, and
  /// control characters are refused. Any other name passes, so existing files with names
  /// outside the creation charset stay reachable.
  ///
  /// @param path raw path field (`""` for the root)
  /// @return static-relative path without leading or trailing slashes
  /// @throws Refused `badPath` when the value is not a safe path inside the root
  public static String existingPath(String path) {
    // Not stripped, so names with leading or trailing spaces stay reachable exactly as stored.
    var f = path == null ? "" : path;
    while (f.startsWith("/")) {
      f = f.substring(1);
    }
    while (f.endsWith("/")) {
      f = f.substring(0, f.length() - 1);
    }
    if (f.isEmpty()) {
      return "";
    }
    // With limit -1, empty segments are kept and refused instead of silently dropped.
    for (var part : f.split("/", -1)) {
      // An empty interior segment ("a//b"), a traversal component, a backslash, or a control
      // character or DEL cannot name an entry inside the static tree.
      if (part.isEmpty() || part.equals(".") || part.equals("..") || part.indexOf('\\') >= 0
          || part.chars().anyMatch(c -> c < 0x20 || c == 0x7f)) {
        throw new Refused("badPath", "not a path inside the static folder: " + path);
      }
    }
    return f;
  }

  /// Resolves a mutation target, refusing documents-subtree paths. A plain folder path is
  /// accepted by [#folder]; only when that refuses is the value tried as an existing directory
  /// through [#existingPath], and the original refusal stands when no such directory exists.
  private String writableFolder(String siteId, String folder) {
    String dir;
    try {
      dir = folder(folder);
    } catch (Refused notPlain) {
      dir = existingPath(folder);
      if (!files.isDirectory(siteId, under(dir))) {
        // The original refusal is rethrown, so the error reports the plain-path rule rather than
        // the existing-path one.
        throw notPlain;
      }
    }
    // Applies whichever branch produced `dir`.
    requireNotDocuments(dir);
    return dir;
  }

  private static void requireNotDocuments(String rel) {
    if (isDocuments(rel)) {
      throw new Refused("documents", "the doc folder is managed on the Documents screen");
    }
  }

  private static String join(String dir, String name) {
    return dir.isEmpty() ? name : dir + "/" + name;
  }

  private static String under(String rel) {
    // Maps a static-relative path to the store's site-relative one: "" becomes `static`, and
    // `img/a.png` becomes `static/img/a.png`.
    return rel.isEmpty() ? ROOT : ROOT + "/" + rel;
  }

  /// A typed mutation refusal the controller translates to a flash. The [#code] is one of
  /// `badName`, `badType`, `tooLarge`, `overCeiling`, `isFolder`, `exists`, `badFolder`,
  /// `tooDeep`, `documents`, and `badPath`.
  public static final class Refused extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    private final String code;

    /// @param code the closed refusal code the controller words
    /// @param message a diagnostic message
    public Refused(String code, String message) {
      super(message);
      this.code = code;
    }

    /// The closed refusal code the controller words into a phrase.
    ///
    /// @return the refusal code
    public String code() {
      return code;
    }
  }
}
