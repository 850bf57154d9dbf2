/*
 * Holds one check or install result as a required severity and code plus a message, and offers one
 * factory per severity level.
 */
package mx.raldaro.runway.spi.model;

import java.util.Objects;

/**
 * One result of a page quality check or a page install.
 *
 * @param severity how serious it is; {@link Severity#ERROR} blocks a publish.
 * @param code stable code, looked up as the message key {@code quality.<code>}.
 * @param message fallback text when no message is defined for the code.
 */
public record Finding(Severity severity, String code, String message) {

	public Finding {
		Objects.requireNonNull(severity, "severity");
		Objects.requireNonNull(code, "code");
		// A null message becomes empty, so readers always get a string.
		message = message == null ? "" : message;
	}

	/** A blocking finding. */
	public static Finding error(String code, String message) {
		return new Finding(Severity.ERROR, code, message);
	}

	/** A finding the author should look at. */
	public static Finding warning(String code, String message) {
		return new Finding(Severity.WARNING, code, message);
	}

	/** An informational finding. */
	public static Finding info(String code, String message) {
		return new Finding(Severity.INFO, code, message);
	}

}
