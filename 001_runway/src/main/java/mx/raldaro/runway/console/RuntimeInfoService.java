package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.raldaro.runway.backup.BackupProperties;
import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.i18n.I18nProperties;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.security.ActivePasswordStrength;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.web.ClientIp;
import mx.raldaro.runway.web.CompressionFilter;
import mx.raldaro.runway.web.ProxyResolution;
import mx.raldaro.runway.web.RequestOrigin;
import mx.raldaro.runway.web.RunwayProxyProperties;
import mx.raldaro.runway.web.RunwayTlsProperties;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.SpringBootVersion;
import org.springframework.boot.info.BuildProperties;
import org.springframework.core.SpringVersion;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class RuntimeInfoService {

  /** One Settings → About fact row. */
  public record NameValue(String name, String value) {}

  /**
   * The zone is read once, when the class loads, and both the build time and the JVM start time
   * are shown in it; a later change to the default zone is not picked up.
   */
  private static final DateTimeFormatter TS =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z").withZone(ZoneId.systemDefault());

  /** Matches the version at the END of a jar file name (after its artifact name). */
  private static final java.util.regex.Pattern JAR_VERSION =
      java.util.regex.Pattern.compile("-(\\d[\\w.+-]*)$");

  private final ActivePasswordStrength activeStrength;
  private final ObjectProvider<BuildProperties> buildProperties;
  private final Environment environment;
  private final RunwayTlsProperties tls;
  private final RunwayProxyProperties proxy;
  private final BackupProperties backups;
  private final I18nProperties i18n;
  private final StorageLayout layout;
  private final SecretCipher secretCipher;
  private final CompressionFilter compression;
  private final PlatformSettingsStore platform;

  public RuntimeInfoService(
      ObjectProvider<BuildProperties> buildProperties,
      Environment environment,
      RunwayTlsProperties tls,
      RunwayProxyProperties proxy,
      BackupProperties backups,
      I18nProperties i18n,
      StorageLayout layout,
      SecretCipher secretCipher,
      CompressionFilter compression,
      PlatformSettingsStore platform,
      ActivePasswordStrength activeStrength) {
    this.activeStrength = activeStrength;
    this.buildProperties = buildProperties;
    this.environment = environment;
    this.tls = tls;
    this.proxy = proxy;
    this.backups = backups;
    this.i18n = i18n;
    this.layout = layout;
    this.secretCipher = secretCipher;
    this.compression = compression;
    this.platform = platform;
  }

  /** Version from the build info, else the package manifest; {@code dev} when neither has one. */
  public String version() {
    // Null when no build-info bean is registered; a blank version is treated like a missing one.
    BuildProperties bp = buildProperties.getIfAvailable();
    if (bp != null && bp.getVersion() != null && !bp.getVersion().isBlank()) {
      return bp.getVersion();
    }
    // The manifest version is absent when classes are not loaded from a packaged jar, which leaves
    // "dev". So this method never returns null or blank.
    String impl = getClass().getPackage() == null ? null : getClass().getPackage().getImplementationVersion();
    return impl != null && !impl.isBlank() ? impl : "dev";
  }

  /** Build timestamp from the build info, formatted in the system time zone; a dash when absent. */
  public String buildTime() {
    BuildProperties bp = buildProperties.getIfAvailable();
    // The dash is an em dash, not a hyphen.
    return bp != null && bp.getTime() != null ? TS.format(bp.getTime()) : "—";
  }

  /** Effective config as already-resolved display strings (secrets reduced to "configured/not configured"). */
  public List<NameValue> effectiveConfig() {
    // Row names are message keys, but the values are plain English and are not localized here.
    List<NameValue> rows = new ArrayList<>();
    rows.add(
        new NameValue(
            "op.about.cfg.tls",
            tls.isEnabled() ? "terminated here (embedded)" : "at the reverse proxy"));
    rows.add(new NameValue("op.about.cfg.port", serverPort()));
    rows.add(new NameValue("op.about.cfg.proxy", proxySummary()));
    rows.add(new NameValue("op.about.cfg.compression", compression.summary()));
    rows.add(new NameValue("op.about.cfg.pw", passwordSummary()));
    rows.add(
        new NameValue("op.about.cfg.secret", secretCipher.isAvailable() ? "configured" : "not configured"));
    rows.add(new NameValue("op.about.cfg.dataDir", pathSummary(layout.external())));
    rows.add(new NameValue("op.about.cfg.backupsDir", pathSummary(layout.backups())));
    rows.add(new NameValue("op.about.cfg.schedule", scheduleSummary()));
    rows.add(new NameValue("op.about.cfg.retention", retentionSummary()));
    rows.add(
        new NameValue(
            "op.about.cfg.offsite", backups.getOffsiteDir().isBlank() ? "off" : backups.getOffsiteDir()));
    // A cache of 0 seconds reads "every access"; 60 reads "every 60 s".
    rows.add(new NameValue("op.about.cfg.i18n", "public pages: every request · other: "
        + (i18n.getCacheSeconds() == 0 ? "every access" : "every " + i18n.getCacheSeconds() + " s")));
    return rows;
  }

  /**
   * The password-hashing line: the strength actually in force, plus a saved value that differs from
   * it and only applies after the next restart.
   */
  String passwordSummary() {
    // The in-force strength is the enum constant name, so the saved value is trimmed and
    // upper-cased with the root locale before comparing; " high " counts as equal to HIGH.
    String inForce = activeStrength.strength().name();
    String saved =
        platform.get().strength().map(v -> v.trim().toUpperCase(Locale.ROOT)).orElse(null);
    if (saved != null && !saved.equals(inForce)) {
      return "Argon2id · " + inForce + " ("  + saved + " is saved and applies after the next restart)";
    }
    return "Argon2id · " + inForce;
  }

  /**
   * A path for the configuration table, with its symlinks resolved: when the real path differs from
   * the configured one, both are shown, joined by an arrow.
   */
  static String pathSummary(Path configured) {
    try {
      // Throws when the path does not exist, which the catch turns into the configured text.
      Path real = configured.toRealPath();
      // The comparison is against the absolute, normalized form, so a relative "data" that
      // resolves to "/srv/app/data" without symlinks shows no arrow.
      return real.equals(configured.toAbsolutePath().normalize())
          ? configured.toString()
          : configured + " → " + real;
    } catch (IOException | SecurityException unresolved) {
      // A missing or unreadable path shows as configured.
      return configured.toString();
    }
  }

  /**
   * The forwarding decision for the current request: the TCP peer it was judged on, whether that
   * peer is a trusted proxy, the forwarded chain and whether it was honoured, the resulting client
   * IP, and the request origin.
   */
  public List<NameValue> request(HttpServletRequest request) {
    List<NameValue> rows = new ArrayList<>();
    ProxyResolution resolution = ProxyResolution.of(request);
    // Without a resolution there is only a client-IP row, taken from ClientIp.
    if (resolution == null) {
      rows.add(new NameValue("op.about.req.client", ClientIp.of(request)));
    } else {
      // Three rows: who connected (and whether that matters), what they claimed, and what was counted.
      rows.add(
          new NameValue(
              "op.about.req.peer",
              resolution.peer()
                  + (resolution.peerTrusted()
                      ? " (trusted proxy)"
                      : " (not a trusted proxy)")));
      // An empty chain reads "none"; a chain that was not honoured is still shown, marked
      // "(ignored)".
      String chain = resolution.forwardedFor().text();
      rows.add(
          new NameValue(
              "op.about.req.forwardedFor",
              chain.isEmpty()
                  ? "none"
                  : resolution.honoured() ? chain : chain + " (ignored)"));
      // clientIp is null when the chain was not honoured; the peer is then the client counted.
      rows.add(new NameValue("op.about.req.client",
          resolution.clientIp() != null ? resolution.clientIp() : resolution.peer()));
    }
    String origin = RequestOrigin.of(request);
    rows.add(new NameValue("op.about.req.origin", origin.isEmpty() ? "—" : origin));
    return rows;
  }

  /** Running node facts. */
  public List<NameValue> runtime() {
    RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
    Runtime rt = Runtime.getRuntime();
    // No active profiles is shown as "default".
    String[] profiles = environment.getActiveProfiles();
    List<NameValue> rows = new ArrayList<>();
    rows.add(new NameValue("op.about.rt.node", nodeName()));
    rows.add(
        new NameValue(
            "op.about.rt.profiles", profiles.length == 0 ? "default" : String.join(", ", profiles)));
    rows.add(new NameValue("op.about.rt.java", prop("java.version") + " (" + prop("java.vendor") + ")"));
    rows.add(new NameValue("op.about.rt.jvm", prop("java.vm.name") + " " + prop("java.vm.version")));
    rows.add(
        new NameValue(
            "op.about.rt.os", prop("os.name") + " " + prop("os.version") + " (" + prop("os.arch") + ")"));
    rows.add(new NameValue("op.about.rt.cpus", Integer.toString(rt.availableProcessors())));
    // "Used" counts only the heap committed so far, minus its free part. Integer division
    // truncates: 311.5 MiB used shows as 311.
    rows.add(
        new NameValue(
            "op.about.rt.heap",
            ((rt.totalMemory() - rt.freeMemory()) / MIB)
                + " MiB used / "
                + (rt.maxMemory() / MIB)
                + " MiB max"));
    rows.add(new NameValue("op.about.rt.disk", diskSummary()));
    rows.add(new NameValue("op.about.rt.uptime", humanDuration(rb.getUptime())));
    rows.add(new NameValue("op.about.rt.started", TS.format(Instant.ofEpochMilli(rb.getStartTime()))));
    rows.add(new NameValue("op.about.rt.pid", Long.toString(ProcessHandle.current().pid())));
    rows.add(new NameValue("op.about.rt.host", hostName()));
    rows.add(new NameValue("op.about.rt.timezone", ZoneId.systemDefault().getId()));
    rows.add(new NameValue("op.about.rt.locale", Locale.getDefault().toLanguageTag()));
    return rows;
  }

  /**
   * Framework and key-library versions, resolved from the live classpath; a component that is absent
   * or whose version can't be identified is left out.
   */
  public List<NameValue> components() {
    List<NameValue> rows = new ArrayList<>();
    // version() always yields a value, so this row is always present; the other rows drop out
    // through addIf when null or blank.
    addIf(rows, "Runway", version());
    addIf(rows, "Spring Boot", SpringBootVersion.getVersion());
    addIf(rows, "Spring Framework", SpringVersion.getVersion());
    // Classes are named as strings and loaded reflectively, so a library missing from the
    // classpath only removes its row.
    addIf(rows, "Spring Security", versionOf("org.springframework.security.core.SpringSecurityCoreVersion"));
    addIf(rows, "Jetty", versionOf("org.eclipse.jetty.server.Server"));
    addIf(rows, "Thymeleaf", versionOf("org.thymeleaf.TemplateEngine"));
    addIf(rows, "attoparser", versionOf("org.attoparser.MarkupParser"));
    addIf(rows, "unbescape", versionOf("org.unbescape.html.HtmlEscape"));
    addIf(rows, "Jackson", versionOf("tools.jackson.databind.ObjectMapper"));
    addIf(rows, "SnakeYAML", versionOf("org.yaml.snakeyaml.Yaml"));
    addIf(rows, "Micrometer", versionOf("io.micrometer.core.instrument.MeterRegistry"));
    addIf(rows, "Prometheus", versionOf("io.prometheus.metrics.core.metrics.Counter"));
    addIf(rows, "BouncyCastle", versionOf("org.bouncycastle.jce.provider.BouncyCastleProvider"));
    addIf(rows, "Caffeine", versionOf("com.github.benmanes.caffeine.cache.Caffeine"));
    addIf(rows, "jsoup", versionOf("org.jsoup.Jsoup"));
    addIf(rows, "jsvg", versionOf("com.github.weisj.jsvg.SVGDocument"));
    addIf(rows, "brotli4j", versionOf("com.aayushatharva.brotli4j.Brotli4jLoader"));
    // CodeMirror has no Java class, so its version comes from a classpath text file.
    addIf(rows, "CodeMirror", classpathVersion("codemirror.version"));
    addIf(rows, "SLF4J", versionOf("org.slf4j.LoggerFactory"));
    addIf(rows, "Logback", versionOf("ch.qos.logback.classic.LoggerContext"));
    return rows;
  }

  // ---- Helpers ----------------------------------------------------------------------------

  private String serverPort() {
    // The bound port once the server has started; otherwise the configured server.port.
    String bound = environment.getProperty("local.server.port");
    // local.server.port only exists once the embedded server has bound. 8080 is shown when
    // server.port is not set either.
    if (bound != null && !bound.isBlank()) {
      return bound;
    }
    return environment.getProperty("server.port", "8080");
  }

  private String proxySummary() {
    if (!proxy.isForwardedHeaders()) {
      return "forwarded headers ignored";
    }
    // A null CIDR list counts as none, so forwarding is on but no peer is trusted.
    int n = proxy.getTrustedCidrs() == null ? 0 : proxy.getTrustedCidrs().size();
    return n == 0 ? "direct connection only" : n + " trusted CIDR(s)";
  }

  private String scheduleSummary() {
    BackupProperties.Schedule s = backups.getSchedule();
    return s.isEnabled() ? "enabled · " + s.getCron() : "off (manual only)";
  }

  private String retentionSummary() {
    BackupProperties.Retention r = backups.getRetention();
    // maxCount 10 with maxAgeDays 30 gives "10 newest · 30d"; zero or negative values give
    // "unlimited" and leave out the age part.
    String count = r.getMaxCount() > 0 ? r.getMaxCount() + " newest" : "unlimited";
    return r.getMaxAgeDays() > 0 ? count + " · " + r.getMaxAgeDays() + "d" : count;
  }

  private String diskSummary() {
    try {
      // Any failure, including a data directory that does not exist, shows "?".
      FileStore fs = Files.getFileStore(layout.external());
      return humanBytes(fs.getUsableSpace()) + " free of " + humanBytes(fs.getTotalSpace());
    } catch (Exception unavailable) {
      return "?";
    }
  }

  /**
   * The node name, in order of precedence: the platform setting, the property {@code
   * runway.node.name} (blank falls through), the machine's host name.
   */
  private String nodeName() {
    // The platform override is returned untrimmed and wins even over a configured property. Only
    // the property is trimmed, and a blank property falls through.
    Optional<String> override = platform.get().node();
    if (override.isPresent()) {
      return override.get();
    }
    var configured = environment.getProperty("runway.node.name");
    return configured != null && !configured.isBlank() ? configured.trim() : hostName();
  }

  private static String hostName() {
    try {
      // Fails when the local host name cannot be resolved.
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception unknown) {
      return "?";
    }
  }

  private static String prop(String key) {
    String v = System.getProperty(key);
    return v != null ? v : "?";
  }

  private static void addIf(List<NameValue> rows, String name, String value) {
    if (value != null && !value.isBlank()) {
      rows.add(new NameValue(name, value));
    }
  }

  private static final long MIB = 1024L * 1024L;

  private static String humanBytes(long bytes) {
    // At 1 GiB or more the size has one decimal, otherwise it is whole MiB: 1,500,000,000 bytes
    // gives "1.4 GiB" and 500 MiB gives "500 MiB". The root locale keeps the decimal point a dot.
    double gib = bytes / (1024.0 * 1024 * 1024);
    if (gib >= 1) {
      return String.format(Locale.ROOT, "%.1f GiB", gib);
    }
    return String.format(Locale.ROOT, "%.0f MiB", bytes / (1024.0 * 1024));
  }

  private static String humanDuration(long millis) {
    Duration d = Duration.ofMillis(millis);
    long days = d.toDays();
    int hours = d.toHoursPart();
    int mins = d.toMinutesPart();
    int secs = d.toSecondsPart();
    // The smallest unit is dropped once a larger one leads: 90,061,000 ms gives "1d 1h 1m", and
    // under one second gives "0s".
    if (days > 0) {
      return days + "d " + hours + "h " + mins + "m";
    }
    if (hours > 0) {
      return hours + "h " + mins + "m " + secs + "s";
    }
    if (mins > 0) {
      return mins + "m " + secs + "s";
    }
    return secs + "s";
  }

  /**
   * Version of a component from its own class's package {@code Implementation-Version}. When that is
   * absent, blank or "None", the version is parsed from the jar-file name the class was loaded from;
   * {@code null} when neither yields one or the class can't be loaded.
   */
  static String versionOf(String className) {
    try {
      // This initializes the class. Throwable is caught because a missing dependency of the class
      // surfaces as an Error, not an exception.
      Class<?> c = Class.forName(className);
      String v = c.getPackage() == null ? null : c.getPackage().getImplementationVersion();
      // "None" is treated the same as no manifest version.
      if (v != null && !v.isBlank() && !"None".equalsIgnoreCase(v)) {
        return v;
      }
      // The code source is null for classes with no recorded origin, such as platform classes.
      CodeSource source = c.getProtectionDomain().getCodeSource();
      return source == null || source.getLocation() == null
          ? null
          : versionFromJarName(source.getLocation().toString());
    } catch (Throwable absentOrUnreadable) {
      return null;
    }
  }

  /**
   * The version a jar-file location declares in its name, or {@code null} when the name carries none:
   * trailing {@code /} and {@code !} are stripped, the last path segment is taken, {@code .jar} is
   * dropped, and the version is what follows the last dash that is followed by a digit.
   */
  static String versionFromJarName(String location) {
    if (location == null) {
      return null;
    }
    String path = location;
    // Strips nested-jar suffixes, so "file:/libs/jsoup-1.17.2.jar!/" becomes
    // "file:/libs/jsoup-1.17.2.jar".
    while (path.endsWith("/") || path.endsWith("!")) {
      path = path.substring(0, path.length() - 1);
    }
    int cut = Math.max(path.lastIndexOf('/'), path.lastIndexOf('!'));
    String file = cut >= 0 ? path.substring(cut + 1) : path;
    // A location without ".jar", such as a classes directory, is still matched and normally yields
    // null.
    if (file.endsWith(".jar")) {
      file = file.substring(0, file.length() - 4);
    }
    // find() takes the earliest dash followed by a digit from which only word characters, dots,
    // plus signs and dashes run to the end, so "x-1.0-SNAPSHOT" gives "1.0-SNAPSHOT" and
    // "jsoup-1.17.2" gives "1.17.2".
    Matcher m = JAR_VERSION.matcher(file);
    return m.find() ? m.group(1) : null;
  }

  /** The trimmed contents of a version file on the classpath ({@code null} if absent, blank or
   * unreadable). */
  private static String classpathVersion(String resource) {
    try (InputStream in = RuntimeInfoService.class.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) return null;
      String v = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
      return v.isBlank() ? null : v;
    } catch (Exception unreadable) {
      return null;
    }
  }
}
