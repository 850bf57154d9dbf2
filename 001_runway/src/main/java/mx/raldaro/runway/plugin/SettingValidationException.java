package mx.raldaro.runway.plugin;

/**
 * A setting value that does not fit the setting's declared {@link SettingType}
 * (not a number, out of range, not one of the enum's values).
 *
 * <p>Carries an optional i18n {@link #code()} + {@link #args()}; the fixed
 * English {@code message} stays as a fallback.
 */
public class SettingValidationException extends RuntimeException {

    /** Shared empty argument array. */
    private static final Object[] NO_ARGS = {};

    private final String key;
    private final String code;
    private final Object[] args;

    public SettingValidationException(String key, String message) {
        // No code, so consumers can only show the English message.
        this(key, message, null);
    }

    public SettingValidationException(String key, String message, String code, Object... args) {
        super(message);
        this.key = key;
        this.code = code;
        // Copying on the way in and again in args() keeps callers from changing the stored
        // arguments; null becomes the shared empty array.
        this.args = args == null ? NO_ARGS : args.clone();
    }

    /** The config key of the invalid setting. */
    public String key() {
        return key;
    }

    /** The i18n code, or {@code null} when the fixed English {@code message} is all there is. */
    public String code() {
        return code;
    }

    /** The i18n arguments for {@link #code()}; empty when none. */
    public Object[] args() {
        return args.clone();
    }
}
