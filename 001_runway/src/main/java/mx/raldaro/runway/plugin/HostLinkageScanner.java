package mx.raldaro.runway.plugin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static host-linkage check: scans the class files of a plugin's jars for
 * constant-pool references to {@code mx.raldaro.runway.*}. SPI types are
 * presence-checked against the running kernel; any other referenced kernel
 * type, any class the plugin defines under {@code mx.raldaro.runway}, and any
 * class file that cannot be read are reported.
 */
public final class HostLinkageScanner {

  private static final Logger log = LoggerFactory.getLogger(HostLinkageScanner.class);

  /**
   * The trailing slash keeps a package such as mx/raldaro/runwayx from matching.
   */
  private static final String HOST = "mx/raldaro/runway/";
  /** The SPI package; its types are presence-checked rather than reported as internals. */
  private static final String SPI = HOST + "spi/";

  /** {@code L<kernel type>;} or {@code L<kernel type><} inside descriptors and signatures */
  private static final Pattern DESCRIPTOR_REF =
      Pattern.compile("L(" + HOST + "[^;<>\\[]+)[;<]");

  /**
   * Caps the names listed per category; 15 names show 12, then "… (3 more)".
   */
  private static final int MAX_LISTED = 12;

  /** Result of a host-linkage scan. */
  public record Report(
      Set<String> hostTypes,
      Set<String> missingSpiTypes,
      Set<String> classesUnderRunway,
      /** Jars or class entries that could not be read, with the reason. */
      List<String> unreadable) {

    /**
     * Copies make the report immutable; copyOf rejects null elements with NullPointerException.
     */
    public Report {
      hostTypes = Set.copyOf(hostTypes);
      missingSpiTypes = Set.copyOf(missingSpiTypes);
      classesUnderRunway = Set.copyOf(classesUnderRunway);
      unreadable = List.copyOf(unreadable);
    }

    /**
     * scan returns this shared instance when nothing was found.
     */
    static final Report EMPTY = new Report(Set.of(), Set.of(), Set.of(), List.of());

    /** True when the package names kernel classes or its own {@code mx/raldaro/runway/*} namespace. */
    public boolean linksHost() {
      // A plugin class placed under mx/raldaro/runway counts as linking the host even if it
      // references no kernel type.
      return !hostTypes.isEmpty() || !classesUnderRunway.isEmpty();
    }

    /** The reason the plugin is blocked, or {@code null} when clean. */
    public String blockReason() {
      List<String> parts = new ArrayList<>();
      if (!missingSpiTypes.isEmpty()) {
        parts.add("needs SPI types this Runway does not have: " + list(missingSpiTypes)
            + ". It was built for a newer Runway — upgrade Runway, or install an"
            + " earlier version of the plugin");
      }
      if (linksHost()) {
        StringBuilder s = new StringBuilder(
            "uses Runway's internal classes, which the plugin contract (SPI 1.0)"
            + " does not allow");
        if (!hostTypes.isEmpty()) {
          s.append(" (links ").append(hostTypes.size()).append(" kernel class")
              .append(hostTypes.size() == 1 ? "" : "es")
              .append(": ").append(list(hostTypes)).append(')');
        }
        if (!classesUnderRunway.isEmpty()) {
          s.append(" (classes in the kernel's package mx.raldaro.runway: ")
              .append(list(classesUnderRunway)).append(')');
        }
        s.append(". Install the release of this plugin built against the SPI only");
        parts.add(s.toString());
      }
      if (!unreadable.isEmpty()) {
        // Unreadable entries keep scan order, while list() sorts names.
        List<String> shown = unreadable.subList(0, Math.min(MAX_LISTED, unreadable.size()));
        parts.add("contains class files Runway could not read, so what they link"
            + " cannot be verified: " + String.join("; ", shown)
            + (unreadable.size() > MAX_LISTED
                ? "; … (" + (unreadable.size() - MAX_LISTED) + " more)" : "")
            + ". The plugin package is damaged or was not built by a Java compiler"
            + " — re-download or rebuild it");
      }
      if (parts.isEmpty()) {
        return null;
      }
      // Two parts read "needs SPI types …; it also uses Runway's internal classes … ."
      return String.join("; it also ", parts) + ".";
    }

    private static String list(Set<String> names) {
      // Sorting makes the message stable, because the iteration order of copied sets is
      // unspecified.
      List<String> sorted = new ArrayList<>(new TreeSet<>(names));
      String shown = String.join(", ", sorted.subList(0, Math.min(MAX_LISTED, sorted.size())));
      if (sorted.size() > MAX_LISTED) {
        shown += ", … (" + (sorted.size() - MAX_LISTED) + " more)";
      }
      return shown;
    }
  }

