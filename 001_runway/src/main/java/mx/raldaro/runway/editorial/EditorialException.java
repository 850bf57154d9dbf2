/*
 * An unchecked exception for an editorial step the workflow refuses. It carries a stable reason
 * code beside the English message; callers use the code to pick a translated message, and the
 * message is the fallback.
 */
package mx.raldaro.runway.editorial;

/**
 * An editorial step the workflow refuses: publishing without approval, submitting on a site without review,
 * approving content that changed under review, and so on.
 *
 * <p>Unrelated to {@link mx.raldaro.runway.page.PageAuthoringException}: the console catches both. The {@link #code()}
 * is stable and becomes the message key {@code op.review.error.<code>}, with {@link #getMessage()} as the fallback.</p>
 */
public class EditorialException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor and never changed; it is not checked for null here.
     */
    private final String code;

    /**
     * @param code    the stable reason code
     * @param message the English detail, shown when no message exists for the code
     */
    public EditorialException(final String code, final String message) {
        // The message goes to RuntimeException, so getMessage returns the English detail
        // unchanged.
        super(message);
        this.code = code;
    }

    /** @return the stable reason code */
    public String code() {
        return code;
    }
}
