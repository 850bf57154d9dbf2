package mx.raldaro.runway.spi.model;

import java.time.Instant;

/**
 * A content item's byline and timeline: its {@link #author}, {@link #publishedAt}, and
 * {@link #updatedAt}. All three members are nullable.
 *
 * @param author a display name, or null; a blank author becomes null.
 * @param publishedAt the item's first publication.
 * @param updatedAt the item's most recent edit.
 */
public record Provenance(String author, Instant publishedAt, Instant updatedAt) {

	/** An empty instance, equivalent to {@code new Provenance(null, null, null)}. */
	public static final Provenance NONE = new Provenance(null, null, null);

	public Provenance {
		// Trimmed, and blank collapses to null, so isPresent ignores a whitespace-only author.
		author = author == null || author.isBlank() ? null : author.trim();
	}

	/** True when at least one member is set. */
	public boolean isPresent() {
		// For example, only updatedAt being set still counts as present.
		return author != null || publishedAt != null || updatedAt != null;
	}

	/** A copy carrying a different {@link #updatedAt}. */
	public Provenance withUpdatedAt(Instant updatedAt) {
		// Passing null clears updatedAt.
		return new Provenance(author, publishedAt, updatedAt);
	}
}