  /** Cache key: absolute path + size + mtime. */
  private record JarKey(Path path, long size, FileTime modified) {
  }

  private record JarScan(
      Set<String> referenced, Set<String> ownClasses, List<String> unreadableEntries) {
  }

  /** Scan results per jar revision (path, size, mtime). */
  private static final Map<JarKey, JarScan> CACHE = new ConcurrentHashMap<>();

  private HostLinkageScanner() {
  }

  public static Report scan(LoadedPlugin plugin, Predicate<String> spiTypeExists) {
    // Every jar of the plugin's classpath is scanned, not only the main one.
    Set<String> host = new TreeSet<>();
    Set<String> missing = new TreeSet<>();
    Set<String> under = new TreeSet<>();
    List<String> unreadable = new ArrayList<>();
    Set<String> ownAll = new TreeSet<>();
    for (Path jar : classPathJars(plugin.installDir())) {
      // Relative, forward-slash paths keep findings identical across operating systems.
      String shown = plugin.installDir().relativize(jar).toString().replace('\\', '/');
      JarScan scan;
      try {
        scan = scanJar(jar);
      } catch (IOException | RuntimeException e) {
        unreadable.add(shown + ": " + e);
        log.warn("could not scan plugin '{}' jar {} for host linkage: {}",
            plugin.id(), jar, e.toString());
        continue;
      }
      for (String entry : scan.unreadableEntries()) {
        unreadable.add(shown + "!" + entry);
      }
      ownAll.addAll(scan.ownClasses());
      for (String name : scan.referenced()) {
        // SPI types are never added to host, so they cannot count as internal links.
        if (name.startsWith(SPI)) {
          // SPI types are only reported when the running kernel lacks them.
          if (!spiTypeExists.test(name)) {
            missing.add(name.replace('/', '.'));
          }
          continue;
        }
        host.add(name.replace('/', '.'));
      }
      for (String own : scan.ownClasses()) {
        if (own.startsWith(HOST)) {
          under.add(own.replace('/', '.'));
        }
      }
    }
    // A type defined in any of the plugin's own jars is not a kernel type.
    ownAll.forEach(name -> host.remove(name.replace('/', '.')));
    // The own-type removal cannot hide a class defined under mx/raldaro/runway: it is already in
    // under, so linksHost() stays true.
    return host.isEmpty() && missing.isEmpty() && under.isEmpty() && unreadable.isEmpty()
        ? Report.EMPTY : new Report(host, missing, under, unreadable);
  }

  /**
   * Checks SPI type existence by looking up the class file as a resource of
   * the given loader.
   */
  public static Predicate<String> spiOf(ClassLoader loader) {
    // The lookup maps an internal name such as mx/raldaro/runway/spi/X to the resource
    // mx/raldaro/runway/spi/X.class without loading the class.
    return internal -> loader.getResource(internal + ".class") != null;
  }

  /**
   * The jars of the plugin's classpath: {@code <installDir>/*.jar} plus
   * {@code <installDir>/lib/*.jar}, each group sorted.
   */
  private static List<Path> classPathJars(Path installDir) {
    // A null or missing install directory yields no jars, and therefore the EMPTY report.
    if (installDir == null || !Files.isDirectory(installDir)) {
      return List.of();
    }
    List<Path> jars = new ArrayList<>(jarsIn(installDir));
    // Top-level jars come first, then lib jars. Files.list is not recursive, so subfolders of lib
    // are not scanned.
    jars.addAll(jarsIn(installDir.resolve("lib")));
    return jars;
  }

