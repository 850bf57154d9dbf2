package mx.raldaro.runway.page;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;

/**
 * The editorial review state a page carries: a submission by a builder and, optionally, a return with a note.
 *
 * @param state       where the page sits in the round-trip — see {@link State}
 * @param submittedBy who submitted it
 * @param submittedAt when it was submitted
 * @param note        the note attached when returned (null when absent)
 * @param returnedBy  who sent it back (null while only submitted)
 * @param returnedAt  when it came back (null while only submitted)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record PageReview(State state, String submittedBy, Instant submittedAt,
                         String note, String returnedBy, Instant returnedAt) {

    /** The longest stored note. */
    public static final int MAX_NOTE = 2000;

    /**
     * Where the page sits in the review round trip.
     *
     * <p>{@link #key} is the wire token ({@code submitted} / {@code returned}).</p>
     */
    public enum State {
        /** Submitted, waiting for review. */
        SUBMITTED,
        /** Sent back with a note. */
        RETURNED;

        /** @return the lowercase wire token */
        @JsonValue
        public String key() {
            // SUBMITTED maps to "submitted", and RETURNED to "returned".
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Parse the wire token; anything other than {@code submitted} (including null or blank) maps to
         * {@code RETURNED}.
         *
         * @param key the wire token (may be null)
         * @return the matching state
         */
        @JsonCreator
        public static State fromKey(final String key) {
            // The match ignores case and surrounding whitespace, so " Submitted " parses as
            // SUBMITTED. Any unknown token, including a typo, becomes RETURNED.
            return "submitted".equalsIgnoreCase(key == null ? "" : key.trim()) ? SUBMITTED : RETURNED;
        }
    }

    /**
     * Normalize: a null submitter becomes {@code ""}, blank notes collapse to null, and notes are clipped to
     * {@link #MAX_NOTE}.
     *
     * @param state       the lifecycle state
     * @param submittedBy who submitted
     * @param submittedAt when submitted
     * @param note        the note, clipped
     * @param returnedBy  who sent it back
     * @param returnedAt  when it came back
     */
    public PageReview {
        // Only state is required; submittedAt and the return fields may be null.
        Objects.requireNonNull(state, "state");
        submittedBy = submittedBy == null ? "" : submittedBy;
        // Stripping happens before clipping. A 2500-character note keeps its first 2000 chars, and
        // a blank note is stored as null.
        note = note == null || note.isBlank() ? null : clip(note.strip());
    }

    /**
     * A freshly submitted review.
     *
     * @param who who submits it
     * @param at  when
     * @return the submitted review
     */
    public static PageReview submitted(final String who, final Instant at) {
        // A fresh submission carries no note and no return details.
        return new PageReview(State.SUBMITTED, who, at, null, null, null);
    }

    /**
     * This review returned with a note.
     *
     * @param who  who returns it
     * @param at   when
     * @param note the note
     * @return the returned review, submission details preserved
     */
    public PageReview returned(final String who, final Instant at, final String note) {
        // The note passes through the canonical constructor, so a blank note is stored as null
        // even on a return.
        return new PageReview(State.RETURNED, submittedBy, submittedAt, note, who, at);
    }

    /** @return {@code true} while the review is submitted */
    public boolean isSubmitted() {
        return state == State.SUBMITTED;
    }

    /** @return {@code true} while the review is returned */
    public boolean isReturned() {
        return state == State.RETURNED;
    }

    private static String clip(final String note) {
        return note.length() <= MAX_NOTE ? note : note.substring(0, MAX_NOTE);
    }
}
