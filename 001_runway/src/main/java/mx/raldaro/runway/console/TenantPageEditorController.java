/*
 * Serves the tenant page editor: a GET that fills the editor model and a POST that saves the
 * edited page through the editorial workflow. The edit method loads the live page and opens a
 * pending revision in its place when one exists. Both paths end in populate, which builds every
 * model attribute the editor template reads. The save method turns the form into a candidate page
 * and passes it to EditorialService.save. A blocked save re-renders the editor with the operator's
 * input; every other outcome redirects back to the editor with a flash message. Findings shown in
 * the editor combine the quality inspection with the path advisories computed here.
 */
package mx.raldaro.runway.console;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.authz.AuthzExpressions;
import mx.raldaro.runway.content.PathOwnership;
import mx.raldaro.runway.editorial.EditorialException;
import mx.raldaro.runway.editorial.EditorialService;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageAuthoringException;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.page.PageWriteService;
import mx.raldaro.runway.quality.PageQualityService;
import mx.raldaro.runway.quality.QualityGate;
import mx.raldaro.runway.quality.QualityReport;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteParamsService;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteViews;
import mx.raldaro.runway.web.DraftRenderer;

import org.springframework.context.MessageSource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * The SSR page editor.
 *
 * <p>Saving may not publish: in a reviewed tenancy a non-approver's save is held as a pending revision;
 * see {@link EditorialService}.
 */
@Controller
public class TenantPageEditorController {

  /**
   * Used only when the draft render in inspect throws, so the failure is logged while the editor
   * still opens.
   */
  private static final org.slf4j.Logger log =
      org.slf4j.LoggerFactory.getLogger(TenantPageEditorController.class);

  private final SiteResolver siteResolver;
  private final PageStore pages;
  private final PageWriteService writer;
  private final DraftRenderer draftRenderer;
  private final PageQualityService quality;
  private final PathOwnership pathOwnership;
  private final MessageSource messages;
  private final SiteParamsService siteParams;
  private final EditorialService editorial;
  /**
   * The gate inspects an unsaved candidate body and logic, while quality inspects a rendered saved
   * draft.
   */
  private final QualityGate gate;
  private final AuthzExpressions authz;

  /**
   * Message lookups go through the bean qualified as operatorAwareMessageSource, always at the
   * locale from LocaleContextHolder.
   */
  public TenantPageEditorController(
      SiteResolver siteResolver,
      PageStore pages,
      PageWriteService writer,
      DraftRenderer draftRenderer,
      PageQualityService quality,
      PathOwnership pathOwnership,
      @org.springframework.beans.factory.annotation.Qualifier("operatorAwareMessageSource")
          MessageSource messages,
      SiteParamsService siteParams,
      EditorialService editorial,
      QualityGate gate,
      AuthzExpressions authz) {
    this.siteResolver = siteResolver;
    this.pages = pages;
    this.writer = writer;
    this.draftRenderer = draftRenderer;
    this.quality = quality;
    this.pathOwnership = pathOwnership;
    this.messages = messages;
    this.siteParams = siteParams;
    this.editorial = editorial;
    this.gate = gate;
    this.authz = authz;
  }

  /** A quality finding localized to the operator's UI language, ready for the editor template. */
  public record FindingView(String severity, String code, String message) {}

  /** A page param row, with the site-level value it overrides (null when nothing is inherited). */
  public record ParamRow(String key, String value, String siteValue) {}

  /**
   * One row per page param, in the page map's order, with the site-params value it overrides so the
   * editor can show both.
   */
  static List<ParamRow> paramRows(Map<String, String> pageParams, Map<String, String> siteParamMap) {
    // Rows follow the page map's iteration order, and siteValue comes from a plain get, so keys
    // the site lacks give null; e.g. page {a=1} and site {a=2, b=3} give one row (a, 1, 2).
    java.util.List<ParamRow> rows = new ArrayList<>();
    pageParams.forEach((k, v) -> rows.add(new ParamRow(k, v, siteParamMap.get(k))));
    return rows;
  }

  /** The site-params keys this page does not override. */
  static List<Map.Entry<String, String>> inheritedParams(
      Map<String, String> pageParams, Map<String, String> siteParamMap) {
    // With the same example (page {a=1}, site {a=2, b=3}) this yields only b=3; Map.entry throws
    // NullPointerException on a null key or value, so the site map must hold neither.
    return siteParamMap.entrySet().stream()
        .filter(e -> !pageParams.containsKey(e.getKey()))
        .map(e -> java.util.Map.<String, String>entry(e.getKey(), e.getValue()))
        .toList();
  }

