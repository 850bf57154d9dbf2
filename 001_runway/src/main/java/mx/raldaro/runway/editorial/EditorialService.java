package mx.raldaro.runway.editorial;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import mx.raldaro.runway.log.SiteLogService;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageReseedService;
import mx.raldaro.runway.page.PageReview;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.page.PageWriteService;
import mx.raldaro.runway.page.PendingRevisionStore;
import mx.raldaro.runway.quality.QualityGate;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.spi.model.Finding;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * The page editorial lifecycle: saves, reseeds, publishing, review submission, approval and
 * send-back.
 *
 * <p>Under a site that requires review, a caller that may not approve writes a
 * {@linkplain PendingRevisionStore pending revision} instead of the live page; the live page is
 * then produced by {@link #approve}. Every mutation runs under the per-page lock and re-reads the
 * page under it.
 */
@Service
public class EditorialService {

    /** How much of a return-for-changes note the audit line carries. */
    static final int AUDIT_NOTE_CHARS = 200;

    private final PageStore pages;
    private final PageWriteService writer;
    private final PendingRevisionStore pending;
    private final QualityGate gate;
    private final SiteLogService siteLog;
    private final Clock clock;

    @Autowired
    public EditorialService(final PageStore pages, final PageWriteService writer,
            final QualityGate gate, final SiteLogService siteLog) {
        this(pages, writer, gate, siteLog, Clock.systemUTC());
    }

    /** Clock-explicit seam, for tests. */
    public EditorialService(final PageStore pages, final PageWriteService writer,
            final QualityGate gate, final SiteLogService siteLog, final Clock clock) {
        this.pages = Objects.requireNonNull(pages, "pages");
        this.writer = Objects.requireNonNull(writer, "writer");
        // The pending store comes from the writer, so both work on the same revisions.
        this.pending = writer.pending();
        this.gate = Objects.requireNonNull(gate, "gate");
        // siteLog may be null; audit then records nothing.
        this.siteLog = siteLog;
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    // ── Results and view models ────────────────────────────────────────────────────────────────

    /** What a save did. */
    public enum Outcome {

        /** The write went to the page itself. */
        SAVED,
        /** Parked as a pending revision and submitted for review. */
        SAVED_AS_REVISION,
        /** The candidate fails checks the site enforces; nothing written. */
        BLOCKED
    }

    /** The outcome of a save and the findings that blocked it (empty unless blocked). */
    public record SaveResult(Outcome outcome, List<Finding> blocking) {

        public SaveResult {
            // A null list throws here, so callers pass List.of() when nothing blocks.
            blocking = List.copyOf(blocking);
        }
    }

    /** One page in a review queue. */
    public record QueueItem(Page page, PageReview review, boolean revision, String fingerprint) {

    }

    // ── Read side ──────────────────────────────────────────────────────────────────────────────

    public PageStatus status(final String siteId, final Page page) {
        return new PageStatus(page.published(),
                this.pending.review(siteId, page.slug()).orElse(null),
                this.pending.hasRevision(siteId, page.slug()));
    }

    /**
     * Batch read for list views — one pending-set scan; pages without pending state skip the
     * per-page reads.
     */
    public Map<String, PageStatus> statuses(final String siteId, final List<Page> list) {
        // One scan of pending slugs. Pages not in the set get a status with no review and no
        // revision, without per-page reads.
        final Set<String> withPending = this.pending.pendingSlugs(siteId);
        final Map<String, PageStatus> out = new LinkedHashMap<>();
        for (final Page page : list) {
            out.put(page.slug(), withPending.contains(page.slug())
                    ? this.status(siteId, page)
                    : new PageStatus(page.published(), null, false));
        }
        return out;
    }

    // ── The shared rule ────────────────────────────────────────────────────────────────────────

    /**
     * Whether a caller holding [mayApprove] writes the page itself. False means it writes a pending
     * revision.
     *
     * <p>Drafts are written directly on any site; on a site without review everything is.
     */
    public boolean publishesDirectly(final Site site, final Page page, final boolean mayApprove) {
        // Any one condition suffices. A draft on a review site is written directly even when the
        // caller cannot approve.
        return !site.editorial().requiresReview() || mayApprove || page.draft();
    }

    /**
     * Whether a caller holding [mayApprove] may make a page visible on the live site.
     */
    public boolean mayPublish(final Site site, final boolean mayApprove) {
        return !site.editorial().requiresReview() || mayApprove;
    }

    /**
     * Store a new working version of [candidate] and decide whether it becomes the page itself or a
     * pending revision. [editedRevisionKey] is the fingerprint of the revision the caller edited, or
     * null; only a matching key lets the save replace that revision.
     */
    public SaveResult save(final Site site, final Page candidate, final String html, final String thxml,
            final boolean mayApprove, final String editedRevisionKey) {
        final String slug = candidate.slug();
        // Lock, then re-read, so the decision uses the page as stored now rather than the caller's
        // copy.
        return this.writer.withPageLock(site.id(), slug, () -> {
            final Page live = this.pages.find(site.id(), slug).orElseThrow(() -> new EditorialException(
                    "no-such-page", "no such page: " + slug));
            // The routing decision reads the live page's draft flag, not the candidate's.
            if (!this.publishesDirectly(site, live, mayApprove)) {
                // The draft flag always comes from the live page, so a save never publishes or
                // unpublishes.
                final Page parked = candidate.withDraft(live.draft());
                this.writer.saveRevision(site.id(), parked, html, thxml);
                // Each parked save submits a fresh review and replaces any earlier one, including
                // a returned review and its note.
                this.pending.writeReview(site.id(), slug, PageReview.submitted(actor(), this.clock.instant()));
                this.audit(site.id(), "page.revision.submitted", slug);
                return new SaveResult(Outcome.SAVED_AS_REVISION, List.of());
            }
            final Page toWrite = candidate.withDraft(live.draft());
            // A published page must clear the site's enforced checks; unpublished pages store regardless.
            if (live.published() && site.editorial().enforcesChecks()) {
                final List<Finding> blocking = this.gate.blocking(site, toWrite, html, thxml);
                if (!blocking.isEmpty()) {
                    this.auditBlocked(site.id(), slug, "save", blocking);
                    return new SaveResult(Outcome.BLOCKED, blocking);
                }
            }
            // Only a save of the pending revision itself (matching fingerprint) retires it.
            final String revisionKey = this.pending.hasRevision(site.id(), slug)
                    ? this.pending.fingerprint(site.id(), slug)
                    : null;
            this.writer.save(site.id(), toWrite, html, thxml);
            // A null or stale key never matches. The revision then stays pending even though the
            // live page was just rewritten.
            if (revisionKey != null && revisionKey.equals(editedRevisionKey)) {
                this.pending.discard(site.id(), slug); // live now: drop the revision and its review
                this.audit(site.id(), "page.revision.published", slug);
            }
            return new SaveResult(Outcome.SAVED, List.of());
        });
    }

    /**
     * Reseed a page's body and save the result through {@link #save}, so it is routed like any other
     * save. When the caller does not publish directly, the pending revision is the base.
     *
     * @return the save's outcome, or empty when the reseeder has nothing to write.
     */
    public Optional<SaveResult> reseed(final Site site, final String slug, final boolean mayApprove,
            final PageReseedService reseeder) {
        // save takes the same page lock again from inside this one.
        return this.writer.withPageLock(site.id(), slug, () -> {
            final Page live = this.pages.find(site.id(), slug)
                    .orElseThrow(() -> new EditorialException("no-such-page", "no such page: " + slug));
            final Optional<PendingRevisionStore.Revision> revision = this.publishesDirectly(site, live, mayApprove)
                    ? Optional.empty() : this.pending.revision(site.id(), slug);
            final Page base = revision.map(PendingRevisionStore.Revision::page).orElse(live);
            // A missing body is an error. Missing logic is passed on as null.
            final String body = revision.isPresent() ? revision.get().html()
                    : this.writer.readBody(site.id(), slug).orElseThrow(() -> new EditorialException(
                    "no-such-page", "page body missing: " + slug));
            final String logic = revision.isPresent() ? revision.get().thxml()
                    : this.writer.readLogic(site.id(), slug).orElse(null);
            // When the reseeder returns empty, nothing is saved and the result is empty.
            return reseeder.reseeded(site.id(), base, body).map(reseeded -> {
                // Reseeding a revision continues that revision, so pass its fingerprint on.
                final String editedRevisionKey = revision.isPresent()
                        ? this.pending.fingerprint(site.id(), slug) : null;
                // The base page's metadata is saved with the reseeded body.
                return this.save(site, base, reseeded, logic, mayApprove, editedRevisionKey);
            });
        });
    }

    // ── Publish ────────────────────────────────────────────────────────────────────────────────

    /**
     * Make a draft page live. Refused on a review site when the caller may not approve. When the
     * site enforces checks, the stored version is gated first and the blocking findings are
     * returned instead. A pending revision stays pending; without one the review record is cleared.
     */
    public List<Finding> publish(final Site site, final String slug, final boolean mayApprove) {
        // Permission is checked before taking the lock and depends only on the site and the
        // caller.
        if (!this.mayPublish(site, mayApprove)) {
            throw new EditorialException("needs-approval", "this site requires review before publishing");
        }
        return this.writer.withPageLock(site.id(), slug, () -> {
            final Page page = this.pages.find(site.id(), slug)
                    .orElseThrow(() -> new EditorialException("no-such-page", "no such page: " + slug));
            // Publishing a live page is a no-op, not an error.
            if (page.published()) {
                return List.<Finding>of();
            }
            final List<Finding> blocking = this.gateStored(site, page, "publish");
            if (!blocking.isEmpty()) {
                return blocking;
            }
            this.writer.setDraft(site.id(), slug, false);
            // With a revision pending, the review stays so the revision remains in the queue.
            if (!this.pending.hasRevision(site.id(), slug)) {
                this.pending.clearReview(site.id(), slug);
            }
            return List.<Finding>of();
        });
    }

    // ── Review-state changes ───────────────────────────────────────────────────────────────────

    /** Put the stored working version up for review. Only sites that require review accept it. */
    public void submit(final Site site, final String slug) {
        if (!site.editorial().requiresReview()) {
            throw new EditorialException("not-reviewed", "this site does not use review");
        }
        this.writer.withPageLock(site.id(), slug, () -> {
            final Page page = this.pages.find(site.id(), slug).orElseThrow(() -> new EditorialException(
                    "no-such-page", "no such page: " + slug));
            final boolean revision = this.pending.hasRevision(site.id(), slug);
            // A live page with nothing pending has nothing to review.
            if (page.published() && !revision) {
                throw new EditorialException("nothing-to-review", "the page is live and has no pending changes");
            }
            // Overwrites any earlier review, so a returned submission becomes submitted again.
            this.pending.writeReview(site.id(), slug, PageReview.submitted(actor(), this.clock.instant()));
            this.audit(site.id(), revision ? "page.revision.submitted" : "page.review.submitted", slug);
            return null;
        });
    }

    /**
     * Take a submission back: a pending revision is discarded, otherwise the review record is
     * cleared.
     */
    public void withdraw(final Site site, final String slug) {
        // With neither a revision nor a review, nothing changes and nothing is audited.
        this.writer.withPageLock(site.id(), slug, () -> {
            if (this.pending.hasRevision(site.id(), slug)) {
                this.pending.discard(site.id(), slug);
                this.audit(site.id(), "page.revision.discarded", slug);
            } else if (this.pending.review(site.id(), slug).isPresent()) {
                this.pending.clearReview(site.id(), slug);
                this.audit(site.id(), "page.review.withdrawn", slug);
            }
            return null;
        });
    }

    /**
     * Approve the change under review.
     *
     * <p>A pending revision passes the same gate as a save of a live page before it is written; a
     * revision that fails stays in review. A draft page without a revision goes live by clearing the
     * draft flag.
     */
    public List<Finding> approve(final Site site, final String slug, final String fingerprint) {
        return this.writer.withPageLock(site.id(), slug, () -> {
            final Page live = this.pages.find(site.id(), slug).orElseThrow(() -> new EditorialException(
                    "no-such-page", "no such page: " + slug));
            // Only a submitted review can be approved; a returned one throws here.
            this.requireSubmitted(site.id(), slug);
            // The fingerprint pins the content the approver saw.
            if (fingerprint == null || !fingerprint.equals(this.pending.fingerprint(site.id(), slug))) {
                throw new EditorialException("changed", "the content under review changed; reload it and look again");
            }
            final Optional<PendingRevisionStore.Revision> revision = this.pending.revision(site.id(), slug);
            if (revision.isPresent()) {
                final PendingRevisionStore.Revision rev = revision.get();
                // The draft flag comes from the live page, not from the stored revision.
                final Page candidate = rev.page().withDraft(live.draft());
                if (site.editorial().enforcesChecks()) {
                    final List<Finding> blocking = this.gate.blocking(site, candidate, rev.html(), rev.thxml());
                    if (!blocking.isEmpty()) {
                        this.auditBlocked(site.id(), slug, "approve", blocking);
                        return blocking; // Stays in review.
                    }
                }
                this.writer.save(site.id(), candidate, rev.html(), rev.thxml());
            } else {
                // No pending copy: gate the stored draft before it goes live.
                final List<Finding> blocking = this.gateStored(site, live, "approve");
                if (!blocking.isEmpty()) {
                    return blocking;
                }
                this.writer.setDraft(site.id(), slug, false);
            }
            // Runs on both paths, clearing the review and any revision.
            this.pending.discard(site.id(), slug);
            this.audit(site.id(), "page.review.approved", slug);
            return List.<Finding>of();
        });
    }

    /**
     * Return the submission for changes, with a note the editor sees. A note is required.
     */
    public void sendBack(final Site site, final String slug, final String note) {
        // Checked before locking, so a blank note never touches the store.
        if (note == null || note.isBlank()) {
            throw new EditorialException("note-required", "say what needs to change");
        }
        this.writer.withPageLock(site.id(), slug, () -> {
            // Only checks the page exists; its content is not used.
            this.pages.find(site.id(), slug)
                    .orElseThrow(() -> new EditorialException("no-such-page", "no such page: " + slug));
            final PageReview review = this.requireSubmitted(site.id(), slug);
            final PageReview returned = review.returned(actor(), this.clock.instant(), note);
            this.pending.writeReview(site.id(), slug, returned);
            // Length is counted in chars. A 250-char note is logged as its first 200 chars plus
            // "…".
            final String shown = returned.note().length() <= AUDIT_NOTE_CHARS
                    ? returned.note()
                    : returned.note().substring(0, AUDIT_NOTE_CHARS) + "…";
            this.audit(site.id(), "page.review.returned", slug + ": " + shown);
            return null;
        });
    }

    // ── Queue ──────────────────────────────────────────────────────────────────────────────────

    /** Submissions still waiting, oldest first. */
    public List<QueueItem> queue(final Site site) {
        final List<QueueItem> items = new ArrayList<>();
        for (final String slug : this.pending.pendingSlugs(site.id())) {
            // Returned reviews are left out of the queue.
            final Optional<PageReview> review = this.pending.review(site.id(), slug).filter(PageReview::isSubmitted);
            final Optional<Page> page = this.pages.find(site.id(), slug);
            // Slugs whose page no longer exists are skipped.
            if (review.isPresent() && page.isPresent()) {
                items.add(new QueueItem(page.get(), review.get(), this.pending.hasRevision(site.id(), slug),
                        this.pending.fingerprint(site.id(), slug)));
            }
        }
        // A submission without a timestamp sorts first rather than being hidden.
        items.sort(Comparator.comparing(item -> item.review().submittedAt() == null
                ? Instant.EPOCH : item.review().submittedAt()));
        return items;
    }

    // ── Internals ──────────────────────────────────────────────────────────────────────────────

    private PageReview requireSubmitted(final String siteId, final String slug) {
        return this.pending.review(siteId, slug).filter(PageReview::isSubmitted).orElseThrow(
                () -> new EditorialException("not-in-review", "nothing is waiting for review: " + slug));
    }

    /** Gate a page's stored working version when the site enforces checks. */
    private List<Finding> gateStored(final Site site, final Page page, final String action) {
        if (!site.editorial().enforcesChecks()) {
            return List.of();
        }
        // A missing body is gated as an empty string.
        final String html = this.writer.readBody(site.id(), page.slug()).orElse("");
        final String thxml = this.writer.readLogic(site.id(), page.slug()).orElse(null);
        // Gated as if already published, because that is what this step makes it.
        final List<Finding> blocking = this.gate.blocking(site, page.withDraft(false), html, thxml);
        if (!blocking.isEmpty()) {
            this.auditBlocked(site.id(), page.slug(), action, blocking);
        }
        return blocking;
    }

    private void auditBlocked(final String siteId, final String slug, final String action,
            final List<Finding> blocking) {
        // Repeated codes appear once, comma-joined, e.g. "A,B".
        this.audit(siteId, "page.quality.blocked", slug + " " + action + ": "
                + blocking.stream().map(Finding::code).distinct().collect(Collectors.joining(",")));
    }

    private void audit(final String siteId, final String action, final String detail) {
        if (this.siteLog != null) {
            this.siteLog.audit(siteId, actor(), action, detail);
        }
    }

    private static String actor() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication in context the actor is "system".
        return authentication != null ? authentication.getName() : "system";
    }
}
