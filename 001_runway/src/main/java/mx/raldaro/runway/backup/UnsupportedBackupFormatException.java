package mx.raldaro.runway.backup;

import java.io.IOException;

/**
 * Thrown when an archive's format version is newer than this Runway reads. A distinct subtype so a caller can show a
 * clear message rather than a generic I/O error; the two fields carry the versions involved.
 */
public final class UnsupportedBackupFormatException extends IOException {
	private final int found;
	private final int supported;

	/**
	 * Extends IOException so existing I/O handlers still catch it, while a caller can test for
	 * this subtype to report both versions.
	 */
	public UnsupportedBackupFormatException(final int found, final int supported) {
		super("backup archive format " + found + " is newer than this Runway reads (up to " + supported
			+ ") — restore it on the Runway release that wrote it, or a later one");
		this.found = found;
		this.supported = supported;
	}

	/** The format version the archive declared. */
	public int found() { return found; }
	/** The highest format this Runway reads. */
	public int supported() { return supported; }
}