  /**
   * At most nine digits keeps parseInt within int range.
   */
  private static final Pattern VERSIONED =
      Pattern.compile("META-INF/versions/(\\d{1,9})/.*");

  /**
   * True for multi-release entries of a Java feature version newer than the
   * running JVM, which are never loaded here.
   */
  static boolean neverLoadedHere(String entryName) {
    java.util.regex.Matcher m = VERSIONED.matcher(entryName);
    // For example, META-INF/versions/21/ entries are skipped on a feature-17 JVM; entries for 17
    // or older are still scanned.
    return m.matches()
        && Integer.parseInt(m.group(1)) > Runtime.version().feature();
  }

  private static List<Path> jarsIn(Path dir) {
    if (!Files.isDirectory(dir)) {
      return List.of();
    }
    try (Stream<Path> entries = Files.list(dir)) {
      return entries.filter(p -> p.getFileName().toString().endsWith(".jar"))
          .filter(Files::isRegularFile)
          .sorted() // determinism: os listing order must not leak into findings
          .toList();
    } catch (IOException e) {
      return List.of();
    }
  }

  private static JarScan scanJar(Path jar) throws IOException {
    Path abs = jar.toAbsolutePath().normalize();
    // Size and mtime are read before the cache lookup, so a rewritten jar gets a new key. A
    // vanished file throws here and scan reports it as unreadable. Entries are never removed.
    JarKey key = new JarKey(abs, Files.size(abs), Files.getLastModifiedTime(abs));
    JarScan cached = CACHE.get(key);
    if (cached != null) {
      return cached;
    }
    Set<String> referenced = new TreeSet<>();
    Set<String> own = new TreeSet<>();
    List<String> unreadable = new ArrayList<>();
    try (JarFile file = new JarFile(jar.toFile())) {
      Enumeration<JarEntry> entries = file.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        String name = entry.getName();
        // module-info describes a module, not a class, so it is skipped.
        if (entry.isDirectory() || !name.endsWith(".class")
            || name.endsWith("module-info.class") || neverLoadedHere(name)) {
          continue;
        }
        // Per-class sets merged only on success, so a class that fails
        // mid-parse leaves nothing behind.
        Set<String> classReferenced = new TreeSet<>();
        Set<String> classOwn = new TreeSet<>();
        try (InputStream in = file.getInputStream(entry)) {
          readClass(new DataInputStream(in), classReferenced, classOwn);
        } catch (IOException | RuntimeException e) {
          // A class file that cannot be read is reported, not skipped silently.
          unreadable.add(name + ": " + e.getMessage());
          continue;
        }
        referenced.addAll(classReferenced);
        own.addAll(classOwn);
      }
    }
    // References to classes the jar defines itself are not external links.
    referenced.removeAll(own);
    // Immutable copies let one cached result be shared safely across calls.
    var scanned = new JarScan(Set.copyOf(referenced), Set.copyOf(own), List.copyOf(unreadable));
    CACHE.put(key, scanned);
    return scanned;
  }

  /**
   * Reads the constant pool and collects kernel types the class references:
   * class-name constants plus {@code L…;} references in descriptors and
   * other UTF-8 constants. UTF-8 constants used only as string literals are
   * skipped, unless they also serve as a descriptor. The class's own name
   * goes to {@code own}.
   */
  static void readClass(DataInputStream in, Set<String> referenced, Set<String> own)
      throws IOException {
    if (in.readInt() != 0xCAFEBABE) {
      throw new IOException("not a class file");
    }
    in.readUnsignedShort(); // minor
    in.readUnsignedShort(); // major
    // constant_pool_count: valid indices run from 1 to count-1, and slot 0 is unused.
    int count = in.readUnsignedShort();
    String[] utf8 = new String[count];
    int[] classNameIndex = new int[count];
    // UTF-8 indices used by CONSTANT_String
    java.util.BitSet strings = new java.util.BitSet(count);
    // UTF-8 indices used as descriptors (NameAndType, MethodType)
    java.util.BitSet descriptorRefs = new java.util.BitSet(count);
    for (int i = 1; i < count; i++) {
      int tag = in.readUnsignedByte();
      switch (tag) {
        case 1: // CONSTANT_Utf8
          // modified UTF-8: DataInputStream.readUTF is the faithful reader
          utf8[i] = in.readUTF();
          break;
        case 3: // CONSTANT_Integer
        case 4: // CONSTANT_Float
          in.readInt();
          break;
        case 5: // CONSTANT_Long
        case 6: // CONSTANT_Double
          in.readLong();
          // A Long at index 5 makes the next entry index 7.
          i++; // occupies two slots
          break;
        case 7: // CONSTANT_Class
          classNameIndex[i] = in.readUnsignedShort();
          break;
        case 8: // CONSTANT_String
          // The marked index may exceed count, because BitSet grows as needed.
          strings.set(in.readUnsignedShort());
          break;
        case 9: // CONSTANT_Fieldref
        case 10: // CONSTANT_Methodref
        case 11: // CONSTANT_InterfaceMethodref
        case 17: // CONSTANT_Dynamic
        case 18: // CONSTANT_InvokeDynamic
          in.readUnsignedShort();
          in.readUnsignedShort();
          break;
        case 12: // CONSTANT_NameAndType
          in.readUnsignedShort();
          // Marking descriptors keeps them scanned even when the same UTF-8 constant also serves
          // as a string literal.
          descriptorRefs.set(in.readUnsignedShort()); // descriptor
          break;
        case 15: // CONSTANT_MethodHandle: kind + index
          in.readUnsignedByte();
          in.readUnsignedShort();
          break;
        case 16: // CONSTANT_MethodType
          descriptorRefs.set(in.readUnsignedShort());
          break;
        case 19: // CONSTANT_Module
        case 20: // CONSTANT_Package
          in.readUnsignedShort();
          break;
        default:
          // An unknown tag has no known length, so parsing cannot continue.
          throw new IOException("unknown constant-pool tag " + tag + " at " + i);
      }
    }
    in.readUnsignedShort(); // access flags
    // Superclass, interfaces and members are not read, because every class they name is already a
    // CONSTANT_Class entry.
    int thisClass = in.readUnsignedShort();
    java.util.BitSet classNames = new java.util.BitSet(count);
    for (int i = 1; i < count; i++) {
      if (classNameIndex[i] > 0) {
        classNames.set(classNameIndex[i]);
        // An out-of-range index throws ArrayIndexOutOfBoundsException, which scanJar catches and
        // reports as unreadable.
        String name = utf8[classNameIndex[i]];
        if (name != null) {
          addClassName(name, referenced);
        }
      }
    }
    // A corrupt this_class index leaves own empty instead of throwing.
    if (thisClass > 0 && thisClass < count && classNameIndex[thisClass] > 0) {
      String self = utf8[classNameIndex[thisClass]];
      if (self != null) {
        own.add(self);
      }
    }
    // Descriptors and signatures: `L<binary name>;` type references.
    for (int i = 1; i < count; i++) {
      String text = utf8[i];
      // Class-name constants were already handled. A literal "Lmx/raldaro/runway/X;" used only as a
      // string is ignored.
      if (text != null && !classNames.get(i)
          && (!strings.get(i) || descriptorRefs.get(i))
          && text.indexOf(HOST) >= 0) {
        // For example, "(Lmx/raldaro/runway/spi/Ctx;)V" yields mx/raldaro/runway/spi/Ctx, and a
        // generic "Lmx/raldaro/runway/Box<" stops at '<'.
        java.util.regex.Matcher m = DESCRIPTOR_REF.matcher(text);
        while (m.find()) {
          referenced.add(m.group(1));
        }
      }
    }
  }

  /**
   * A CONSTANT_Class name: plain kernel names are kept as-is; array
   * descriptors contribute their kernel element types.
   */
  private static void addClassName(String name, Set<String> referenced) {
    // For example, "[[Lmx/raldaro/runway/Foo;" yields mx/raldaro/runway/Foo, while "[I" yields
    // nothing.
    if (name.startsWith("[")) {
      java.util.regex.Matcher m = DESCRIPTOR_REF.matcher(name);
      while (m.find()) {
        referenced.add(m.group(1));
      }
    } else if (name.startsWith(HOST)) {
      referenced.add(name);
    }
  }
}
