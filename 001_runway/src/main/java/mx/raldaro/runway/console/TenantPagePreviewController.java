package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.raldaro.runway.page.LocaleUrls;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.page.PageWriteService;
import mx.raldaro.runway.page.PendingRevisionStore;
import mx.raldaro.runway.page.RenderModelBuilder;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteViews;
import mx.raldaro.runway.web.DraftRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.HtmlUtils;

/**
 * The editor's preview.
 *
 * <p>Two entry routes, one rendering. {@code GET} previews the page as
 * it stands — or, when {@code revision} is given and a revision is
 * pending, that revision — through the draft path
 * ({@link RenderModelBuilder} + {@link DraftRenderer}). {@code POST}
 * previews the UNSAVED document state straight from the editor's form:
 * stage it under a throwaway scratch slug, render it, then delete the
 * scratch page again.
 *
 * <p>Preview is noindex and non-cacheable ({@code X-Robots-Tag},
 * {@code no-store}) and the rendered draft is served with a
 * {@code sandbox allow-scripts} content security policy.
 *
 * <p>Gate: edit OR approve for the read-only views, edit for the
 * unsaved-draft preview.
 */
@Controller
public class TenantPagePreviewController {

    private static final Logger log = LoggerFactory.getLogger(TenantPagePreviewController.class);

    private final SiteResolver siteResolver;
    private final PageStore pages;
    private final PageWriteService writer;
    private final RenderModelBuilder modelBuilder;
    private final DraftRenderer draftRenderer;
    private final MessageSource messages;
    private final AssetVersion assetVersion;

    public TenantPagePreviewController(SiteResolver siteResolver, PageStore pages,
            PageWriteService writer, RenderModelBuilder modelBuilder,
            DraftRenderer draftRenderer,
            @Qualifier("operatorAwareMessageSource") MessageSource messages,
            AssetVersion assetVersion) {
        this.assetVersion = assetVersion;
        this.siteResolver = siteResolver;
        this.pages = pages;
        this.writer = writer;
        this.modelBuilder = modelBuilder;
        this.draftRenderer = draftRenderer;
        this.messages = messages;
    }

    /**
     * Preview the stored page (or the pending revision when
     * {@code revision} is given). Changes nothing; the approve-gate lets
     * an approver compare without authoring.
     *
     * @param slug     the page slug
     * @param locale   BCP-47 language tag selecting the draft locale;
     *                 absent/undeclared falls back to the page's primary
     * @param revision any non-blank value previews the PENDING revision's
     *                 document instead of the stored one
     * @param request  the request
     * @return the rendered draft page, noindex, non-cacheable
     */
    @GetMapping("/__admin/pages/{slug}/preview")
    @PreAuthorize("@authz.may('EDIT_PAGES') or @authz.may('APPROVE_PAGES')")
    @ResponseBody
    public ResponseEntity<String> previewSaved(@PathVariable String slug,
            @RequestParam(required = false) String locale,
            @RequestParam(required = false) String revision, HttpServletRequest request) {
        // The tenancy is resolved before the page lookup, so a request with no bound site gets
        // 400, not 404.
        Site site = boundTenancy();
        // A missing page is 404 on this route, whereas the POST route previews a page that does
        // not exist yet.
        Page page = pages.find(site.id(), slug).orElseThrow(
                () -> new ResponseStatusException(HttpStatus.NOT_FOUND, "no such page"));
        // Only blankness is tested; the value itself is never read. With the flag set but nothing
        // pending, this falls through to the stored page rather than failing.
        if (revision != null && !revision.isBlank()) {
            Optional<PendingRevisionStore.Revision> rev = writer.pending().revision(site.id(), slug);
            if (rev.isPresent()) {
                // The pending revision is not a stored page, so it goes through the same
                // stage-render-delete path as an unsaved draft, with the revision's own page-level
                // fields.
                return renderScratch(site, rev.get().page(), rev.get().html(), rev.get().thxml(),
                        locale, request);
            }
        }
        return renderPreview(site, page, locale, request);
    }

