package mx.raldaro.runway.backup;

import java.util.List;

/**
 * Metadata for one backup archive.
 */
public record BackupManifest(
	String siteId,
	String spiVersion,
	String createdAt,
	List<String> participants,
	/**
	 * Why this archive was made — one of the {@link BackupService.BackupPurpose} names, carried as a string. A
	 * blank or absent value defaults to {@link BackupService.BackupPurpose#RESTORE}.
	 */
	String purpose,
	/**
	 * The archive layout format version. An absent value defaults to {@link #SUPPORTED_FORMAT_VERSION}.
	 */
	Integer formatVersion,
	/**
	 * The participants whose data was left out of this archive. An absent value reads as an empty list.
	 */
	List<String> omitted
) {
	/** The archive format version this build reads and writes. */
	public static final int SUPPORTED_FORMAT_VERSION = 1;

	/**
	 * Normalizes absent values: {@code participants} and {@code omitted} to immutable lists (empty when null), a blank
	 * {@code purpose} to {@link BackupService.BackupPurpose#RESTORE} (otherwise trimmed), and a null
	 * {@code formatVersion} to {@link #SUPPORTED_FORMAT_VERSION}.
	 */
	public BackupManifest {
		participants = participants == null ? List.of() : List.copyOf(participants);
		// Any non-blank purpose is kept trimmed, not checked against BackupPurpose names.
		purpose = (purpose == null || purpose.isBlank()) ? BackupService.BackupPurpose.RESTORE.name() : purpose.trim();
		// An archive that declares no formatVersion is read as SUPPORTED_FORMAT_VERSION.
		formatVersion = formatVersion == null ? SUPPORTED_FORMAT_VERSION : formatVersion;
		omitted = omitted == null ? List.of() : List.copyOf(omitted);
	}

	/** Constructor without an omitted list. */
	public BackupManifest(final String siteId, final String spiVersion, final String createdAt,
		final List<String> participants, final String purpose, final Integer formatVersion) {
		// Each shorter constructor passes null upward, so the compact constructor applies every
		// default in one place.
		this(siteId, spiVersion, createdAt, participants, purpose, formatVersion, null);
	}

	/** Constructor defaulting the format version to the current one. */
	public BackupManifest(final String siteId, final String spiVersion, final String createdAt,
		final List<String> participants, final String purpose) {
		this(siteId, spiVersion, createdAt, participants, purpose, null);
	}

	/** Constructor defaulting the purpose to restore. */
	public BackupManifest(final String siteId, final String spiVersion, final String createdAt,
		final List<String> participants) {
		this(siteId, spiVersion, createdAt, participants, BackupService.BackupPurpose.RESTORE.name());
	}

	/** Whether this archive was made for a transfer. */
	public boolean isTransfer() {
		// Exact, case-sensitive match after the trim: " TRANSFER " counts as a transfer,
		// "transfer" does not.
		return BackupService.BackupPurpose.TRANSFER.name().equals(purpose);
	}
}