  /**
   * The tenancy is resolved before the lookup, so an unbound request fails with 400 and a missing
   * slug with 404.
   */
  @GetMapping("/__admin/pages/{slug}/edit")
  @PreAuthorize("@authz.may('EDIT_PAGES')")
  public String edit(@PathVariable String slug, org.springframework.ui.Model model) {
    Site site = boundTenancy();
    Page live =
        pages
            .find(site.id(), slug)
            .orElseThrow(
                () -> new org.springframework.web.server.ResponseStatusException(
                        org.springframework.http.HttpStatus.NOT_FOUND, "no such page"));

    // A pending revision, when present, decides which body, logic, findings and revisionKey the
    // form starts from.
    Optional<mx.raldaro.runway.page.PendingRevisionStore.Revision> pending =
        writer.pending().revision(site.id(), slug);
    if (pending.isPresent()) {
      // A pending revision is opened in place of the live page; `draft` is taken from the live page.
      mx.raldaro.runway.page.PendingRevisionStore.Revision rev = pending.get();
      // The form shows the revision's metadata but keeps the live page's draft flag.
      Page page = rev.page().withDraft(live.draft());
      // The revision's fingerprint becomes revisionKey, and the findings come from the gate run on
      // the revision's own html and thxml, with a null thxml shown as "".
      populate(
          model,
          site,
          live,
          page,
          rev.html(),
          rev.thxml() == null ? "" : rev.thxml(),
          candidateFindings(site, page, rev.html(), rev.thxml()),
          writer.pending().fingerprint(site.id(), slug));
    } else {
      // At rest the stored body and logic are used, and a missing one becomes "".
      String html = writer.readBody(site.id(), slug).orElse("");
      String logic = writer.readLogic(site.id(), slug).orElse("");
      // An empty revisionKey tells populate the live page is being edited, and the findings come
      // from inspect at the page's primary locale, which falls back to the site default locale.
      populate(
          model,
          site,
          live,
          live,
          html,
          logic,
          inspect(site, live, live.primaryLocale(site.defaultLocale())),
          "");
    }
    // The shared operator layout; the contentTemplate attribute set in populate selects the editor
    // inside it.
    return "operator/op-layout";
  }

