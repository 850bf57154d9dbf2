package mx.raldaro.runway.page;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import mx.raldaro.runway.event.HostWriteScope;
import mx.raldaro.runway.log.SiteLogService;
import mx.raldaro.runway.storage.AtomicFiles;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.YamlStore;
import mx.raldaro.runway.web.TemplateCacheService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The page write surface. It writes a page's files — {@code <slug>.html} for the
 * body, {@code <slug>.th.xml} for the logic, and {@code <slug>.meta.yml} for the
 * {@link Page} metadata (whose {@code template} names the master) — under the
 * site's {@code templates/} directory.
 *
 * <p>Each write is {@code AtomicFiles}-durable and applied under a per-page
 * striped lock; after every mutation the page's caches are evicted, through a
 * {@link PageChangedEvent} when an event publisher is wired and directly via
 * {@link PageStore#evict} and {@link TemplateCacheService#evictPage} otherwise.
 * A logic file may not be written without the master it names.
 */
@Component
public class PageWriteService {

  private static final String TEMPLATES_DIR = "templates";
  private static final String META = ".meta.yml";
  private static final String HTML = ".html";
  private static final String THXML = ".th.xml";

  private final StorageLayout layout;
  private final YamlStore store;
  private final PageStore pages;
  private final TemplateCacheService templateCache;
  private final PageAuthoringValidator validator;
  private final ApplicationEventPublisher events;
  private final SiteLogService siteLog;
  private final PendingRevisionStore pending;

  /** The striped per-page write locks, so a page's body+logic+meta update never
   *  interleaves with another writer touching the same page. */
  private final Object[] pageLocks = createLocks(64);

  /** Constructor without event publisher or site log: cache eviction is direct
   *  and synchronous, and nothing is audited. */
  public PageWriteService(
      StorageLayout layout,
      YamlStore store,
      PageStore pages,
      TemplateCacheService templateCache,
      PageAuthoringValidator validator) {
    this(layout, store, pages, templateCache, validator, null, null);
  }

  /**
   * The container constructor — the {@link ApplicationEventPublisher} turns each
   * mutation's cache eviction into a {@link PageChangedEvent}, and the
   * {@link SiteLogService}, when present, records the audit entries.
   */
  @Autowired
  public PageWriteService(
      StorageLayout layout,
      YamlStore store,
      PageStore pages,
      TemplateCacheService templateCache,
      PageAuthoringValidator validator,
      ApplicationEventPublisher events,
      SiteLogService siteLog) {
    this.layout = Objects.requireNonNull(layout, "layout");
    this.store = Objects.requireNonNull(store, "store");
    this.pages = Objects.requireNonNull(pages, "pages");
    this.templateCache = Objects.requireNonNull(templateCache, "templateCache");
    this.validator = Objects.requireNonNull(validator, "validator");
    this.events = events;
    this.siteLog = siteLog;
    this.pending = new PendingRevisionStore(layout, store);
  }

  /** The site's pending-revision store — the pending revision and review state. */
  public PendingRevisionStore pending() {
    return pending;
  }

  /**
   * Runs {@code action} inside a host write scope under the page's striped lock —
   * the same lock {@link #delete}, {@link #setDraft} and the file writes take.
   */
  public <T> T withPageLock(String siteId, String slug, Supplier<T> action) {
    // The host write scope opens before the lock and closes after it is released, so it covers the
    // whole locked action, including an exception thrown from it.
    try (HostWriteScope scope = HostWriteScope.enter()) {
      synchronized (lockFor(siteId, slug)) {
        return action.get();
      }
    }
  }

  /**
   * True when the current thread holds this page's striped lock — lets a write
   * that runs inside {@link #withPageLock} check that it is under the lock
   * without acquiring it.
   */
  public boolean isPageLockHeldByCurrentThread(String siteId, String slug) {
    // This tests the stripe monitor. It is also true when the thread holds the lock for another
    // page whose key maps to the same stripe.
    return Thread.holdsLock(lockFor(siteId, slug));
  }

  /** Saves content of an existing page as its pending revision, leaving the
   *  live files untouched. */
  public void saveRevision(String siteId, Page page, String html, String thxml) {
    String slug = requireSlug(page);
    Objects.requireNonNull(html, "html");
    // A revision can be saved only for a page whose live files are found. New pages go through
    // create or save.
    if (pages.find(siteId, slug).isEmpty()) {
      throw new PageAuthoringException("no-such-page", "no such page: " + slug);
    }
    // Validation and the master check run before the lock is taken, so a rejected revision leaves
    // the pending files untouched.
    validator.validate(siteId, page);
    requireMasterIfLogic(templatesDir(siteId), page, thxml);
    // Only the pending write is locked. No host write scope is entered and no cache is evicted,
    // because the live files do not change.
    synchronized (lockFor(siteId, slug)) {
      pending.writeRevision(siteId, page, html, thxml);
    }
  }

  /** A full live write: validates the page, writes its files and audits the save. */
  public void save(String siteId, Page page, String html, String thxml) {
    String slug = requireSlug(page);
    Objects.requireNonNull(html, "html");
    validator.validate(siteId, page);
    Path templates = templatesDir(siteId);
    requireMasterIfLogic(templates, page, thxml);
    doWrite(siteId, slug, templates, page, html, thxml);
    // The audit runs only after doWrite returns, so a failed write is never audited. It runs
    // outside the page lock.
    audit(siteId, slug, "page.saved");
  }

  /** Creates a brand-new page (no existing page with that slug) — see {@link #save}. */
  public void create(String siteId, Page page, String html, String thxml) {
    String slug = requireSlug(page);
    // Only the metadata file is checked. Leftover body or logic files without metadata do not
    // block creation and are overwritten.
    if (Files.exists(resolve(templatesDir(siteId), slug + META))) {
      throw new PageAuthoringException("already-exists", "a page already exists: " + slug);
    }
    save(siteId, page, html, thxml);
  }

  /** True when the page carries pending editorial work (its pending directory exists). */
  public boolean hasPendingWork(String siteId, String slug) {
    return PathSafety.isSafeId(siteId) && PathSafety.isSafeId(slug) && pending.exists(siteId, slug);
  }

  /** Deletes a page's files; returns {@code false} when the ids are unsafe or the
   *  page metadata was absent. Discards any pending work with the page, except
   *  for preview scratch pages. */
  public boolean delete(String siteId, String slug) {
    if (!PathSafety.isSafeId(siteId) || !PathSafety.isSafeId(slug)) {
      return false;
    }
    Path templates = templatesDir(siteId);
    boolean removed;
    try (HostWriteScope scope = HostWriteScope.enter()) {
      synchronized (lockFor(siteId, slug)) {
        try {
          // The metadata deletion alone decides the return value. Body and logic are still deleted
          // when it was absent.
          removed = store.delete(resolve(templates, slug + META));
          Files.deleteIfExists(resolve(templates, slug + HTML));
          Files.deleteIfExists(resolve(templates, slug + THXML));
          // Scratch slugs skip the discard, so deleting a preview page never touches a pending
          // directory of the same name.
          if (!slug.startsWith("rw-preview-")) {
            pending.discard(siteId, slug);
          }
        } catch (IOException exception) {
          throw new UncheckedIOException("deleting page " + siteId + "/" + slug, exception);
        }
        // Evicted only after a successful delete.
        evict(siteId, slug);
      }
      // The audit is still inside the host write scope but after the lock is released.
      if (removed) {
        audit(siteId, slug, "page.deleted");
      }
    }
    return removed;
  }

  /**
   * Records a page mutation's audit entry in the site log, attributed to the
   * current authentication (or {@code system}), with the slug as the target.
   * No-op without a site log and for preview scratch pages ({@code rw-preview-*}).
   */
  private void audit(String siteId, String slug, String action) {
    if (siteLog == null || slug.startsWith("rw-preview-")) {
      return;
    }
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    String actor = auth != null ? auth.getName() : "system";
    siteLog.audit(siteId, actor, action, slug);
  }

  /**
   * Renames a page to a new slug by deleting the old files and saving them under
   * the new slug. The target must be a safe, unreserved, unused slug, and any
   * pending editorial work must be resolved first. When the save fails, the old
   * files are written back before the failure propagates.
   */
  public void rename(String siteId, String fromSlug, String toSlug) {
    Page from =
        pages.find(siteId, fromSlug).orElseThrow(
            () -> new PageAuthoringException("no-such-page", "no page to rename: " + fromSlug));
    if (toSlug == null || !PathSafety.isSafeId(toSlug) || toSlug.startsWith("rw-preview-")) {
      throw new PageAuthoringException("unsafe-slug", "unsafe or reserved target id: " + toSlug);
    }
    if (Files.exists(resolve(templatesDir(siteId), toSlug + META))) {
      throw new PageAuthoringException("already-exists", "a page already exists: " + toSlug);
    }
    // Checked before the delete because delete discards the old slug's pending directory. Without
    // this check, pending work would be lost silently.
    if (pending.exists(siteId, fromSlug)) {
      throw new PageAuthoringException(
          "review-pending",
          "the page has pending editorial work; resolve it before renaming: " + fromSlug);
    }
    // Body and logic are captured before anything is removed, because the rollback rewrites them.
    // A missing body aborts with nothing deleted.
    String html =
        readBody(siteId, fromSlug)
            .orElseThrow(() -> new PageAuthoringException("no-such-page", "page body missing: " + fromSlug));
    String thxml = readLogic(siteId, fromSlug).orElse(null);
    // The path follows the slug only when it was derived from it ("/" + slug).
    String toPath = ("/" + fromSlug).equals(from.path()) ? "/" + toSlug : from.path();
    Page to = from.renamedTo(toSlug, toPath);
    try (HostWriteScope scope = HostWriteScope.enter()) {
      // The outer scope spans delete, save and rollback. The result of delete is not checked.
      delete(siteId, fromSlug);
      try {
        save(siteId, to, html, thxml);
      } catch (RuntimeException writeFailure) {
        // Restore the old files (captured before the delete) before propagating.
        doWrite(siteId, fromSlug, templatesDir(siteId), from, html, thxml);
        throw writeFailure;
      }
    }
  }

  /**
   * Writes a scratch page — a preview source under the reserved
   * {@code rw-preview-} slug prefix. It is neither validated nor audited.
   */
  public void writeScratch(String siteId, Page page, String html, String thxml) {
    String slug = requireSlug(page);
    Objects.requireNonNull(html, "html");
    // audit and evict both branch on this prefix. Scratch writes are therefore never audited and
    // always evicted directly.
    if (!slug.startsWith("rw-preview-")) {
      throw new PageAuthoringException("reserved-slug",
          "a scratch page must use the reserved 'rw-preview-' prefix");
    }
    doWrite(siteId, slug, templatesDir(siteId), page, html, thxml);
  }

  /**
   * Sets a page's draft flag under the page's lock; no-op (and no eviction)
   * when already at the requested value.
   */
  public void setDraft(String siteId, String slug, boolean draft) {
    boolean flipped =
        withPageLock(siteId, slug, () -> {
          Page current =
              pages.find(siteId, slug)
                  .orElseThrow(() -> new PageAuthoringException("no-such-page", "no such page: " + slug));
          // An unchanged flag returns before the write, so there is no eviction and no audit.
          if (current.draft() == draft) {
            return false;
          }
          Page updated = current.withDraft(draft);
          // Publishing re-runs the validator: an intervening edit may have turned
          // the page invalid while it was draft. Unpublishing never does.
          if (!draft) {
            validator.validate(siteId, updated);
          }
          try {
            store.write(resolve(templatesDir(siteId), slug + META), updated.withoutSlug());
          } catch (IOException exception) {
            throw new UncheckedIOException("setting draft on " + siteId + "/" + slug, exception);
          }
          evict(siteId, slug);
          return true;
        });
    // Audited outside the page lock: page.published / page.unpublished.
    if (flipped) {
      audit(siteId, slug, draft ? "page.unpublished" : "page.published");
    }
  }

  /** Convenience view — the page body, or empty when absent. */
  public Optional<String> readBody(String siteId, String slug) {
    return readSource(siteId, slug, HTML);
  }

  /** Convenience view — the page logic, or empty when absent. */
  public Optional<String> readLogic(String siteId, String slug) {
    return readSource(siteId, slug, THXML);
  }

  /** Writes a page's files inside a host write scope under the page's striped
   *  lock, then evicts its caches. A blank logic removes the logic file. */
  private void doWrite(String siteId, String slug, Path templates, Page page, String html, String thxml) {
    try (HostWriteScope scope = HostWriteScope.enter()) {
    synchronized (lockFor(siteId, slug)) {
      try {
        // Creates templates/ on the first write to a site.
        Files.createDirectories(templates);
        // Body, then logic, then metadata. Each file is atomic alone, but the set is not. Writing
        // metadata last means create's existence check sees the page only once body and logic are
        // written.
        AtomicFiles.write(resolve(templates, slug + HTML), html.getBytes(StandardCharsets.UTF_8));
        Path logic = resolve(templates, slug + THXML);
        // Null or blank logic deletes the file, so logic dropped by an edit does not survive the
        // save.
        if (thxml != null && !thxml.isBlank()) {
          AtomicFiles.write(logic, thxml.getBytes(StandardCharsets.UTF_8));
        } else {
          Files.deleteIfExists(logic);
        }
        store.write(resolve(templates, slug + META), page.withoutSlug());
      } catch (IOException exception) {
        throw new UncheckedIOException("writing page " + siteId + "/" + slug, exception);
      }
      // Reached only when all three writes succeeded. An IOException skips eviction.
      evict(siteId, slug);
    }
    }
  }

  private static Object[] createLocks(int stripes) {
    Object[] locks = new Object[stripes];
    for (int i = 0; i < stripes; i++) {
      locks[i] = new Object();
    }
    return locks;
  }

  private Object lockFor(String siteId, String slug) {
    // The stripe is chosen by the (siteId, slug) compound key.
    return pageLocks[Math.floorMod(PathSafety.compoundKey(siteId, slug).hashCode(), pageLocks.length)];
  }

  /** A page that authors logic must name an existing master. */
  private void requireMasterIfLogic(Path templates, Page page, String thxml) {
    if (thxml == null || thxml.isBlank()) {
      return;
    }
    // Only the master's .html is required. Its own logic or metadata is not checked.
    Path masterHtml = PathSafety.resolveConfined(templates, page.template() + HTML);
    if (!Files.isRegularFile(masterHtml)) {
      throw new PageAuthoringException(
          "missing-master", "the master '" + page.template() + "' does not exist");
    }
  }

  private Optional<String> readSource(String siteId, String slug, String suffix) {
    if (!PathSafety.isSafeId(siteId) || !PathSafety.isSafeId(slug)) {
      return Optional.empty();
    }
    Path file = resolve(templatesDir(siteId), slug + suffix);
    try {
      return Files.isRegularFile(file)
          ? Optional.of(Files.readString(file, StandardCharsets.UTF_8))
          : Optional.empty();
    } catch (IOException exception) {
      throw new UncheckedIOException("reading source " + siteId + "/" + slug + suffix, exception);
    }
  }

  /**
   * Invalidates the page's page and template caches: published as a
   * {@link PageChangedEvent} when the event publisher is wired, applied
   * directly otherwise. Preview scratch slugs are always evicted directly and
   * never published.
   */
  private void evict(String siteId, String slug) {
    // Without a publisher, eviction runs synchronously in the calling thread, still inside the
    // page lock.
    if (events != null && !slug.startsWith("rw-preview-")) {
      events.publishEvent(new PageChangedEvent(siteId, slug));
    } else {
      pages.evict(siteId, slug);
      templateCache.evictPage(siteId, slug);
    }
  }

  private Path templatesDir(String siteId) {
    if (!PathSafety.isSafeId(siteId)) {
      throw new PageAuthoringException("unsafe-slug", "unsafe tenancy id: " + siteId);
    }
    return layout.siteDir(siteId).resolve(TEMPLATES_DIR);
  }

  private static Path resolve(Path templates, String fileName) {
    return PathSafety.resolveConfined(templates, fileName);
  }

  private static String requireSlug(Page page) {
    Objects.requireNonNull(page, "page");
    // Only null is rejected here. Id safety is checked later, when paths are resolved.
    if (page.slug() == null) {
      throw new PageAuthoringException("unsafe-slug", "the page has no slug");
    }
    return page.slug();
  }

}
