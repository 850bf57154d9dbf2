package mx.raldaro.runway.spi.model;

import java.time.Instant;
import java.util.Objects;

/**
 * A view of a file annotated with metadata that can be displayed in a file explorer-like UI.
 */
public record FileEntry(
	String name,
	/**
	 * true if this entry is a directory, false if it is a regular file.
	 */
	boolean directory,
	/** size (bytes) for regular files; 0 for directories. */
	long size,
	/** last-modified time; defaults to {@link Instant#EPOCH} if null. */
	Instant lastModified
) {

	public FileEntry {
		Objects.requireNonNull(name, "name");
		// Directories always report 0. A negative file size is clamped, so -5 becomes 0.
		size = directory ? 0L : Math.max(0L, size);
		lastModified = lastModified == null ? Instant.EPOCH : lastModified;
	}

}