  /**
   * @param page the metadata the form starts from: {@code live} at rest, the pending revision's metadata
   *     while one is open.
   * @param revisionKey the fingerprint of the revision under {@code page}, or {@code ""} when editing the
   *     live page outright.
   */
  private void populate(
      org.springframework.ui.Model model,
      Site site,
      Page live,
      Page page,
      String body,
      String logic,
      List<FindingView> findings,
      String revisionKey) {
    // The slug for every URL below comes from live, even when the form shows the revision.
    String slug = live.slug();

    model.addAttribute("page", page);
    // publishedOn is rendered as an ISO date in UTC, while when() formats review times in the
    // server's zone, so the two can fall on different days.
    model.addAttribute(
        "publishedOn",
        page.publishedAt() == null
            ? ""
            : DateTimeFormatter.ISO_LOCAL_DATE.format(page.publishedAt().atZone(ZoneOffset.UTC)));
    model.addAttribute("body", body);
    model.addAttribute("logic", logic);

    model.addAttribute("titleMap", page.title());
    model.addAttribute("descMap", page.description());
    model.addAttribute("localizedPathMap", page.localizedPaths());
    model.addAttribute("siteLocales", site.locales());
    model.addAttribute(
        "pageLocaleCodes", page.locales().stream().map(java.util.Locale::getLanguage).toList());
    // Fetched once, so the override rows and the inherited list come from the same site-params
    // snapshot.
    Map<String, String> siteParamMap = siteParams.get(site.id());
    model.addAttribute("paramEntries", paramRows(page.params(), siteParamMap));
    model.addAttribute("inheritedParams", inheritedParams(page.params(), siteParamMap));

    // Only a non-empty revisionKey counts as editing a revision; edit passes the fingerprint or
    // "", and save passes "" for a null key.
    boolean onRevision = !revisionKey.isEmpty();
    // While a pending revision is open, the preview renders the revision.
    model.addAttribute(
        "previewUrl", "/__admin/pages/" + slug + "/preview" + (onRevision ? "?revision=1" : ""));
    // The same preview in a new window.
    model.addAttribute(
        "previewWindowUrl",
        "/__admin/pages/" + slug + "/preview-window" + (onRevision ? "?revision=1" : ""));
    // Always without the revision query, so the live page can be previewed beside the revision.
    model.addAttribute("livePreviewUrl", "/__admin/pages/" + slug + "/preview");
    model.addAttribute("findings", findings);
  // The blocked save path sets "blocked" before calling populate; this only fills an empty list
  // when nothing was set, so the template can always read the attribute.
  if (!model.containsAttribute("blocked")) { model.addAttribute("blocked", java.util.List.<FindingView>of()); }
    // Read once and reused for savesAsRevision, canPublish and the mayApprove attribute.
    boolean mayApprove = authz.may("APPROVE_PAGES");
    // Status is always taken from the live page, not from the revision metadata shown in the form.
    mx.raldaro.runway.editorial.PageStatus status = editorial.status(site.id(), live);
    model.addAttribute("status", status);
    model.addAttribute("review", status.review());
    // when() turns a missing review or a missing timestamp into "".
    model.addAttribute(
        "reviewSubmittedAt",
        when(status.review() == null ? null : status.review().submittedAt()));
    model.addAttribute(
        "reviewReturnedAt",
        when(status.review() == null ? null : status.review().returnedAt()));
    model.addAttribute("editorialLevel", site.editorial().key());
    model.addAttribute("revisionKey", revisionKey);
    model.addAttribute("editingRevision", onRevision);
    // Whether a save is held as a pending revision instead of going live directly.
    model.addAttribute("savesAsRevision", !editorial.publishesDirectly(site, live, mayApprove));
    // Publishing needs all three conditions: the live page is still a draft, the editorial service
    // allows this user to publish, and the user holds DISABLE_PAGES.
    model.addAttribute("canPublish", live.draft() && editorial.mayPublish(site, mayApprove) && authz.may("DISABLE_PAGES"));
    // Submitting needs a tenancy that requires review, no review already awaiting, and something
    // to review: a draft page or a pending revision.
    model.addAttribute(
        "canSubmit",
        site.editorial().requiresReview()
            && !status.awaitingReview()
            && (live.draft() || status.hasRevision()));
    // Withdrawal is offered whenever a review record or a pending revision exists.
    model.addAttribute("canWithdraw", status.review() != null || status.hasRevision());
    model.addAttribute("mayApprove", mayApprove);

    // These three keys drive the op-layout view: the page heading, the inner template and its
    // script bundle.
    model.addAttribute("pageTitleKey", "op.pages.edit.title");
    model.addAttribute("contentTemplate", "operator/admin/page-editor");
    model.addAttribute("contentScripts", "operator/admin/page-editor");
  }

