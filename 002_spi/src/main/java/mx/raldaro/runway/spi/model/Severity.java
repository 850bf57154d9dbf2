package mx.raldaro.runway.spi.model;

/** Severity for operator console diagnostics contributed by plugins. */
public enum Severity {
	/** Informational state or useful operator context. */
	INFO,
	/** Recoverable problem the operator should inspect. */
	WARNING,
	/** Failure that prevents a plugin or site feature from working. */
	ERROR
}
