package mx.raldaro.runway.spi;

import java.io.IOException;

import mx.raldaro.runway.spi.model.BackupReader;
import mx.raldaro.runway.spi.model.BackupWriter;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.SiteRef;

/**
 * A plugin that can contribute files to a backup archive and restore them from one.
 * A participant owns a whole namespace under the archive root and reads and writes
 * as much or as little as it wants there.
 */
public interface BackupParticipant {

	/** Stable namespace of this participant within the archive. */
	String key();

	/**
	 * Write this plugin's restorable file state into the archive.
	 *
	 * @param out writer confined to this participant's namespace, keys relative to it.
	 * @param site the site being exported.
	 */
	void export(BackupWriter out, SiteRef site) throws IOException;

	/**
	 * Restore this plugin's file state from the archive.
	 *
	 * @param in reader confined to this participant's namespace, keys relative
	 *           to it.
	 * @param site the site being restored.
	 */
	void importInto(BackupReader in, SiteRef site) throws IOException;

	/** Capability flags this participant declares; none by default. */
	default Capabilities capabilities() {
		// Returns the shared empty set, so a participant that does not override this declares no
		// flags, and callers can test flags with has() without a null check.
		return Capabilities.none();
	}

}