  /**
   * The submitted form replaces the page only through EditorialService, which decides whether it
   * goes live, is held as a revision, or is blocked.
   */
  @PostMapping("/__admin/pages/{slug}")
  @PreAuthorize("@authz.may('EDIT_PAGES')")
  public String save(
      @PathVariable String slug,
      @org.springframework.web.bind.annotation.ModelAttribute PageForm form,
      @org.springframework.web.bind.annotation.RequestParam(name = "revisionKey", required = false)
          String revisionKey,
      org.springframework.ui.Model model,
      org.springframework.web.servlet.mvc.support.RedirectAttributes redirect) {
    Site site = boundTenancy();
    Page existing =
        pages
            .find(site.id(), slug)
            .orElseThrow(
                () -> new org.springframework.web.server.ResponseStatusException(
                        org.springframework.http.HttpStatus.NOT_FOUND, "no such page"));
    // The candidate keeps the stored page's draft flag, so a save never changes draft state by
    // itself.
    Page candidate = form.toPage(slug, existing.draft());
    try {
      // revisionKey may be null when the form was opened on the live page; it is passed through
      // unchanged.
      EditorialService.SaveResult result =
          editorial.save(
              site, candidate, form.getHtml(), form.getThxml(), authz.may("APPROVE_PAGES"), revisionKey);
      switch (result.outcome()) {
        // No redirect here, so the operator's unsaved input stays in the re-rendered form.
        case BLOCKED -> {
          // Re-render the editor with its findings and the operator's unsaved input.
          model.addAttribute("blocked", localize(result.blocking()));
          // A null thxml from the form is shown as "", while the unchanged null still goes to the
          // gate below.
          String thxml = form.getThxml() == null ? "" : form.getThxml();
          // existing supplies the live state and URLs while the candidate fills the form; the
          // findings are recomputed from the submitted body, not the stored one.
          populate(
              model,
              site,
              existing,
              candidate,
              form.getHtml(),
              thxml,
              candidateFindings(site, candidate, form.getHtml(), form.getThxml()),
              revisionKey == null ? "" : revisionKey);
          // Added to the model rather than as a flash, because this response renders directly
          // instead of redirecting.
          model.addAttribute(
              "error",
              messages.getMessage(
                  "op.review.blocked.save",
                  null,
                  "Not saved: the page has quality errors.",
                  org.springframework.context.i18n.LocaleContextHolder.getLocale()));
          return "operator/op-layout";
        }
        // Arrow cases do not fall through, so this branch adds only the revision message.
        case SAVED_AS_REVISION -> {
          redirect.addFlashAttribute(
              "flash",
              messages.getMessage(
                  "op.review.savedAsRevision",
                  null,
                  "Saved as a pending revision. The live page is unchanged until it is approved.",
                  org.springframework.context.i18n.LocaleContextHolder.getLocale()));
        }
        // Every other outcome gets the plain saved message.
        default ->
            redirect.addFlashAttribute(
                "flash",
                messages.getMessage(
                    "op.pages.edit.saved",
                    null,
                    "Saved.",
                    org.springframework.context.i18n.LocaleContextHolder.getLocale()));
      }
    } catch (PageAuthoringException ex) {
      // The message key is built from the exception code, e.g. code "x" looks up op.pages.error.x,
      // and the exception text is the fallback.
      redirect.addFlashAttribute(
          "error",
          messages.getMessage(
              "op.pages.error." + ex.code(),
              null,
              ex.getMessage(),
              org.springframework.context.i18n.LocaleContextHolder.getLocale()));
    } catch (EditorialException ex) {
      // Editorial errors use the op.review.error prefix the same way.
      redirect.addFlashAttribute(
          "error",
          messages.getMessage(
              "op.review.error." + ex.code(),
              null,
              ex.getMessage(),
              org.springframework.context.i18n.LocaleContextHolder.getLocale()));
    }
    // All outcomes except BLOCKED end in this redirect, so the flash attributes reach the next GET
    // of the editor.
    return "redirect:/__admin/pages/" + slug + "/edit";
  }

  /** Render an instant in the server's zone for the status card. Empty when absent. */
  static String when(java.time.Instant instant) {
    // Minute precision in the server's default zone, e.g. an instant becomes text like 2000-01-01
    // 09:30 in that zone.
    return instant == null
        ? ""
        : java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .format(instant.atZone(java.time.ZoneId.systemDefault()));
  }

  /** The findings as views, with messages in the operator's UI language. */
  private List<FindingView> localize(final List<mx.raldaro.runway.spi.model.Finding> findings) {
    // The UI locale is read once for the whole list.
    java.util.Locale ui = org.springframework.context.i18n.LocaleContextHolder.getLocale();
    List<FindingView> views = new java.util.ArrayList<>(findings.size());
    for (mx.raldaro.runway.spi.model.Finding finding : findings) {
      // Severity is lowercased with Locale.ROOT so the template key is the same in every UI
      // language; the message uses key quality.<code>, falling back to the finding's own text.
      views.add(
          new FindingView(
              finding.severity().name().toLowerCase(java.util.Locale.ROOT),
              finding.code(),
              messages.getMessage(
                  "quality." + finding.code(), null, finding.message(), ui)));
    }
    return views;
  }

  /**
   * The findings for a candidate: the gate's inspection of the given body plus the path advisories.
   */
  private List<FindingView> candidateFindings(
      final Site site, final Page page, final String html, final String thxml) {
    // Findings are computed at the page's primary locale, falling back to the site default locale.
    java.util.Locale pageLocale = page.primaryLocale(site.defaultLocale());
    mx.raldaro.runway.quality.QualityReport report = gate.inspect(site, page, html, thxml, pageLocale);
    // Gate findings come first, then the path advisories.
    List<FindingView> views = new java.util.ArrayList<>(localize(report.findings()));
    views.addAll(pathAdvisories(site, page));
    return views;
  }

