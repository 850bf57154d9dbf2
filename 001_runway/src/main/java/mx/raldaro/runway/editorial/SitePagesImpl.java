package mx.raldaro.runway.editorial;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import mx.raldaro.runway.authz.Permissions;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageAuthoringException;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.page.PageWriteService;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.InstallResult;
import mx.raldaro.runway.spi.model.StarterPage;
import mx.raldaro.runway.spi.service.AccessCheck;
import mx.raldaro.runway.spi.service.SitePages;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.web.ReservedPaths;

import org.springframework.stereotype.Component;

/// {@link SitePages}: the page façade a plugin installs starter pages through.
///
/// A starter page lands as a draft, then is either published or submitted for review, depending on what
/// [EditorialService#mayPublish(Site, boolean)] admits for the current caller.
@Component
public class SitePagesImpl implements SitePages {

  private final SiteStore sites;
  private final PageStore pages;
  private final PageWriteService writer;
  private final EditorialService editorial;
  private final AccessCheck access;

  /// Wire the stores, the write service, the editorial pipeline, and the access check a starter page lands through.
  public SitePagesImpl(SiteStore sites, PageStore pages, PageWriteService writer, EditorialService editorial, AccessCheck access) {
    this.sites = Objects.requireNonNull(sites, "sites");
    this.pages = Objects.requireNonNull(pages, "pages");
    this.writer = Objects.requireNonNull(writer, "writer");
    this.editorial = Objects.requireNonNull(editorial, "editorial");
    this.access = Objects.requireNonNull(access, "access");
  }

  @Override
  public Optional<String> pathOf(String siteId, String slug) {
    requireSafeId("site id", siteId);
    requireSafeId("slug", slug);
    // An unsafe id throws rather than yielding an empty result.
    return pages.find(siteId, slug).map(SitePagesImpl::defaultPath);
  }

  @Override
  public InstallResult install(String siteId, StarterPage starter) {
    requireSafeId("site id", siteId);
    Objects.requireNonNull(starter, "page");
    String slug = starter.slug();
    requireSafeId("slug", slug);
    String path = starter.path();
    // The path is vetted before the site lookup and the lock, so a bad path fails as an argument
    // error without touching storage.
    if (!PathSafety.isSafePagePath(path) || ReservedPaths.atEnumerationTime(path)) {
      throw new IllegalArgumentException("unsafe or reserved page path: " + path);
    }
    // The site is resolved once, outside the lock. A missing site is a state error, not an
    // argument error.
    Site site = sites.find(siteId).orElseThrow(() -> new IllegalStateException("no such site: " + siteId));
    // The existence check, the create and the editorial step all run under the per-page lock for this slug.
    return writer.withPageLock(siteId, slug, () -> installIfAbsent(siteId, site, slug, path, starter));
  }

  /// Refuse when the slug is already taken, else land the draft and walk it onward at the caller's editorial level.
  private InstallResult installIfAbsent(String siteId, Site site, String slug, String path, StarterPage starter) {
    Optional<Page> existing = pages.find(siteId, slug);
    if (existing.isPresent()) {
      return new InstallResult(InstallResult.Outcome.ALREADY_EXISTS, defaultPath(existing.get()), List.of());
    }
    Page draft = new Page(slug, path, Map.of(), List.of(), titles(starter, site), Map.of(), "",
        "_master", true, starter.noindex(), null, null);
    try {
      writer.create(siteId, draft, starter.html(), starter.logic());
    } catch (PageAuthoringException refused) {
      // A page created concurrently after the existence check is reported as already existing, not as a failure.
      if (!"already-exists".equals(refused.code())) {
        throw new IllegalStateException("the page '" + slug + "' could not be created: " + refused.getMessage(), refused);
      }
      // This reports the path of the page that won the race. If that page is gone again by now, it
      // reports the requested path.
      return new InstallResult(InstallResult.Outcome.ALREADY_EXISTS,
          pages.find(siteId, slug).map(SitePagesImpl::defaultPath).orElse(path), List.of());
    } catch (RuntimeException failed) {
      throw new IllegalStateException("the page '" + slug + "' could not be written", failed);
    }
    return applyEditorialLevel(site, slug, path);
  }

  /// Publishes the landed draft when the caller may, else submits it for review; when that step fails, the draft is deleted and the
  /// failure is rethrown.
  private InstallResult applyEditorialLevel(Site site, String slug, String path) {
    // The permission is read once and passed to both mayPublish and publish, so the decision to
    // publish and the publish itself see the same answer.
    boolean mayApprove = access.may(Permissions.APPROVE_PAGES.key());
    try {
      if (editorial.mayPublish(site, mayApprove)) {
        List<Finding> blocking = editorial.publish(site, slug, mayApprove);
        // Blocking findings leave the draft in place as DRAFT_BLOCKED. Only an exception deletes
        // it.
        return blocking.isEmpty()
            ? new InstallResult(InstallResult.Outcome.PUBLISHED, path, List.of())
            : new InstallResult(InstallResult.Outcome.DRAFT_BLOCKED, path, blocking);
      }
      editorial.submit(site, slug);
      return new InstallResult(InstallResult.Outcome.PENDING_REVIEW, path, List.of());
    } catch (RuntimeException refused) {
      // This still runs inside the per-page lock taken by install, so no other install of this
      // slug sees the draft before it is removed.
      writer.delete(site.id(), slug);
      throw new IllegalStateException(
          "the page '" + slug + "' could not be published or submitted, so it was not installed: " + refused.getMessage(), refused);
    }
  }

  /// The starter's own titles if it offered any, else the slug keyed by the site's default language.
  private static Map<String, String> titles(StarterPage starter, Site site) {
    if (!starter.titles().isEmpty()) {
      return starter.titles();
    }
    Locale language = site.defaultLocale();
    // For example, a site whose default locale is es-MX and a slug "about" give {"es": "about"}.
    return Map.of(language.getLanguage(), starter.slug());
  }

  /// The page's registered path, falling back to `/` plus its slug when it has none.
  private static String defaultPath(Page page) {
    // For example, slug "contact" with a null path gives "/contact".
    return page.path() != null ? page.path() : "/" + page.slug();
  }

  /// Reject a site id or slug that is null or not a safe identifier.
  private static void requireSafeId(String what, String value) {
    if (value == null || !PathSafety.isSafeId(value)) {
      throw new IllegalArgumentException("unsafe " + what + ": " + value);
    }
  }
}
