package mx.raldaro.runway.site;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StoreCache;
import mx.raldaro.runway.storage.YamlStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/// Durable, file-backed custody of [Site] bindings, one document per tenant.
///
/// Each tenant's binding lives in its own `sites/{siteId}/site.yml`, read and written through
/// the YAML store and cached per site.
@Component
public class SiteStore {

  private static final Logger log = LoggerFactory.getLogger(SiteStore.class);

  private static final String SITE_FILE = "site.yml";

  private final StorageLayout layout;
  private final YamlStore store;

  /// Per-site binding cache; [#save] and [#evict] invalidate entries.
  private final StoreCache<String, Site> cache = new StoreCache<>(2048);

  /// Creates a store rooted at the layout's sites tree.
  ///
  /// @param layout the storage layout locating each tenant under `sites/`
  /// @param store the YAML store the bindings are read and written through
  public SiteStore(StorageLayout layout, YamlStore store) {
    this.layout = Objects.requireNonNull(layout, "layout");
    this.store = Objects.requireNonNull(store, "store");
  }

  /// Reads the binding for `id`.
  ///
  /// @param id tenant id; an unsafe id yields absent
  /// @return the stored binding, or empty when the tenant is unknown (or its file is not a
  ///     regular file)
  /// @throws UncheckedIOException if the file cannot be read
  public Optional<Site> find(String id) {
    // Reject an unsafe id before it reaches a path: it cannot name a legitimate tenant, and
    // rejecting it here keeps a crafted id (`..`, an absolute path) from resolving to a file
    // outside the tenants tree.
    if (!PathSafety.isSafeId(id)) {
      return Optional.empty();
    }
    // `load` returns null when there is no binding, which becomes an empty result here.
    return Optional.ofNullable(cache.get(id, this::load));
  }

  /// Every persisted tenant binding — the admin surface's list.
  ///
  /// A directory under `sites/` whose id is unsafe is skipped, mirroring [#find]'s rejection
  /// of unsafe ids; a directory whose `site.yml` cannot be read is also skipped with a
  /// warning, so one broken tenant cannot take the list down.
  ///
  /// @return every readable binding under the tenants tree, ordered by id; empty when no
  ///     tenants tree exists yet
  /// @throws UncheckedIOException if the tenants tree cannot be listed
  public List<Site> findAll() {
    var sitesRoot = layout.sites();
    // A missing tenants tree means no tenants yet, not an error.
    if (!Files.isDirectory(sitesRoot)) {
      return List.of();
    }
    try (Stream<Path> entries = Files.list(sitesRoot)) {
      // Unsafe directory names are dropped before `find` sees them, and each remaining id goes
      // through the same cache as `find`.
      return entries.filter(Files::isDirectory)
          .map(dir -> dir.getFileName().toString())
          .filter(PathSafety::isSafeId)
          .map(this::findForListing)
          .flatMap(Optional::stream)
          .sorted(Comparator.comparing(Site::id))
          .toList();
    } catch (IOException ex) {
      throw new UncheckedIOException("listing sites under " + sitesRoot, ex);
    }
  }

  /// Every safe tenant id found by the directory scan, without reading each site's binding.
  /// Unsafe directory names are skipped exactly as [#findAll] skips them.
  ///
  /// @return every safe tenant id directory under `sites/`, sorted; empty when the tree does not
  ///     exist
  /// @throws UncheckedIOException if the tenants tree cannot be listed
  public List<String> ids() {
    var sitesRoot = layout.sites();
    if (!Files.isDirectory(sitesRoot)) {
      return List.of();
    }
    try (Stream<Path> entries = Files.list(sitesRoot)) {
      return entries.filter(Files::isDirectory)
          .map(dir -> dir.getFileName().toString())
          .filter(PathSafety::isSafeId)
          .sorted()
          .toList();
    } catch (IOException ex) {
      throw new UncheckedIOException("listing sites under " + sitesRoot, ex);
    }
  }

  /// Persists `site`'s binding, replacing any existing one.
  ///
  /// @param site the binding to persist
  ///
  /// @throws UncheckedIOException if the file cannot be written
  public void save(Site site) {
    Objects.requireNonNull(site, "site");
    try {
      // The cache is invalidated only after the write succeeds. Invalidating first would let a
      // concurrent read reload the old file and cache it again. A failed write leaves the cached
      // entry as it was.
      store.write(siteFile(site.id()), site);
    } catch (IOException ex) {
      throw new UncheckedIOException("writing site " + site.id(), ex);
    }
    cache.invalidate(site.id());
  }

  /// Whether `id` has a stored binding. An unsafe id never resolves (see [#find]).
  ///
  /// @param id tenant id
  /// @return `true` when a binding file exists for `id`
  public boolean exists(String id) {
    // Checked against the file itself, bypassing the cache; an unsafe id short-circuits before any
    // path is built.
    return PathSafety.isSafeId(id) && store.exists(siteFile(id));
  }

  /// Drops the cached binding for `id` after its site tree changed outside [#save]. A null
  /// id is ignored.
  ///
  /// @param id the site id
  public void evict(String id) {
    // A null id has no cache entry to drop.
    if (id != null) {
      cache.invalidate(id);
    }
  }

  /// Drops the cached binding of a changed site, so a change replayed from another cluster node
  /// (which wrote the file there) is read afresh here before anything re-reads the site.
  ///
  /// @param event the change
  @EventListener
  @Order(Ordered.HIGHEST_PRECEDENCE)
  public void onSiteChanged(SiteChangedEvent event) {
    evict(event.siteId());
  }

  private Optional<Site> findForListing(String id) {
    try {
      // `find` throws `UncheckedIOException` when `load` cannot read the file; that is caught here
      // for this one tenant.
      return find(id);
    } catch (UncheckedIOException ex) {
      // One corrupt tenant file must not blank the whole list; the warning is the signal.
      log.warn("Site '{}' is left out of the list: {}", id, ex.getMessage());
      return Optional.empty();
    }
  }

  private Site load(String id) {
    var file = siteFile(id);
    try {
      // Attributes are read following symlinks; a directory or other non-regular entry named
      // `site.yml` counts as no binding.
      if (!Files.readAttributes(file, BasicFileAttributes.class).isRegularFile()) {
        return null;
      }
      // A file the YAML store reads as empty is also treated as no binding.
      return store.read(file, Site.class).orElse(null);
    } catch (NoSuchFileException ex) {
      // A missing file is an unknown tenant, not a failure.
      return null;
    } catch (IOException ex) {
      throw new UncheckedIOException("reading site " + id, ex);
    }
  }

  private Path siteFile(String id) {
    return layout.siteDir(id).resolve(SITE_FILE);
  }
}
