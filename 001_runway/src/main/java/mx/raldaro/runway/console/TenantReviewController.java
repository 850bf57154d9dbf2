/*
 * Serves the operator pages for the review queue of the site bound to the request, and the
 * editor's submit and withdraw actions. Every handler first resolves the site through
 * boundTenancy, so a request with no bound site fails before any service call. Read handlers
 * (queue, item) fill a Model and render operator/op-layout with a content template. Write handlers
 * call EditorialService and report back through flash attributes on a redirect. The item view
 * compares the live page with its pending revision through metadata rows, line diffs of body and
 * logic, and a quality report whose findings are localized through the operator-aware
 * MessageSource.
 */
package mx.raldaro.runway.console;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import mx.raldaro.runway.editorial.EditorialException;
import mx.raldaro.runway.editorial.EditorialService;
import mx.raldaro.runway.editorial.LineDiff;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageAuthoringException;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.page.PageWriteService;
import mx.raldaro.runway.page.PendingRevisionStore;
import mx.raldaro.runway.quality.QualityGate;
import mx.raldaro.runway.quality.QualityReport;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.spi.model.Finding;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/// The editorial review queue of the bound site: listing, reviewing, approving
/// and sending back pages, plus the editor's submit and withdraw actions. All of
/// it goes through [EditorialService].
@Controller
public class TenantReviewController {
    private final SiteResolver siteResolver;
    private final PageStore pages;
    private final PageWriteService writer;
    private final EditorialService editorial;
    private final QualityGate gate;
    /**
     * Resolves both the UI texts and the quality finding messages; the qualifier selects the bean
     * named operatorAwareMessageSource.
     */
    private final MessageSource messages;

    public TenantReviewController(SiteResolver siteResolver, PageStore pages, PageWriteService writer,
            EditorialService editorial, QualityGate gate,
            @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.siteResolver = siteResolver;
        this.pages = pages;
        this.writer = writer;
        this.editorial = editorial;
        this.gate = gate;
        this.messages = messages;
    }

    /// One metadata comparison row. {@code changed} drives the highlight.
    /// Strings throughout, so the template has nothing to decide.
    public record MetaRow(String label, String locale, String before, String after, boolean changed) {
    }

    /**
     * One queue entry, already formatted for the template: submittedAt is the text produced by
     * TenantPageEditorController.when, not a timestamp, and revision marks a pending revision of a
     * live page.
     */
    public record QueueRow(String slug, String path, boolean revision, String submittedBy, String submittedAt) {
    }

    public record FindingRow(String severity, String code, String message) {
    }

    @GetMapping("/__admin/review")
    @PreAuthorize("@authz.may('APPROVE_PAGES')")
    public String queue(Model model) {
        Site site = boundTenancy();
        // The queue is fetched from EditorialService on every request, and each item is flattened
        // into a QueueRow so the template only reads strings and a flag.
        model.addAttribute("items", editorial.queue(site).stream()
                .map(i -> new QueueRow(i.page().slug(), i.page().path(), i.revision(), i.review().submittedBy(),
                        TenantPageEditorController.when(i.review().submittedAt())))
                .toList());
        model.addAttribute("editorialLevel", site.editorial().key());
        model.addAttribute("pageTitleKey", "op.review.title");
        model.addAttribute("contentTemplate", "operator/admin/review");
        return "operator/op-layout";
    }

