package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Objects;

/**
 * Result of an install.
 *
 * @param outcome which branch the install took.
 * @param path the final path (or the existing page's path on {@link Outcome#ALREADY_EXISTS}).
 * @param blocking the blocking findings; empty when none.
 */
public record InstallResult(Outcome outcome, String path, List<Finding> blocking) {

	public InstallResult {
		Objects.requireNonNull(outcome, "outcome");
		// A path is required for every outcome, including a blocked draft.
		Objects.requireNonNull(path, "path");
		// Null means no blocking findings; the copy throws on a null finding.
		blocking = blocking == null ? List.of() : List.copyOf(blocking);
	}

	/** What the install did. */
	public enum Outcome {
		/** Page published. */
		PUBLISHED,
		/** Staged for operator review. */
		PENDING_REVIEW,
		/** A blocking check failed; stored as draft. */
		DRAFT_BLOCKED,
		/** Already present; no-op. */
		ALREADY_EXISTS
	}

}
