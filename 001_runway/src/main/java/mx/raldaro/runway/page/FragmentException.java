/*
 * An unchecked exception that pairs a short reason code with an English message, so the console
 * can pick a localised text by code and fall back to the message.
 */
package mx.raldaro.runway.page;

/**
 * A fragment or managed error page the store refuses: an unsafe name or tenancy, or a name already taken.
 *
 * <p>The {@link #code()} is stable ({@code unsafe-name}, {@code unsafe-tenancy}, {@code already-exists}, and from the
 * console {@code bad-status}, {@code no-such-fragment}); the console shows it as {@code op.fragments.error.<code>}.</p>
 */
public class FragmentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Set once at construction and not checked; the code the thrower passes is the one the console
     * looks up.
     */
    private final String code;

    /**
     * @param code    the stable reason code
     * @param message the English detail, shown when no message exists for the code
     */
    public FragmentException(final String code, final String message) {
        super(message);
        this.code = code;
    }

    /** @return the stable reason code */
    public String code() {
        return code;
    }
}
