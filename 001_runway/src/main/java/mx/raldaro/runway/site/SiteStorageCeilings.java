package mx.raldaro.runway.site;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/// Per-site storage ceilings for each site's `static/` tree.
///
/// A site's ceiling is its own stored value in the platform settings when present (0 bytes
/// means unlimited); otherwise [the default][#defaultBytes] applies, set with
/// `runway.static-files.default-max-bytes`, where 0 also means unlimited.
///
/// Usage is measured by walking the site's `static/` tree and cached for
/// [#USAGE_TTL_SECONDS] seconds. For a limited site the check and the write run under a
/// per-site monitor on a fresh measurement, so concurrent writes to one site cannot both pass
/// on the same used size, and one site never blocks another's writes. Every write, limited or
/// not, drops the cached usage afterward.
@Component
public class SiteStorageCeilings {

  /// Where a ceiling came from — the site's own value or the deployment default.
  public enum Source { SITE, DEFAULT }

  /// A site's effective ceiling: the bytes and where they came from. `bytes` of 0 means
  /// unlimited.
  ///
  /// @param bytes the ceiling in bytes, 0 meaning unlimited
  /// @param source where the ceiling came from
  public record Ceiling(long bytes, Source source) {

    /// Whether a real limit applies — false when the value is 0 (unlimited), whatever the
    /// source.
    public boolean limited() {
      // A negative value also reads as unlimited here, though `of` clamps both sources to 0 or
      // above before building a ceiling.
      return bytes > 0;
    }
  }

  /// A write refused because it would carry the site's storage tree over its ceiling.
  public static final class OverCeiling extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    private final long usedBytes;
    private final long ceilingBytes;

    OverCeiling(String siteId, long usedBytes, long incoming, long ceilingBytes) {
      // The reported total is the used size plus the net growth, since `write` passes `incoming -
      // replaced`: used 900, incoming 150, replaced 50 gives "would use 1000".
      super("site '" + siteId + "' would use " + (usedBytes + incoming)
          + " bytes, over its storage ceiling of " + ceilingBytes + " bytes");
      this.usedBytes = usedBytes;
      this.ceilingBytes = ceilingBytes;
    }

    /// Bytes the site's storage tree already uses.
    public long usedBytes() {
      return usedBytes;
    }

