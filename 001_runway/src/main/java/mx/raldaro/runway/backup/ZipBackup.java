package mx.raldaro.runway.backup;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mx.raldaro.runway.spi.model.BackupReader;
import mx.raldaro.runway.spi.model.BackupWriter;

/**
 * Zip adapters for the participants' backup streams. A participant writes its entries under
 * {@code plugin-data/<key>/<entry>}.
 */
final class ZipBackup {

	private ZipBackup() {}

	/**
	 * Validates a participant entry name before it is used as a zip entry path. Admits an ordinary relative path and
	 * refuses a blank name, an absolute path or drive prefix, a backslash, a NUL, and any empty, {@code .} or {@code ..}
	 * segment, so the name cannot escape its participant's directory.
	 */
	static String requireSafeEntry(final String entry) {
		// The charAt(1) test refuses a drive prefix such as "C:x", and with it any name whose
		// second character is a colon.
		if (entry == null || entry.isBlank() || entry.startsWith("/") || entry.indexOf('\\') >= 0
			|| entry.indexOf('\0') >= 0 || (entry.length() > 1 && entry.charAt(1) == ':')) {
			throw new IllegalArgumentException("unsafe backup entry name: '" + entry + "'");
		}
		// The -1 limit keeps trailing empty segments, so "a/" and "a//b" are refused along with
		// "./a" and "a/../b".
		for (final String segment : entry.split("/", -1)) {
			if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
				throw new IllegalArgumentException("unsafe backup entry name: '" + entry + "'");
			}
		}
		return entry;
	}

	/** Writes one participant's entries into the archive, namespaced under its key. Each {@link #put} opens a fresh zip entry. */
	static final class Writer implements BackupWriter {

		private final ZipOutputStream zip;
		private final String prefix;

		Writer(final ZipOutputStream zip, final String participantKey) {
			this.zip = zip;
			// The participant key is used as given; only the entry name is checked.
			this.prefix = "plugin-data/" + participantKey + "/";
		}

		@Override
		public OutputStream put(final String entry) throws IOException {
			// Checked before prefixing, so an entry cannot climb out of plugin-data/<key>/.
			zip.putNextEntry(new ZipEntry(prefix + requireSafeEntry(entry)));
			// Closing the returned stream ends only this entry; the shared archive stays open.
			return new EntryStream(zip);
		}
	}

	/** An {@link OutputStream} over one zip entry that closes only that entry, never the underlying archive. */
	private static final class EntryStream extends FilterOutputStream {

		private final ZipOutputStream zip;

		EntryStream(final ZipOutputStream zip) {
			super(zip);
			this.zip = zip;
		}

		// FilterOutputStream.write(byte[],int,int) writes byte by byte; pass the whole buffer to the zip in one call.
		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			// The whole buffer goes to the zip stream in one call instead of byte by byte.
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			// Flush before closeEntry so buffered bytes land in this entry; the zip stays open for
			// the next put.
			flush();
			zip.closeEntry();
		}
	}

	/** Reads one participant's entries back from an in-memory map of entry name to bytes. */
	static final class Reader implements BackupReader {

		private final Map<String, byte[]> entries;

		Reader(final Map<String, byte[]> entries) {
			this.entries = entries;
		}

		@Override
		public boolean has(final String entry) {
			// Keys are entry names relative to the participant, e.g. "data/items.json", not full
			// archive paths.
			return entries.containsKey(requireSafeEntry(entry));
		}

		@Override
		public InputStream open(final String entry) throws IOException {
			final byte[] bytes = entries.get(requireSafeEntry(entry));
			if (bytes == null) {
				// A missing entry is an IOException; use has() to test first.
				throw new IOException("backup entry not found: " + entry);
			}
			return new ByteArrayInputStream(bytes);
		}
	}
}