    @GetMapping("/__admin/review/{slug}")
    @PreAuthorize("@authz.may('APPROVE_PAGES')")
    public String item(@PathVariable String slug, Model model, RedirectAttributes redirect) {
        Site site = boundTenancy();
        // The item is found by scanning the whole queue for the slug, so a page that exists but is
        // not waiting gets the redirect below rather than a 404; if a slug repeated, the first
        // match would win.
        Optional<EditorialService.QueueItem> found = editorial.queue(site).stream()
                .filter(i -> i.page().slug().equals(slug)).findFirst();
        if (found.isEmpty()) {
            // The page is not (or no longer) waiting for review.
            redirect.addFlashAttribute("error", message("op.review.error.not-in-review", "Nothing is waiting."));
            return "redirect:/__admin/review";
        }
        EditorialService.QueueItem item = found.get();
        // Live state against the pending revision, if there is one: body, logic
        // helper and the page's metadata.
        Page live = item.page();
        // A missing body or logic file reads as an empty string, so the diff shows the other side
        // as wholly added or removed.
        String liveHtml = writer.readBody(site.id(), slug).orElse("");
        String liveLogic = writer.readLogic(site.id(), slug).orElse("");
        // Proposed starts as the live state, so when the item is not a revision, or no revision
        // record is found, both sides are equal: the diffs show no change and the quality gate
        // inspects the live content.
        Page proposed = live;
        String html = liveHtml;
        String logic = liveLogic;
        if (item.revision()) {
            Optional<PendingRevisionStore.Revision> rev = writer.pending().revision(site.id(), slug);
            if (rev.isPresent()) {
                // The revision's page is given the live draft flag, so the comparison and the
                // quality gate see the revision's metadata with the page's current draft state.
                proposed = rev.get().page().withDraft(live.draft());
                html = rev.get().html();
                // A revision without a logic helper has a null thxml; mapping it to empty makes
                // the diff show any live helper as removed.
                logic = rev.get().thxml() == null ? "" : rev.get().thxml();
            }
        }
        model.addAttribute("item", item);
        model.addAttribute("submittedAt", TenantPageEditorController.when(item.review().submittedAt()));

        // Metadata rows, only for revisions of a live page.
        List<MetaRow> meta = item.revision() ? metaRows(live, proposed, site) : List.of();
        model.addAttribute("metaRows", meta);
        model.addAttribute("metaChanged", meta.stream().anyMatch(MetaRow::changed));

        // Line diffs of the body and the logic helper.
        LineDiff.Result body = LineDiff.diff(liveHtml, html);
        LineDiff.Result logicDiff = LineDiff.diff(liveLogic, logic);
        model.addAttribute("bodyDiff", body);
        model.addAttribute("logicDiff", logicDiff);

        // Preview URLs for the live page and the proposed state; `?revision=1`
        // asks the preview for the pending revision.
        model.addAttribute("liveUrl", "/__admin/pages/" + slug + "/preview");
        String proposedQuery = item.revision() ? "?revision=1" : "";
        model.addAttribute("proposedUrl", "/__admin/pages/" + slug + "/preview" + proposedQuery);

        // The quality report on what would go live.
        QualityReport report = gate.inspect(site, proposed, html, logic,
                proposed.primaryLocale(site.defaultLocale()));
        model.addAttribute("findings", localize(report.findings()));
        model.addAttribute("enforced", site.editorial().enforcesChecks());
        model.addAttribute("hasErrors", report.errors() > 0);
        model.addAttribute("editorialLevel", site.editorial().key());
        model.addAttribute("pageTitleKey", "op.review.item.title");
        model.addAttribute("contentTemplate", "operator/admin/review-item");
        return "operator/op-layout";
    }

