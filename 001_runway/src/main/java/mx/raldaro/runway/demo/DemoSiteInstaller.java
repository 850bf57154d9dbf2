package mx.raldaro.runway.demo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.security.TenantProvisioning;
import mx.raldaro.runway.site.SiteLifecycleService;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.Yaml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Discovers the bundled demo sites under {@code seed/demo/} on the classpath and installs a selected one
 * ON DEMAND: create the site, copy its bundled file tree, and provision a master admin so the demo is
 * login-able.
 */
@Service
public class DemoSiteInstaller {

  private static final Logger log = LoggerFactory.getLogger(DemoSiteInstaller.class);

  /** Classpath root bundled demo sites live under. */
  private static final String ROOT = "seed/demo";
  private static final String DESCRIPTOR = "demo.yml";

  private final SiteLifecycleService lifecycle;
  private final TenantProvisioning provisioning;
  private final StorageLayout layout;
  private final SiteStore sites;
  private final PlatformSettingsStore platform;
  private final PasswordEncoder passwordEncoder;
  private final ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

  public DemoSiteInstaller(
      SiteLifecycleService lifecycle,
      TenantProvisioning provisioning,
      StorageLayout layout,
      SiteStore sites,
      PlatformSettingsStore platform,
      PasswordEncoder passwordEncoder) {
    this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
    this.provisioning = Objects.requireNonNull(provisioning, "provisioning");
    this.layout = Objects.requireNonNull(layout, "layout");
    this.sites = Objects.requireNonNull(sites, "sites");
    this.platform = Objects.requireNonNull(platform, "platform");
    this.passwordEncoder = Objects.requireNonNull(passwordEncoder, "passwordEncoder");
  }

  /** The outcome of an {@link #install} attempt — never throws for "already there" so callers branch on it. */
  public enum Outcome { INSTALLED, ALREADY_EXISTS }

  /** Every bundled demo descriptor found on the classpath, sorted by id (empty when none are bundled). */
  public List<DemoDescriptor> available() {
    List<DemoDescriptor> found = new ArrayList<>();
    Resource[] descriptors;
    try {
      // classpath* searches every classpath root; the single "*" only matches descriptors exactly
      // one folder below the root.
      descriptors = resolver.getResources("classpath*:" + ROOT + "/*/" + DESCRIPTOR);
    } catch (IOException e) {
      log.warn("could not scan bundled demo sites", e);
      return List.of();
    }
    for (Resource descriptor : descriptors) {
      try (InputStream in = descriptor.getInputStream()) {
        DemoDescriptor demo = Yaml.read(in, DemoDescriptor.class);
        if (demo != null && demo.id() != null && !demo.id().isBlank()) {
          found.add(demo);
        }
      } catch (RuntimeException | IOException e) {
        log.warn("skipping malformed demo descriptor {}", safeUri(descriptor), e);
      }
    }
    // The sort ignores case, but find() matches ids exactly, case included.
    found.sort((a, b) -> a.id().compareToIgnoreCase(b.id()));
    return List.copyOf(found);
  }

  /** The bundled demo with {@code demoId}, when present. */
  public Optional<DemoDescriptor> find(String demoId) {
    // Rescans the classpath on every call.
    return available().stream().filter(d -> d.id().equals(demoId)).findFirst();
  }

  /** Whether a site row already occupies {@code demoId} (what an install must not clobber). */
  public boolean isInstalled(String demoId) {
    return sites.exists(demoId);
  }