  /**
   * Findings for the page as saved: the quality inspection of its draft render plus the path advisories.
   */
  private List<FindingView> inspect(
      Site site, Page page, java.util.Locale pageLocale) {
    // Unlike candidateFindings, this inspects the rendered draft rather than the raw body.
    List<FindingView> views = new java.util.ArrayList<>();
    // Render the draft at the page's locale so the quality checks see the final document.
    String resolvedHtml = "";
    try {
      resolvedHtml = draftRenderer.render(site, page, pageLocale, "");
    } catch (RuntimeException ex) {
      log.warn("quality render failed for {}/{}", site.id(), page.slug(), ex);
      views.add(
          new FindingView(
              "error",
              "renderFailed",
              messages.getMessage(
                  "op.pages.edit.renderFailed",
                  null,
                  "The page could not be rendered.",
                  org.springframework.context.i18n.LocaleContextHolder.getLocale())));
    }
    // The site is converted with SiteViews.toView for the quality service.
    QualityReport report =
        quality.inspect(SiteViews.toView(site), page, pageLocale, resolvedHtml);
    views.addAll(localize(report.findings()));
    views.addAll(pathAdvisories(site, page));
    return views;
  }

  /**
   * Builds the URL-path advisories in a fixed order: i18nPath (info), then underscore,
   * improper-character, non-ASCII, shadowed-content and uppercase (warnings). Each kind appears at
   * most once, and its message argument is the first offending path.
   */
  private List<FindingView> pathAdvisories(final Site site, final Page page) {
    List<FindingView> views = new java.util.ArrayList<>();
    java.util.Locale ui = org.springframework.context.i18n.LocaleContextHolder.getLocale();
    // The current base path is the message argument.
    if (urlsNotLocalized(page, site)) {
      views.add(
          new FindingView(
              "info",
              "i18nPath",
              messages.getMessage(
                  "op.pages.quality.i18nPath",
                  new Object[] {page.path()},
                  "URLs are not localized — every language uses the same path. Set a per-locale Path (below) so each URL matches its content language.",
                  ui)));
    }
    // Underscores are allowed by IMPROPER_PATH_CHAR, so a path like /a_b triggers only this
    // warning.
    String underscored = underscoreInAnyPath(page);
    if (underscored != null) {
      views.add(
          new FindingView(
              "warning",
              "underscorePath",
              messages.getMessage(
                  "op.pages.quality.underscorePath",
                  new Object[] {underscored},
                  "The URL path uses underscores; prefer hyphens (-).",
                  ui)));
    }
    // Characters other than letters, digits and . _ ~ / - need percent-encoding.
    String improper = improperCharsInAnyPath(page);
    // One path can raise several of these: "/Sobre nós" has a space (improper), ó (non-ASCII) and
    // S (uppercase).
    if (improper != null) {
      views.add(
          new FindingView(
              "warning",
              "improperCharsPath",
              messages.getMessage(
                  "op.pages.quality.improperCharsPath",
                  new Object[] {improper},
                  "The URL path has characters that must be percent-encoded; use lowercase letters, numbers and hyphens (-).",
                  ui)));
    }
    // Accented or CJK letters work in URLs but are percent-encoded in links.
    String nonAscii = nonAsciiLetterInAnyPath(page);
    // Non-ASCII letters pass IMPROPER_PATH_CHAR, because \p{L} matches any Unicode letter, so this
    // is the only check that reports them.
    if (nonAscii != null) {
      views.add(
          new FindingView(
              "warning",
              "nonAsciiPath",
              messages.getMessage(
                  "op.pages.quality.nonAsciiPath",
                  new Object[] {nonAscii},
                  "The URL path uses non-ASCII letters; these work but are percent-encoded in links. A plain-ASCII slug is more portable.",
                  ui)));
    }
    // Checked at the default locale and every site locale: the page can shadow plugin content at any
    // of its localized paths.
    java.util.LinkedHashSet<java.util.Locale> advisoryLocales = new java.util.LinkedHashSet<>();
    advisoryLocales.add(site.defaultLocale());
    advisoryLocales.addAll(site.locales());
    // Claims are keyed by language and path joined with "|", e.g. "es|/acerca".
    java.util.Map<String, java.util.List<String>> claimsByPath =
        pathOwnership.claimsByPath(SiteViews.toView(site));
    for (java.util.Locale siteLocale : advisoryLocales) {
      String pagePath = page.pathFor(siteLocale);
      // A locale with no claim entry yields an empty list, so no finding.
      java.util.List<String> claims =
          claimsByPath.getOrDefault(siteLocale.getLanguage() + "|" + pagePath, List.of());
      if (!claims.isEmpty()) {
        views.add(
            new FindingView(
                "warning",
                "pathShadowsContent",
                messages.getMessage(
                    "op.pages.quality.pathShadowsContent",
                    new Object[] {pagePath, String.join(", ", claims)},
                    "This path is also served by plugin content ({1}). The page wins - that content is unreachable at {0} while this page keeps the path.",
                    ui)));
        // Iteration stops at the first locale whose path is claimed, so the finding names that
        // locale's path only.
        break; // one finding is enough
      }
    }
    // URLs are case-sensitive, so uppercase letters get a warning.
    String uppercased = uppercaseInAnyPath(page);
    // Character.isUpperCase covers non-ASCII capitals too, e.g. É.
    if (uppercased != null) {
      views.add(
          new FindingView(
              "warning",
              "uppercasePath",
              messages.getMessage(
                  "op.pages.quality.uppercasePath",
                  new Object[] {uppercased},
                  "The URL path has uppercase letters; URLs are case-sensitive, so prefer all-lowercase.",
                  ui)));
    }
    return views;
  }