    @PostMapping("/__admin/review/{slug}/approve")
    @PreAuthorize("@authz.may('APPROVE_PAGES')")
    public String approve(@PathVariable String slug,
            @RequestParam(required = false) String fingerprint, RedirectAttributes redirect) {
        Site site = boundTenancy();
        try {
            // The form's fingerprint goes to the service as is, null when the field is absent. An
            // empty returned list means the approval went through; otherwise each blocking finding
            // is localized and appended to the flash error after the lead sentence.
            List<Finding> blocking = editorial.approve(site, slug, fingerprint);
            if (!blocking.isEmpty()) {
                redirect.addFlashAttribute("error",
                        message("op.review.blocked.approve", "Not approved: the page has quality errors.")
                                + " " + reasons(blocking));
                return "redirect:/__admin/review/" + slug;
            }
            redirect.addFlashAttribute("flash", message("op.review.approved", "Approved and published."));
            return "redirect:/__admin/review";
        } catch (EditorialException ex) {
            // The key is op.review.error plus the exception code, so code changed looks up
            // op.review.error.changed, with the exception's own message as the fallback when no
            // such key exists.
            redirect.addFlashAttribute("error", message("op.review.error." + ex.code(), ex.getMessage()));
            // A changed page is a different thing to approve: back to its new
            // diff, not to the queue.
            return "changed".equals(ex.code()) ? "redirect:/__admin/review/" + slug : "redirect:/__admin/review";
        } catch (PageAuthoringException ex) {
            // Authoring failures use the pages message namespace and always return to the item, so
            // the reviewer sees its diff again.
            redirect.addFlashAttribute("error", message("op.pages.error." + ex.code(), ex.getMessage()));
            return "redirect:/__admin/review/" + slug;
        }
    }

    @PostMapping("/__admin/review/{slug}/return")
    @PreAuthorize("@authz.may('APPROVE_PAGES')")
    public String sendBack(@PathVariable String slug,
            @RequestParam(required = false) String note, RedirectAttributes redirect) {
        Site site = boundTenancy();
        try {
            editorial.sendBack(site, slug, note);
            redirect.addFlashAttribute("flash", message("op.review.returned", "Sent back to the editor."));
            return "redirect:/__admin/review";
        } catch (EditorialException ex) {
            redirect.addFlashAttribute("error", message("op.review.error." + ex.code(), ex.getMessage()));
            // Only a missing note returns to the item so the reviewer can add one; every other
            // refusal goes back to the queue.
            return "note-required".equals(ex.code()) ? "redirect:/__admin/review/" + slug : "redirect:/__admin/review";
        }
    }

    @PostMapping("/__admin/pages/{slug}/submit")
    @PreAuthorize("@authz.may('EDIT_PAGES')")
    public String submit(@PathVariable String slug, RedirectAttributes redirect) {
        Site site = boundTenancy();
        // Whether submit succeeds or is refused, the editor lands back on the page's edit screen;
        // only the flash attribute differs.
        try {
            editorial.submit(site, slug);
            redirect.addFlashAttribute("flash", message("op.review.submitted", "Submitted for review."));
        } catch (EditorialException ex) {
            redirect.addFlashAttribute("error", message("op.review.error." + ex.code(), ex.getMessage()));
        }
        return "redirect:/__admin/pages/" + slug + "/edit";
    }

    @PostMapping("/__admin/pages/{slug}/withdraw")
    @PreAuthorize("@authz.may('EDIT_PAGES')")
    public String withdraw(@PathVariable String slug, RedirectAttributes redirect) {
        Site site = boundTenancy();
        // An unknown slug answers 404 before withdraw is called. Unlike submit, no
        // EditorialException is caught here, so one thrown by withdraw leaves the handler.
        if (pages.find(site.id(), slug).isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no such page");
        }
        editorial.withdraw(site, slug);
        redirect.addFlashAttribute("flash", message("op.review.withdrawn", "Taken out of review."));
        return "redirect:/__admin/pages/" + slug + "/edit";
    }