    /// The site's ceiling in bytes.
    public long ceilingBytes() {
      return ceilingBytes;
    }
  }

  /// Property key naming the fleet-wide default ceiling in bytes; 0 (unset) means unlimited.
  public static final String DEFAULT_KEY = "runway.static-files.default-max-bytes";

  /// Seconds a measured usage total is cached before the tree is measured again.
  static final long USAGE_TTL_SECONDS = 30;

  /// The site-relative storage tree the ceiling accounts.
  private static final String ROOT = "static";

  private final PlatformSettingsStore platform;
  private final StorageLayout layout;
  private final long defaultBytes;

  /**
   * One monitor per site id, kept for the life of the component, so every writer of one site
   * synchronizes on the same object.
   */
  private final ConcurrentMap<String, Object> locks = new ConcurrentHashMap<>();
  /**
   * Bounded to 4096 sites; an evicted or expired entry only costs a re-measure on the next read.
   */
  private final Cache<String, Long> usage =
      Caffeine.newBuilder().maximumSize(4096).expireAfterWrite(Duration.ofSeconds(USAGE_TTL_SECONDS)).build();

  /// Creates the ceilings over the platform settings and the storage layout.
  ///
  /// @param platform the platform settings, holding the stored per-site ceilings
  /// @param layout the storage layout locating each site's tree
  /// @param defaultBytes the fleet-wide default ceiling in bytes; 0 means unlimited
  public SiteStorageCeilings(PlatformSettingsStore platform, StorageLayout layout,
      @Value("${" + DEFAULT_KEY + ":0}") long defaultBytes) {
    this.platform = platform;
    this.layout = layout;
    // A negative configured default is clamped to 0, so it means unlimited.
    this.defaultBytes = Math.max(0, defaultBytes);
  }

  /// The effective ceiling for `siteId` — its stored ceiling (0 = unlimited) when present,
  /// otherwise the default.
  ///
  /// @param siteId the site id
  /// @return the effective ceiling and its source
  public Ceiling of(String siteId) {
    // A stored value, even 0, wins over the default; only an absent entry falls back to it.
    var own = platform.get().siteStorageCeilings().get(siteId);
    // A negative stored value is clamped to 0, which makes the site unlimited.
    return own != null
        ? new Ceiling(Math.max(0, own), Source.SITE)
        : new Ceiling(defaultBytes, Source.DEFAULT);
  }

  /// The fleet-wide default ceiling in bytes (0 = unlimited).
  ///
  /// @return the default ceiling in bytes
  public long defaultBytes() {
    return defaultBytes;
  }

  /// Bytes the site's storage tree currently uses — measured on first use and cached for
  /// [#USAGE_TTL_SECONDS] seconds. Writes and [#changed] drop the cached entry.
  ///
  /// @param siteId the site id
  /// @return the tree's byte size
  public long usedBytes(String siteId) {
    // On a miss the tree is walked once for the key, and a concurrent reader of the same site
    // waits for that result.
    return usage.get(siteId, this::measure);
  }

  /// Runs `write` behind the site's ceiling. Unlimited sites run it without a check. Limited
  /// sites measure the tree and refuse when the write would carry the site over its ceiling,
  /// counting `incoming` bytes in place of the bytes of the file being overwritten; a write
  /// that does not grow the tree is never refused. The check and the write run under the
  /// site's monitor. The cached usage is dropped after every write.
  ///
  /// @param siteId the site id
  /// @param incoming the bytes the write brings
  /// @param sizeOfReplaced size of the file being overwritten, in bytes; 0 when there is none
  /// @param write the write to run when the ceiling allows it
  /// @throws OverCeiling when the write would carry the site over its ceiling
  /// @throws IOException propagated from the write
  public void write(String siteId, long incoming, LongSupplier sizeOfReplaced, Write write)
      throws IOException {
    var ceiling = of(siteId);
    // Unlimited sites skip the monitor and the walk entirely, so their writes never wait on
    // another writer.
    if (!ceiling.limited()) {
      try {
        write.run();
      } finally {
        // Invalidated in `finally` so a write that fails partway still forces a re-measure.
        usage.invalidate(siteId);
      }
      return;
    }

    // `computeIfAbsent` hands every caller the same monitor for this site id; other sites use
    // other monitors.
    synchronized (locks.computeIfAbsent(siteId, k -> new Object())) {
      // Measured directly rather than through the cache, whose value may be up to 30 seconds old.
      var used = measure(siteId);
      // Read under the monitor so the replaced size matches the tree just measured; a negative
      // answer counts as 0.
      var replaced = Math.max(0, sizeOfReplaced.getAsLong());
      // Only growth is checked, so a same-size or shrinking write passes even on a site already
      // over its ceiling. With ceiling 1000, used 900 and a 200-byte file replaced, 250 incoming
      // gives 950 and passes, while 350 gives 1050 and is refused; landing exactly on the ceiling
      // passes.
      if (incoming > replaced && used - replaced + incoming > ceiling.bytes()) {
        // A refused write leaves the tree unchanged, so the fresh measurement is kept for
        // `usedBytes` readers.
        usage.put(siteId, used);
        throw new OverCeiling(siteId, used, incoming - replaced, ceiling.bytes());
      }
      try {
        write.run();
      } finally {
        usage.invalidate(siteId); // the next read re-measures
      }
    }
  }

  /// Drops the usage cache for `siteId` after a mutation that changed its storage tree outside
  /// [#write]. The next read re-measures.
  ///
  /// @param siteId the site id
  public void changed(String siteId) {
    usage.invalidate(siteId);
  }

  /// Drops the usage cache of the site any [SiteChangedEvent] names, so the next read
  /// re-measures.
  ///
  /// @param event the site change
  @EventListener
  @Order(KernelEventOrder.STORES)
  public void onSiteChanged(SiteChangedEvent event) {
    usage.invalidate(event.siteId());
  }

  /// Sums the sizes of every regular file under `{siteDir}/static`, without following
  /// symlinks. A missing tree counts as 0; entries that cannot be visited are skipped.
  long measure(String siteId) {
    var root = layout.siteDir(siteId).resolve(ROOT);
    // A missing root, a regular file or a symlink in place of `static` counts as 0 bytes.
    if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
      return 0;
    }
    // A mutable holder the visitor can add to; the walk itself runs on this thread.
    var total = new AtomicLong();
    try {
      // Without `FOLLOW_LINKS` the walk does not follow symlinks: a link is visited with its own
      // attributes, is not a regular file, and its target's bytes are never counted.
      Files.walkFileTree(root, new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
          if (attrs.isRegularFile()) {
            total.addAndGet(attrs.size());
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException failed) {
          // An entry that cannot be read contributes 0 bytes, so the total can come out lower than
          // the real size.
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException ignored) {
      // A failed walk counts whatever was walked.
    }
    // After a failed walk this is the partial sum and can undercount.
    return total.get();
  }

  /// A site write that can fail on disk — the shape [#write] admits behind the ceiling.
  @FunctionalInterface
  public interface Write {

    /// Performs the write.
    ///
    /// @throws IOException when the filesystem refuses the write
    void run() throws IOException;
  }
}
