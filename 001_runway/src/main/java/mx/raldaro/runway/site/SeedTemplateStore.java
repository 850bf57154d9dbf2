package mx.raldaro.runway.site;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.YamlStore;
import mx.raldaro.runway.storage.Zips;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The mutable, <strong>named</strong> site-seed <em>templates</em> used to initialize a new site.
 * A template is a folder of the seed files listed in {@link #FILES}.
 *
 * <p>The built-in {@value #DEFAULT_ID} template always exists. Any seed file a template does not
 * hold on disk is served from the classpath copy under {@code seed/site/}. Further templates are
 * complete snapshots copied from an existing one (the default, or any other), so a new template is
 * self-contained and editable file-by-file. User-created templates are removable; the default is
 * not.
 *
 * <p>A template folder carries a {@value #META_FILE} with a display {@code name} and a
 * {@code description}.
 *
 * <p><strong>Legacy migration:</strong> seed files written by the pre-template store into the
 * legacy seed directory are moved into the {@value #DEFAULT_ID} template at startup.
 *
 * <p>A precondition violation surfaces as the typed {@link Invalid} (an
 * {@link IllegalArgumentException}); {@link Invalid#code()} is a stable code identifying it.
 */
@Component
public class SeedTemplateStore {

  /**
   * A precondition violation on a template — an {@link IllegalArgumentException} that also carries
   * a stable {@link #code()} and the message arguments, so the cause never has to be parsed back out
   * of the message.
   */
  public static final class Invalid extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    private final String code;

    private final String[] args;

    Invalid(String code, String message, String... args) {
      super(message);
      this.code = code;
      // The varargs array is cloned so a later change to the caller's array does not alter the
      // exception.
      this.args = args.clone();
    }

    Invalid(String code, String message, Throwable cause) {
      super(message, cause);
      this.code = code;
      // The cause must be non-null. A null cause message becomes the text "null".
      this.args = new String[] {String.valueOf(cause.getMessage())};
    }

    /** A stable code identifying this failure. */
    public String code() {
      return code;
    }

    /** The message substitution arguments for this failure, in placeholder order. */
    public Object[] args() {
      // Returns a copy so callers cannot change the stored arguments.
      return args.clone();
    }
  }

  private static final Logger log = LoggerFactory.getLogger(SeedTemplateStore.class);

  /** Classpath root of the built-in seed files. */
  static final String CLASSPATH_ROOT = "seed/site/";

  /** Per-template metadata file. */
  static final String META_FILE = "template.yml";

  /** The built-in default template's id — always listed first, never deletable. */
  public static final String DEFAULT_ID = "default";

  /** Ids that cannot be used for a new template. */
  private static final Set<String> RESERVED_IDS = Set.of("new", "import");

  /** Upper bound on any single member of an imported template archive. */
  private static final long MAX_TEMPLATE_FILE_BYTES = 8L * 1024 * 1024;

  /** The editable seed files. */
  public static final List<SeedFile> FILES = List.of(
      new SeedFile("_master.html", "op.sitetpl.file._master.html"),
      new SeedFile("_master.th.xml", "op.sitetpl.file._master.th.xml"),
      new SeedFile("index.html", "op.sitetpl.file.index.html"),
      new SeedFile("index.th.xml", "op.sitetpl.file.index.th.xml"),
      new SeedFile("index.meta.yml", "op.sitetpl.file.index.meta.yml"),
      new SeedFile("about.html", "op.sitetpl.file.about.html"),
      new SeedFile("about.th.xml", "op.sitetpl.file.about.th.xml"),
      new SeedFile("about.meta.yml", "op.sitetpl.file.about.meta.yml"));

  private final StorageLayout layout;

  private final YamlStore yaml;

  /**
   * MAX_NAME and MAX_DESCRIPTION are checked only by updateDetails, against the trimmed length.
   */
  static final int MAX_NAME = 128;

  static final int MAX_DESCRIPTION = 1000;

  public SeedTemplateStore(StorageLayout layout, YamlStore yaml) {
    this.layout = layout;
    this.yaml = yaml;
  }

  /** One editable seed file: on-disk name + the message key for a one-line description. */
  public record SeedFile(String name, String descriptionKey) {}

  /** A file plus whether the selected template overrides it on disk (vs the classpath default). */
  public record SeedTemplateView(String name, String descriptionKey, boolean overridden) {}

  /** One template row: its id, display name, description, and whether it is the default. */
  public record SiteTemplate(String id, String name, String description, boolean builtIn) {}

  /** The on-disk {@value #META_FILE} shape. */
  public record TemplateMeta(String name, String description) {}

  /**
   * Boot-time migration of the pre-template flat layout: seed files found in the legacy seed
   * directory move into the {@value #DEFAULT_ID} template. Skipped entirely once the default
   * folder exists.
   */
  @PostConstruct
  void migrateLegacySeedDir() {
    Path legacy = layout.seedSiteDir();
    Path target = layout.seedTemplateDir(DEFAULT_ID);
    // Migration runs only when the legacy directory exists and the default folder does not. Once
    // the folder exists, even empty, this block never runs again.
    if (Files.isDirectory(legacy) && !Files.exists(target)) {
      try {
        // The folder is created before any file moves. If a move fails partway, the next start
        // finds the folder and does not retry.
        Files.createDirectories(target);
        int moved = 0;
        for (SeedFile f : FILES) {
          Path from = legacy.resolve(f.name());
          // Only allow-listed seed names move. Any other file stays in the legacy directory.
          if (Files.isRegularFile(from)) {
            Files.move(from, target.resolve(f.name()));
            moved++;
          }
        }
        log.info(
            "migrated {} legacy seed override(s) from {} to the '{}' template",
            moved,
            legacy,
            DEFAULT_ID);
      } catch (IOException e) {
        // The failure is logged, not thrown, so startup continues. Files that were not moved are
        // served from the classpath defaults.
        log.warn(
            "could not migrate the legacy seed override at {} (the default template still works)",
            legacy,
            e);
      }
    }
  }

  /**
   * Lists the templates: the built-in {@value #DEFAULT_ID} template first, then the user templates
   * whose folder name is a safe id ({@link PathSafety#isSafeId isSafeId}), in natural order.
   */
  public List<SiteTemplate> templates() {
    List<SiteTemplate> out = new ArrayList<>();
    // The default row is added unconditionally, even when it has no folder on disk.
    out.add(template(DEFAULT_ID));
    Path root = layout.seedTemplatesDir();
    if (Files.isDirectory(root)) {
      try (Stream<Path> stream = Files.list(root)) {
        stream
            .filter(Files::isDirectory)
            .map(p -> p.getFileName().toString())
            .filter(id -> !id.equals(DEFAULT_ID) && PathSafety.isSafeId(id))
            .sorted(Comparator.naturalOrder())
            .forEach(id -> out.add(template(id)));
      } catch (IOException e) {
        throw new UncheckedIOException("could not list the site-template catalog", e);
      }
    }
    return out;
  }

  /**
   * Whether a template folder exists. The built-in {@value #DEFAULT_ID} always does; any other id
   * must be a {@linkplain PathSafety safe} id with an on-disk folder.
   */
  public boolean templateExists(String templateId) {
    // The safety check runs before the id is turned into a path, because of the short-circuit. The
    // default counts as existing even with no folder.
    return DEFAULT_ID.equals(templateId)
        || (PathSafety.isSafeId(templateId) && Files.isDirectory(layout.seedTemplateDir(templateId)));
  }

  /**
   * Returns one template's row.
   *
   * @param templateId the template to read
   * @return the template's id, display name, description, and whether it is the built-in default
   */
  public SiteTemplate template(String templateId) {
    TemplateMeta meta = meta(templateId);
    // Name and description are null when the metadata file is missing or unreadable.
    return new SiteTemplate(templateId, meta.name(), meta.description(), DEFAULT_ID.equals(templateId));
  }

  /** The stored metadata of a template; empty when it is missing or unreadable. */
  private TemplateMeta meta(String templateId) {
    Path file = layout.seedTemplateDir(templateId).resolve(META_FILE);
    try {
      // A missing file and an unreadable one give the same all-null metadata.
      return yaml.read(file, TemplateMeta.class).orElse(new TemplateMeta(null, null));
    } catch (IOException e) {
      return new TemplateMeta(null, null);
    }
  }

  /**
   * Creates a new template as a complete snapshot copied from {@code copyFromId} (the default when
   * blank). The id is the template's stable slug and on-disk folder name; it must be
   * {@linkplain PathSafety safe}, not {@value #DEFAULT_ID}/{@code new}/{@code import}, and not
   * already exist. Each file is copied from the source's <em>effective</em> content — its on-disk
   * override when overridden, else the bundled default.
   *
   * @param id          the new template's stable slug (also its folder name)
   * @param name        the display name; blank displays {@code id}
   * @param description the description
   * @param copyFromId  the source template to copy from; blank = the built-in default
   * @throws IllegalArgumentException when {@code id} is a reserved word or already exists, or the
   *     source template does not exist
   */
  public void createTemplate(String id, String name, String description, String copyFromId) {
    // A null id becomes empty, and the id is trimmed before the safety check, so " blog " is
    // stored as "blog".
    String templateId = PathSafety.requireSafeId(id == null ? "" : id.trim());
    // DEFAULT_ID is not in RESERVED_IDS, so both tests are needed.
    if (DEFAULT_ID.equals(templateId) || RESERVED_IDS.contains(templateId)) {
      throw new Invalid(
          "reservedId",
          "reserved template id: " + templateId,
          templateId);
    }
    if (templateExists(templateId)) {
      throw new Invalid("exists", "a template already exists: " + templateId, templateId);
    }
    // A blank source means the built-in default. A non-blank source is trimmed before lookup.
    String from = copyFromId == null || copyFromId.isBlank() ? DEFAULT_ID : copyFromId.trim();
    if (!templateExists(from)) {
      throw new Invalid("noSource", "no such source template: " + from, from);
    }
    Path dir = layout.seedTemplateDir(templateId);
    try {
      Files.createDirectories(dir);
      for (SeedFile f : FILES) {
        // Each file's effective content is written, so the new template overrides every file.
        // Later changes to the source or to the classpath defaults do not reach it.
        Files.write(dir.resolve(f.name()), read(from, f.name()));
      }
    } catch (IOException e) {
      throw new UncheckedIOException("could not create template '" + templateId + "'", e);
    }
    // Metadata is written last, after every seed file.
    writeMeta(templateId, name, description);
  }

  /**
   * Deletes a user template and its folder. The default template cannot be deleted.
   *
   * @param templateId the user template to delete; the default is rejected
   * @throws IllegalArgumentException when {@code templateId} is the default or does not exist
   */
  public void deleteTemplate(String templateId) {
    // This is rejected before the existence check, since templateExists is always true for the
    // default.
    if (DEFAULT_ID.equals(templateId)) {
      throw new Invalid("defaultUndeletable", "the built-in default template cannot be deleted");
    }
    if (!templateExists(templateId)) {
      throw new Invalid("noSuchTemplate", "no such template: " + templateId, templateId);
    }
    // Removes the whole folder, including the metadata file and anything else in it.
    deleteRecursively(layout.seedTemplateDir(templateId));
  }

  /**
   * Updates a user template's display name and description. The {@value #DEFAULT_ID} template's
   * details cannot be changed.
   *
   * @param templateId  the template to update
   * @param name        the new display name; blank resets to the id
   * @param description the new description
   * @throws IllegalArgumentException when {@code templateId} is the default or does not exist, or a
   *     field exceeds its length budget
   */
  public void updateDetails(String templateId, String name, String description) {
    // Checked first for the same reason as in deleteTemplate: the default always counts as
    // existing.
    if (DEFAULT_ID.equals(templateId)) {
      throw new Invalid("defaultNameFixed", "the built-in default template's name cannot be changed");
    }
    if (!templateExists(templateId)) {
      throw new Invalid("noSuchTemplate", "no such template: " + templateId, templateId);
    }
    // The length is checked on the trimmed value because that is what writeMeta stores. A null
    // name or description passes.
    if (name != null && name.trim().length() > MAX_NAME) {
      // The limit is passed as a string argument for the message placeholder.
      throw new Invalid("nameTooLong", "the name is longer than " + MAX_NAME + " characters", String.valueOf(MAX_NAME));
    }
    if (description != null && description.trim().length() > MAX_DESCRIPTION) {
      throw new Invalid("descriptionTooLong", "the description is longer than " + MAX_DESCRIPTION + " characters", String.valueOf(MAX_DESCRIPTION));
    }
    writeMeta(templateId, name, description);
  }

  /** Writes the template's {@value #META_FILE}, defaulting a blank name to the id. */
  private void writeMeta(String templateId, String name, String description) {
    // A blank name is stored as the id, so a stored name is never blank.
    String display = name == null || name.isBlank() ? templateId : name.trim();
    String desc = description == null ? "" : description.trim();
    try {
      yaml.write(layout.seedTemplateDir(templateId).resolve(META_FILE), new TemplateMeta(display, desc));
    } catch (IOException e) {
      throw new UncheckedIOException("could not write metadata for template '" + templateId + "'", e);
    }
  }

  /** The editable seed files for a template, with their on-disk override state against it. */
  public List<SeedTemplateView> files(String templateId) {
    List<SeedTemplateView> out = new ArrayList<>(FILES.size());
    for (SeedFile f : FILES) {
      out.add(new SeedTemplateView(f.name(), f.descriptionKey(), isOverridden(templateId, f.name())));
    }
    return out;
  }

  /** Whether {@code name} is one of the editable seed template files (allow-listed). */
  public boolean isSeedFile(String name) {
    // Exact, case-sensitive match on the bare name. A path such as "x/index.html" is not in the
    // list.
    return FILES.stream().anyMatch(f -> f.name().equals(name));
  }

  /** Whether the template has an on-disk override of the named file (vs serving the classpath default). */
  public boolean isOverridden(String templateId, String name) {
    // The name is checked before it is resolved, so only one of the fixed bare file names is
    // joined to the template folder.
    require(name);
    return Files.isRegularFile(layout.seedTemplateDir(templateId).resolve(name));
  }

  /**
   * The raw bytes used for a template's seed file (on-disk override, else the classpath default).
   *
   * @param templateId the template to read from
   * @param name       the seed file's name
   * @return the file's bytes
   * @throws IllegalArgumentException when {@code name} is not a known seed file
   * @throws UncheckedIOException     when the file cannot be read
   */
  public byte[] read(String templateId, String name) {
    require(name);
    Path own = layout.seedTemplateDir(templateId).resolve(name);
    try {
      // Only a regular file counts as an override. A directory with that name falls back to the
      // classpath default.
      if (Files.isRegularFile(own)) {
        return Files.readAllBytes(own);
      }
      return readDefault(name);
    } catch (IOException e) {
      throw new UncheckedIOException("could not read '" + name + "' of template '" + templateId + "'", e);
    }
  }

  /** The UTF-8 text used for a template's seed file. */
  public String readText(String templateId, String name) {
    return new String(read(templateId, name), StandardCharsets.UTF_8);
  }

  /** The bundled classpath default for a seed file. */
  public byte[] readDefault(String name) {
    require(name);
    try (InputStream in =
        getClass().getClassLoader().getResourceAsStream(CLASSPATH_ROOT + name)) {
      // getResourceAsStream returns null for a missing resource. The UncheckedIOException thrown
      // here is not an IOException, so the catch below lets it through unchanged.
      if (in == null) {
        throw new UncheckedIOException(
            new IOException("seed default not on classpath: " + name));
      }
      return in.readAllBytes();
    } catch (IOException e) {
      throw new UncheckedIOException("could not read default seed '" + name + "'", e);
    }
  }

  /**
   * Saves {@code content} as a template's on-disk override of the named seed file, validating the
   * name against the allow-list first. The content is stored verbatim.
   *
   * @param templateId the template to write into
   * @param name       the seed file's name
   * @param content    the new file content
   * @throws IllegalArgumentException when {@code name} is not a known seed file
   * @throws UncheckedIOException     when the file cannot be written
   */
  public void save(String templateId, String name, String content) {
    require(name);
    try {
      Path dir = layout.seedTemplateDir(templateId);
      Files.createDirectories(dir);
      // The folder is created when absent, so the first override of a template with no folder yet,
      // such as the default, works.
      Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException("could not save '" + name + "' of template '" + templateId + "'", e);
    }
  }

  /**
   * Removes a template's on-disk override so it falls back to the default again.
   *
   * @param templateId the template to reset within
   * @param name       the seed file's name
   * @return {@code true} when an override was removed
   * @throws IllegalArgumentException when {@code name} is not a known seed file
   * @throws UncheckedIOException     when the override cannot be deleted
   */
  public boolean reset(String templateId, String name) {
    require(name);
    try {
      // deleteIfExists returns false when there was no override, and that becomes the result.
      return Files.deleteIfExists(layout.seedTemplateDir(templateId).resolve(name));
    } catch (IOException e) {
      throw new UncheckedIOException("could not reset '" + name + "' of template '" + templateId + "'", e);
    }
  }

  /** Resets all seed files of a template to defaults. Returns how many overrides were removed. */
  public int resetAll(String templateId) {
    // Counts only files that had an override. The metadata file is left in place.
    int removed = 0;
    for (SeedFile f : FILES) {
      if (reset(templateId, f.name())) {
        removed++;
      }
    }
    return removed;
  }

  /**
   * Packs a template into a zip archive: the effective seed files under a {@code <id>/} root
   * directory, plus a {@code <id>/template.yml} metadata entry. The root directory is informational;
   * {@link #importZip} takes the target id as a parameter.
   *
   * @param templateId the source template; must exist
   * @return zip archive bytes
   * @throws IllegalArgumentException when {@code templateId} does not exist
   */
  public byte[] exportZip(String templateId) {
    if (!templateExists(templateId)) {
      throw new Invalid("noSuchTemplate", "no such template: " + templateId, templateId);
    }
    SiteTemplate t = template(templateId);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      String prefix = templateId + "/";
      for (SeedFile f : FILES) {
        zip.putNextEntry(new ZipEntry(prefix + f.name()));
        // Effective content is exported, so the archive always holds every seed file, as importZip
        // requires.
        zip.write(read(templateId, f.name()));
        zip.closeEntry();
      }
      zip.putNextEntry(new ZipEntry(prefix + META_FILE));
      // Same fallback as writeMeta, so the exported name is never blank.
      String display = t.name() == null || t.name().isBlank() ? templateId : t.name();
      String desc = t.description() == null ? "" : t.description();
      // YAML is written by hand here. For example, the name a"b is written as name: "a\"b".
      zip.write(("name: " + yamlScalar(display) + "\ndescription: " + yamlScalar(desc) + "\n")
          .getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    } catch (IOException e) {
      throw new UncheckedIOException("could not export template '" + templateId + "'", e);
    }
    return bytes.toByteArray();
  }

  /**
   * Imports a template archive as a new user template under {@code id}: the first entry whose
   * basename is one of the {@link #FILES} is kept for each file; directories and all other entries
   * are ignored. An archive missing any of the files fails the import. The archive's folder names
   * do not decide the id.
   *
   * @param id          the target template id; must be a {@linkplain PathSafety safe} id, not
   *                    {@value #DEFAULT_ID}/{@code new}/{@code import}, and not already in use
   * @param name        the display name; blank displays {@code id}
   * @param description the description
   * @param zipBytes    the zip archive to unpack
   * @return the imported template's row
   * @throws IllegalArgumentException when {@code id} is a reserved word or already exists, the
   *                                  archive cannot be read, or it is missing any required file
   */
  public SiteTemplate importZip(String id, String name, String description, byte[] zipBytes) {
    String templateId = PathSafety.requireSafeId(id == null ? "" : id.trim());
    if (DEFAULT_ID.equals(templateId) || RESERVED_IDS.contains(templateId)) {
      throw new Invalid("reservedId", "reserved template id: " + templateId, templateId);
    }
    if (templateExists(templateId)) {
      throw new Invalid("exists", "a template already exists: " + templateId, templateId);
    }
    Map<String, byte[]> found = new LinkedHashMap<>();
    // Entry names are decoded as UTF-8.
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes), StandardCharsets.UTF_8)) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        if (entry.isDirectory()) {
          continue;
        }
        String base = basename(entry.getName());
        // The first entry with a given basename wins. Later duplicates are skipped without being
        // read.
        if (isSeedFile(base) && !found.containsKey(base)) {
          // Each kept entry is read with a cap of 8 × 1024 × 1024 = 8,388,608 bytes.
          found.put(base, Zips.readBounded(zip, MAX_TEMPLATE_FILE_BYTES));
        }
      }
    } catch (IOException e) {
      // A read failure is reported as Invalid with code "badArchive", which is an
      // IllegalArgumentException, not an UncheckedIOException.
      throw new Invalid("badArchive", "could not read the template archive: " + e.getMessage(), e);
    }
    List<String> missing = FILES.stream()
        .map(SeedFile::name)
        .filter(n -> !found.containsKey(n))
        .toList();
    // This check runs before anything is written, so an incomplete archive creates no folder.
    if (!missing.isEmpty()) {
      throw new Invalid(
          "missingFiles",
          "the archive is missing required files: " + String.join(", ", missing),
          String.join(", ", missing));
    }
    Path dir = layout.seedTemplateDir(templateId);
    try {
      Files.createDirectories(dir);
      for (SeedFile f : FILES) {
        Files.write(dir.resolve(f.name()), found.get(f.name()));
      }
    } catch (IOException e) {
      throw new UncheckedIOException("could not write imported template '" + templateId + "'", e);
    }
    // Any template.yml in the archive is ignored, because it is not in FILES. Metadata comes from
    // the parameters.
    writeMeta(templateId, name, description);
    return template(templateId);
  }

  private void require(String name) {
    if (!isSeedFile(name)) {
      throw new Invalid("notSeedFile", "not a seed template file: " + name, name);
    }
  }

  /**
   * The last path segment of a zip entry name, so the import compares file names rather than their
   * position inside the archive. Backslashes are treated as separators too.
   */
  private static String basename(String entryName) {
    // For example, "tpl\sub/index.html" gives "index.html", a bare "index.html" stays as it is,
    // and a name ending in "/" gives "".
    String cleaned = entryName.replace('\\', '/');
    int slash = cleaned.lastIndexOf('/');
    return slash < 0 ? cleaned : cleaned.substring(slash + 1);
  }

  /**
   * Renders {@code value} as a YAML double-quoted scalar — escaping backslashes and quotes, nothing
   * more.
   */
  private static String yamlScalar(String value) {
    // For example, a\b becomes "a\\b".
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /** Deletes a directory tree, children before parents. */
  private static void deleteRecursively(Path dir) {
    try (Stream<Path> walk = Files.walk(dir)) {
      // A child path sorts after its parent in natural order, so reverse order deletes children
      // first.
      walk.sorted(Comparator.reverseOrder())
          .forEach(p -> {
            try {
              Files.deleteIfExists(p);
            } catch (IOException ex) {
              // The lambda cannot throw a checked exception. The first failure stops the remaining
              // deletions.
              throw new UncheckedIOException("could not delete " + p, ex);
            }
          });
    } catch (IOException e) {
      throw new UncheckedIOException("could not delete template folder " + dir, e);
    }
  }
}
