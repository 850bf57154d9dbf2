package mx.raldaro.runway.security;

/**
 * The requested username is already held by another user. The message is meant
 * to be shown to the person who asked for the name.
 */
public class UsernameTakenException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    private final String username;

    public UsernameTakenException(final String username) {
        // This extends IllegalArgumentException, so callers catching that type also catch this
        // one. The name goes into the message as given.
        super("the username '" + username + "' is already in use");
        this.username = username;
    }

    /** The exact username that was requested. */
    public String username() {
        return this.username;
    }
}