    /// The metadata rows to compare. The path comes first; title, description and
    /// localized path then fan out per language, in the site's locale order
    /// followed by any further languages the pages carry; the page-level rest
    /// comes last.
    static List<MetaRow> metaRows(Page live, Page proposed, Site site) {
        List<MetaRow> rows = new ArrayList<>();
        rows.add(row("path", "", live.path(), proposed.path()));
        // LinkedHashSet keeps first-insertion order and drops duplicates. With site locales en and
        // es and a proposed title in fr, the languages are en, es, fr, and each yields three rows,
        // nine in all.
        Set<String> langs = new LinkedHashSet<>();
        site.locales().forEach(l -> langs.add(l.getLanguage()));
        langs.addAll(live.title().keySet());
        langs.addAll(proposed.title().keySet());
        langs.addAll(live.description().keySet());
        langs.addAll(proposed.description().keySet());
        langs.addAll(live.localizedPaths().keySet());
        langs.addAll(proposed.localizedPaths().keySet());
        for (String lang : langs) {
            // A map lookup returns null for a language one side lacks; row turns that into an
            // empty string, so an added translation shows as changed from empty.
            rows.add(row("title", lang, live.title().get(lang), proposed.title().get(lang)));
            rows.add(row("description", lang, live.description().get(lang), proposed.description().get(lang)));
            rows.add(row("localizedPath", lang, live.localizedPaths().get(lang), proposed.localizedPaths().get(lang)));
        }
        // Locales are compared as a comma-joined list of language codes, so a reordering counts as
        // a change while a difference only in country or variant does not.
        rows.add(row("locales", "", join(live.locales()), join(proposed.locales())));
        rows.add(row("template", "", live.template(), proposed.template()));
        rows.add(row("activeNav", "", live.activeNav(), proposed.activeNav()));
        rows.add(row("author", "", live.author(), proposed.author()));
        rows.add(row("publishedAt", "", str(live.publishedAt()), str(proposed.publishedAt())));
        rows.add(row("canonical", "", live.canonical(), proposed.canonical()));
        rows.add(row("cacheControl", "", live.cacheControl(), proposed.cacheControl()));
        rows.add(row("noindex", "", Boolean.toString(live.noindex()), Boolean.toString(proposed.noindex())));
        rows.add(row("nosnippet", "", Boolean.toString(live.nosnippet()), Boolean.toString(proposed.nosnippet())));
        rows.add(row("gone", "", Boolean.toString(live.gone()), Boolean.toString(proposed.gone())));
        // Params are compared by their toString text, so any difference in that text marks the row
        // changed.
        rows.add(row("params", "", live.params().toString(), proposed.params().toString()));
        return rows;
    }

    /**
     * Nulls become empty strings before the comparison, so null against empty is not reported as a
     * change.
     */
    private static MetaRow row(String label, String locale, String before, String after) {
        String b = before == null ? "" : before;
        String a = after == null ? "" : after;
        return new MetaRow(label, locale, b, a, !Objects.equals(b, a));
    }

    private static String join(List<Locale> locales) {
        return locales.stream().map(Locale::getLanguage).collect(Collectors.joining(", "));
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    /// Finding messages under the operator's locale, keyed by the finding's
    /// `code`, falling back to the finding's own message.
    private List<FindingRow> localize(List<Finding> findings) {
        // LocaleContextHolder holds the locale for the current thread, which is the request being
        // handled.
        Locale ui = LocaleContextHolder.getLocale();
        List<FindingRow> rows = new ArrayList<>(findings.size());
        for (Finding f : findings) {
            rows.add(new FindingRow(f.severity().name().toLowerCase(Locale.ROOT), f.code(),
                    messages.getMessage("quality." + f.code(), null, f.message(), ui)));
        }
        return rows;
    }

    private String reasons(List<Finding> blocking) {
        // Used for the approve flash: the localized finding messages joined with a middle dot.
        return localize(blocking).stream().map(FindingRow::message).collect(Collectors.joining(" · "));
    }

    private String message(String code, String fallback) {
        // Passing the fallback as the default makes a missing key yield the given fallback text
        // instead of an exception.
        return messages.getMessage(code, null, fallback, LocaleContextHolder.getLocale());
    }

    private Site boundTenancy() {
        // ResponseStatusException carries status 400, so Spring answers with a bad request rather
        // than a server error.
        return siteResolver.current().orElseThrow(
                () -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"));
    }
}