    /**
     * Preview the UNSAVED document state from the editor's form: the
     * body is staged under a throwaway slug, rendered, and the staging is
     * deleted afterwards — try-finally, so a failed render leaves no
     * scratch page behind.
     *
     * @param slug    the page slug being edited
     * @param html    the unsaved HTML body
     * @param thxml   the unsaved template, optional
     * @param locale  BCP-47 tag selecting the draft locale
     * @param request the request
     * @return the rendered draft page, noindex, non-cacheable
     */
    @PostMapping("/__admin/pages/{slug}/preview")
    @PreAuthorize("@authz.may('EDIT_PAGES')")
    @ResponseBody
    public ResponseEntity<String> previewDraft(@PathVariable String slug,
            @RequestParam String html, @RequestParam(required = false) String thxml,
            @RequestParam(required = false) String locale, HttpServletRequest request) {
        Site site = boundTenancy();
        // An unknown slug still previews from a minimal model, so a new page can be previewed
        // before its first save.
        Page base = pages.find(site.id(), slug).orElseGet(() -> minimalDraft(slug));
        // Page-level fields (title/nav/template/flags) come from the
        // pending revision when there is one, else the stored page (or a
        // minimal draft for a page that does not exist yet).
        Page meta = writer.pending().revision(site.id(), slug)
                .map(PendingRevisionStore.Revision::page).orElse(base);
        // Only page-level fields come from meta. The body and template are always the form's,
        // never the pending revision's.
        return renderScratch(site, meta, html, thxml, locale, request);
    }

    /**
     * Stage scratch content, render it, ALWAYS remove the scratch page
     * afterwards.
     */
    private ResponseEntity<String> renderScratch(Site site, Page base, String html,
            String thxml, String locale, HttpServletRequest request) {
        // A throwaway, collision-proof slug: the scratch page is deleted
        // below, and nothing else ever lives under this name.
        String scratchSlug = "rw-preview-" + UUID.randomUUID().toString().replace("-", "");
        // The copy keeps every field of base except the slug, and its ninth argument is always
        // true whatever base holds.
        Page scratch = new Page(scratchSlug, base.path(), base.localizedPaths(), base.locales(),
                base.title(), base.description(), base.activeNav(), base.template(), true,
                base.noindex(), base.canonical(), base.cacheControl(), base.params());
        // The finally runs after a successful render, a render exception and a failed write alike.
        // After a failed write, the delete runs for a slug that may never have been stored.
        try {
            writer.writeScratch(site.id(), scratch, html, thxml);
            // renderPreview turns RuntimeExceptions into an error page itself, so the cleanup
            // below still runs before the response is returned.
            return renderPreview(site, scratch, locale, request);
        } finally {
            // If this delete throws, that exception replaces the response or any exception already
            // in flight.
            writer.delete(site.id(), scratchSlug);
        }
    }

    /**
     * The preview WINDOW shell: a small bar naming the site and page
     * above an iframe that shows the {@link #previewSaved} document.
     *
     * <p>The {@code sandbox="allow-scripts"} keeps the embedded document
     * on an opaque origin — no cookies, no access to the parent DOM.
     *
     * @param slug     the page slug
     * @param revision any non-blank value previews the pending revision's
     *                 document instead of the stored one
     * @return the window document, noindex, non-cacheable
     */
    @GetMapping("/__admin/pages/{slug}/preview-window")
    @PreAuthorize("@authz.may('EDIT_PAGES') or @authz.may('APPROVE_PAGES')")
    @ResponseBody
    public ResponseEntity<String> previewWindow(@PathVariable String slug,
            @RequestParam(required = false) String revision) {
        Site site = boundTenancy();
        // Only an existing page gets a window. The framed document always comes from the GET
        // preview, never from an unsaved draft.
        Page page = pages.find(site.id(), slug).orElseThrow(
                () -> new ResponseStatusException(HttpStatus.NOT_FOUND, "no such page"));
        // This shell forbids all scripts and frames only its own origin. The framed preview
        // carries its own, separate sandbox policy set in renderPreview.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .header("X-Robots-Tag", "noindex, nofollow")
                .header("X-Content-Type-Options", "nosniff")
                .header("Content-Security-Policy",
                        "default-src 'self'; script-src 'none'; style-src 'self' 'unsafe-inline'; "
                                + "img-src 'self' data:; frame-src 'self'")
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .body(previewWindowDocument(site, page.slug(), revision != null && !revision.isBlank()));
    }