  /**
   * The first page path that uses an underscore, or {@code null}. Checks the base path and every
   * per-locale path.
   */
  static String underscoreInAnyPath(Page page) {
    // The base path is checked first, then each localized path in the map's iteration order; null
    // paths are skipped.
    if (page.path() != null && page.path().indexOf('_') >= 0) return page.path();
    for (String localized : page.localizedPaths().values()) {
      if (localized != null && localized.indexOf('_') >= 0) return localized;
    }
    return null;
  }

  /** Matches any character other than letters, digits and {@code . _ ~ / -}. */
  private static final java.util.regex.Pattern IMPROPER_PATH_CHAR =
      java.util.regex.Pattern.compile("[^\\p{L}0-9._~/-]");

  /**
   * Same order as underscoreInAnyPath: base path first, then localized paths, with the first match
   * returned.
   */
  static String improperCharsInAnyPath(final Page page) {
    if (hasImproperChar(page.path())) return page.path();
    for (String localized : page.localizedPaths().values()) {
      if (hasImproperChar(localized)) return localized;
    }
    return null;
  }

  private static boolean hasImproperChar(final String path) {
    // find() succeeds on a single matching character anywhere in the path.
    return path != null && IMPROPER_PATH_CHAR.matcher(path).find();
  }

  /** The first path with a non-ASCII letter (accents, CJK, …), or {@code null}. Advisory only. */
  static String nonAsciiLetterInAnyPath(final Page page) {
    if (hasNonAsciiLetter(page.path())) return page.path();
    for (String localized : page.localizedPaths().values()) {
      if (hasNonAsciiLetter(localized)) return localized;
    }
    return null;
  }

  private static boolean hasNonAsciiLetter(final String path) {
    // Only letters above code point 127 count; non-ASCII symbols and digits are left to
    // IMPROPER_PATH_CHAR.
    return path != null
        && path.codePoints()
            .anyMatch(cp -> cp > 127 && Character.isLetter(cp));
  }

  /** The first page path with an uppercase letter, or {@code null}. An advisory, not an error. */
  static String uppercaseInAnyPath(final Page page) {
    // Returns the first path with any uppercase code point, base path first.
    if (hasUppercase(page.path())) return page.path();
    for (String localized : page.localizedPaths().values()) {
      if (hasUppercase(localized)) return localized;
    }
    return null;
  }

  private static boolean hasUppercase(final String path) {
    return path != null && path.codePoints().anyMatch(Character::isUpperCase);
  }

  /**
   * True when the page is localized but every locale serves the <strong>same</strong> URL as the
   * default locale. Single-locale pages are exempt (they have no other language to collide with).
   */
  static boolean urlsNotLocalized(final Page page, final Site site) {
    // A page with no locales is treated as serving only the site default locale, so it is exempt.
    List<java.util.Locale> pageLocales =
        page.locales().isEmpty() ? List.of(site.defaultLocale()) : page.locales();
    // One locale has nothing to collide with.
    if (pageLocales.size() <= 1) return false;
    // Every locale other than the default is compared with the default locale's path; e.g. en
    // (default) and es both resolving to /about gives true, while es resolving to /acerca gives
    // false.
    String defaultPath = page.pathFor(site.defaultLocale());
    return pageLocales.stream()
        .filter(loc -> !loc.equals(site.defaultLocale()))
        .allMatch(loc -> page.pathFor(loc).equals(defaultPath));
  }

  /**
   * Every handler resolves the tenancy first; without one the request fails with 400.
   */
  private Site boundTenancy() {
    return siteResolver
        .current()
        .orElseThrow(
            () -> new org.springframework.web.server.ResponseStatusException(
                org.springframework.http.HttpStatus.BAD_REQUEST, "no bound tenancy"));
  }
}