  /**
   * Installs the demo with {@code demoId}: creates its site, copies its tree, and provisions a master
   * admin. An existing site is never overwritten (an already-present id returns
   * {@link Outcome#ALREADY_EXISTS}).
   *
   * @param hostsOverride hostnames to use instead of the descriptor's (an empty list keeps them)
   * @param masterUsername the admin login to create (blank → the descriptor default, {@code demo})
   * @param masterPassword the admin password to seed (hashed here; never stored clear) — required
   * @param setAsDefault when {@code true}, makes the new site the platform default (catch-all) site, in
   *     addition to the descriptor's {@code default: true}; an {@link Outcome#ALREADY_EXISTS} return leaves
   *     the default untouched
   * @throws IllegalArgumentException when {@code demoId} is unknown or no master password is supplied
   */
  public synchronized Outcome install(String demoId, List<String> hostsOverride, String masterUsername,
      String masterPassword, boolean setAsDefault) {
    DemoDescriptor demo = find(demoId)
        .orElseThrow(() -> new IllegalArgumentException("no such bundled demo: " + demoId));
    // Checked before the existence test, so a missing password throws even when the demo is
    // already installed.
    if (masterPassword == null || masterPassword.isBlank()) {
      throw new IllegalArgumentException("a tenant admin password is required to install a demo");
    }
    // The method is synchronized, so two installs of the same id in this instance can't both get
    // past this check.
    if (sites.exists(demo.id())) {
      log.info("demo '{}' already installed — skipping (idempotent)", demo.id());
      return Outcome.ALREADY_EXISTS;
    }
    // create the site before provisioning its master
    List<String> hosts = (hostsOverride == null || hostsOverride.isEmpty()) ? demo.hostList() : hostsOverride;
    lifecycle.create(demo.id(), demo.name(), hosts, demo.defaultLocaleOrEnglish(), demo.localeList());
    // Only a caller-supplied name is trimmed; the descriptor default is used as it stands.
    String username = (masterUsername == null || masterUsername.isBlank()) ? demo.masterUsername() : masterUsername.trim();
    // The site already exists at this point. If copying or provisioning throws, it is deleted
    // again, so a later install of this id starts afresh.
    try {
      copyTree(demo.id());
      provisioning.provisionMaster(UUID.randomUUID().toString(), username,
          passwordEncoder.encode(masterPassword), demo.id(), demo.masterDisplayName(), "");
    } catch (RuntimeException e) {
      lifecycle.delete(demo.id());
      throw e;
    }
    // mark it the default (host-less) site when asked — via the descriptor or the caller's opt-in
    if (setAsDefault || demo.defaultSite()) {
      // The descriptor's default flag applies even when the caller passes false.
      platform.update(current -> current.withDefaultSiteId(demo.id()));
      log.info("demo '{}' set as the platform default (catch-all) site", demo.id());
    }
    log.info("installed demo site '{}' ({} host(s), master '{}')", demo.id(), hosts.size(), username);
    return Outcome.INSTALLED;
  }

  /**
   * Copies every file under {@code seed/demo/<id>/} (except the descriptor itself) into the site's storage
   * folder, preserving relative paths.
   */
  private void copyTree(String demoId) {
    Path siteDir = layout.siteDir(demoId);
    // The trailing slash keeps a demo id from matching another id that begins with it.
    String marker = ROOT + "/" + demoId + "/";
    Resource[] resources;
    try {
      resources = resolver.getResources("classpath*:" + marker + "**");
    } catch (IOException e) {
      throw new UncheckedIOException("scanning demo tree for " + demoId, e);
    }
    int copied = 0;
    for (Resource resource : resources) {
      if (!resource.isReadable()) {
        continue;
      }
      String rel = relativePath(resource, marker);
      // Only the top-level demo.yml is skipped; a file with that name in a subfolder is copied.
      if (rel == null || rel.isEmpty() || rel.endsWith("/") || rel.equals(DESCRIPTOR)) {
        continue; // a directory entry, the demo folder itself, or the descriptor (not site content)
      }
      // After normalize, an entry with ".." segments that leaves siteDir fails startsWith and is
      // skipped.
      Path target = siteDir.resolve(rel).normalize();
      if (!target.startsWith(siteDir)) {
        log.warn("demo '{}' entry '{}' escapes the site folder — skipped", demoId, rel);
        continue;
      }
      try {
        Files.createDirectories(target.getParent());
        try (InputStream in = resource.getInputStream()) {
          // When several classpath roots hold the same relative path, the last one copied wins.
          Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        copied++;
      } catch (IOException e) {
        throw new UncheckedIOException("copying demo entry " + rel + " for " + demoId, e);
      }
    }
    // An empty tree is an error, so install deletes the site it has just created.
    if (copied == 0) {
      throw new IllegalStateException("demo '" + demoId + "' has no bundled files on the classpath");
    }
    log.debug("copied {} file(s) for demo '{}'", copied, demoId);
  }

  /** The path relative to the {@code marker} folder, or {@code null} when it can't be resolved. */
  private static String relativePath(Resource resource, String marker) {
    try {
      String url = resource.getURL().toString();
      // The last occurrence is used, so any earlier text in the URL (for example a jar path)
      // doesn't shift the relative path.
      int idx = url.lastIndexOf(marker);
      return idx < 0 ? null : url.substring(idx + marker.length());
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Used only for log messages; falls back to the description when there is no URL.
   */
  private static String safeUri(Resource resource) {
    try {
      return resource.getURL().toString();
    } catch (IOException e) {
      return resource.getDescription();
    }
  }
}