    private String previewWindowDocument(Site site, String slug, boolean revision) {
        Locale ui = LocaleContextHolder.getLocale();
        // Messages resolve in the request's locale and fall back to the English defaults given
        // here when a key is missing.
        String badge = messages.getMessage("op.pages.edit.preview", null, "Preview", ui);
        String hint = messages.getMessage("op.pages.preview.window.hint", null,
                "Refreshes when you save in the editor", ui);
        // Site name, slug and message text are all escaped before being concatenated into markup.
        String siteName = HtmlUtils.htmlEscape(site.name());
        String slugEsc = HtmlUtils.htmlEscape(slug);
        String badgeEsc = HtmlUtils.htmlEscape(badge);
        // The flag is re-sent as revision=1; previewSaved only checks that the value is non-blank.
        String src = HtmlUtils.htmlEscape(
                "/__admin/pages/" + slug + "/preview" + (revision ? "?revision=1" : ""));
        // Styles are inline only, which the style-src 'unsafe-inline' on this response allows. Any
        // script added here would be blocked by script-src 'none'.
        return "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<meta name=\"robots\" content=\"noindex\">"
                + "<link rel=\"icon\" type=\"image/svg+xml\" href=\"" + assetVersion.url("/__assets/runway.svg") + "\">"
                + "<title>" + badgeEsc + " · " + slugEsc + " — " + siteName + "</title>"
                + "<style>"
                + "html,body{margin:0;height:100%}"
                + "body{display:flex;flex-direction:column;background:#0f172a;"
                + "font-family:system-ui,-apple-system,'Segoe UI',sans-serif}"
                + ".pw-bar{flex:none;display:flex;align-items:center;gap:.55rem;padding:.5rem .85rem;"
                + "background:#1d283a;color:#e2e8f0;border-bottom:1px solid #334155;font-size:13px}"
                + ".pw-badge{background:#2563eb;color:#fff;font-weight:700;font-size:11px;"
                + "letter-spacing:.08em;text-transform:uppercase;padding:2px 8px;border-radius:6px}"
                + ".pw-site{font-weight:600}.pw-slug{color:#94a3b8}"
                + ".pw-hint{margin-left:auto;color:#94a3b8;font-size:12px}"
                + "iframe{flex:1;width:100%;border:0;background:#fff}"
                + "</style></head><body>"
                + "<div class=\"pw-bar\"><span class=\"pw-badge\">" + badgeEsc + "</span>"
                + "<span class=\"pw-site\">" + siteName + "</span>"
                + "<span class=\"pw-slug\">/" + slugEsc + "</span>"
                + "<span class=\"pw-hint\">" + HtmlUtils.htmlEscape(hint) + "</span></div>"
                + "<iframe title=\"page preview\" sandbox=\"allow-scripts\" src=\"" + src + "\"></iframe>"
                + "</body></html>";
    }

