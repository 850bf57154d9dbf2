/*
 * An unchecked exception that pairs a short reason code with an English message, letting the
 * console choose a localised text by code.
 */
package mx.raldaro.runway.page;

/**
 * A page write the catalogue refuses: an unsafe slug, path or master, a path collision, a missing page and so on.
 *
 * <p>The {@link #code()} is stable (for example {@code unsafe-slug}, {@code path-collision}, {@code already-exists}); the
 * console turns it into the message key {@code op.pages.error.<code>} and falls back to {@link #getMessage()}.</p>
 */
public class PageAuthoringException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Set once at construction and not checked; whatever code the thrower passes becomes the
     * message key suffix, so a new code needs a matching message or shows the English detail.
     */
    private final String code;

    /**
     * @param code    the stable reason code
     * @param message the English detail, shown when no message exists for the code
     */
    public PageAuthoringException(final String code, final String message) {
        super(message);
        this.code = code;
    }

    /** @return the stable reason code */
    public String code() {
        return code;
    }
}
