package mx.raldaro.runway.editorial;

import mx.raldaro.runway.page.PageReview;

/**
 * Where one page stands in the editorial workflow — computed, never stored.
 *
 * @param published the page as the public site serves it right now
 * @param review    the review submitted for it, or {@code null}
 * @param hasRevision whether the editor has stored working changes not yet live
 */
public record PageStatus(boolean published, PageReview review, boolean hasRevision) {

    /**
     * One of {@code draft}, {@code in-review}, {@code returned},
     * {@code published}, {@code published-pending}, {@code published-returned}.
     */
    public String key() {
        final boolean submitted = this.review != null && this.review.isSubmitted();
        final boolean returned = this.review != null && this.review.isReturned();
        if (!this.published) {
            // Submitted wins over returned.
            return submitted ? "in-review" : returned ? "returned" : "draft";
        }
        // A review on a live page without a revision is ignored, giving "published". A revision
        // with no review at all counts as "published-pending".
        if (this.hasRevision) {
            return returned ? "published-returned" : "published-pending";
        }
        return "published";
    }

    /** Whether a submission is waiting for review. */
    public boolean awaitingReview() {
        return this.review != null && this.review.isSubmitted();
    }
}