    /**
     * Render a page value through the draft renderer and wrap it in the
     * noindex, non-cacheable, sandboxed response. A render failure
     * becomes a diagnostic preview page, never a 500.
     */
    private ResponseEntity<String> renderPreview(Site site, Page page, String localeParam,
            HttpServletRequest request) {
        // The locale is resolved first because the head context and the public path both depend on
        // it.
        Locale locale = previewLocale(localeParam, page, site.defaultLocale());
        String body;
        try {
            // The head context for the render, built with the editor flag set.
            request.setAttribute("runway.head.context",
                    modelBuilder.headContext(SiteViews.toView(site), page, locale, "", true));
            // <base href> points at the page's public path, so relative
            // asset paths resolve against the document's own directory.
            body = withBaseHref(draftRenderer.render(site, page, locale, ""),
                    publicPath(page, locale, site.defaultLocale()));
        } catch (RuntimeException ex) {
            // The full exception goes to the log with site id and slug; the editor sees only its
            // message.
            log.warn("preview render failed for {}/{}", site.id(), page.slug(), ex);
            body = previewError(ex);
        }
        // The status is 200 even after a render failure, so the editor's frame shows the
        // diagnostic. The sandbox policy gives the document an opaque origin even when it is
        // opened outside the window's iframe.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .header("X-Robots-Tag", "noindex, nofollow")
                .header("Content-Security-Policy", "sandbox allow-scripts")
                .header("X-Content-Type-Options", "nosniff")
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .body(body);
    }

    /** The bound tenancy, or 400 when none is bound. */
    private Site boundTenancy() {
        // Every handler resolves the tenancy first, and all store calls are scoped by its id.
        return siteResolver.current()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"));
    }

    /** The document's head opening tag — where {@code <base>} belongs. */
    private static final Pattern HEAD_OPEN = Pattern.compile("<head\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * The PUBLIC URL path of the page in the given locale, or {@code /}
     * when the page has none.
     */
    private static String publicPath(Page page, Locale locale, Locale siteDefault) {
        String path = page.pathFor(locale);
        // A page with no path in this locale gets "/", so relative assets then resolve from the
        // site root.
        return path == null || path.isBlank() ? "/" : LocaleUrls.urlFor(path, locale, siteDefault);
    }

    /** Inject {@code <base>} as the first child of {@code <head>}, else in front of the document. */
    private static String withBaseHref(String html, String baseHref) {
        // A null render or a blank base leaves the HTML untouched.
        if (html == null || baseHref == null || baseHref.isBlank()) {
            return html;
        }
        String tag = "<base href=\"" + HtmlUtils.htmlEscape(baseHref) + "\">";
        Matcher m = HEAD_OPEN.matcher(html);
        // The \b keeps "<header>" from matching, and case-insensitivity admits "<HEAD lang=x>".
        // Only the first match is used.
        if (m.find()) {
            // Example: "<head lang=\"x\"><title>" becomes "<head lang=\"x\"><base
            // href=\"/about\"><title>". The base sits first in the head so it applies to every
            // relative URL after it.
            return html.substring(0, m.end()) + tag + html.substring(m.end());
        }
        // With no head tag, the base is put in front of the whole document, ahead of any doctype.
        return tag + html;
    }

    /** Resolve the draft locale: a declared requested one, else primary. */
    private static Locale previewLocale(String param, Page page, Locale siteDefault) {
        if (param != null && !param.isBlank()) {
            // forLanguageTag does not throw on a malformed tag. Whatever it returns must still be
            // declared on the page, or the primary locale is used.
            Locale requested = Locale.forLanguageTag(param);
            if (page.hasLocale(requested, siteDefault)) {
                return requested;
            }
        }
        // This is also the result for an absent, blank or undeclared tag.
        return page.primaryLocale(siteDefault);
    }

    /** The minimal page model for a draft of a page that does not exist yet. */
    private static Page minimalDraft(String slug) {
        // Used only by previewDraft as the base for a scratch copy; it is never stored under this
        // slug.
        return new Page(slug, null, Map.of(), List.of(), Map.of(), Map.of(), "",
                "_master", true, false, null, null);
    }

    private static String previewError(RuntimeException ex) {
        // The class name stands in when there is no message, so the page never shows "null". The
        // message is escaped because it can echo template or user text.
        String message = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
        return "<!DOCTYPE html><html><head><meta name=\"robots\" content=\"noindex\">"
                + "<title>Preview error</title></head><body style=\"font-family:system-ui,sans-serif;"
                + "padding:1.5rem;color:#b00\"><h1>Preview could not be rendered</h1>"
                + "<pre>" + HtmlUtils.htmlEscape(message) + "</pre></body></html>";
    }
}
