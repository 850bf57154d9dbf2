/*
 * Reads or copies a stream while counting the bytes actually delivered, and fails once the count
 * passes a cap the caller gives; readBounded is copyBounded into a byte array.
 */
package mx.raldaro.runway.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Size-capped reads of archive entries. The size a ZIP entry declares can't be trusted, so the
 * cap is enforced on the bytes actually inflated: a "zip bomb" entry fails once it passes the
 * cap instead of filling memory or disk.
 */
public final class Zips {

    private static final int CHUNK = 8192;

    private Zips() {}

    /**
     * Reads the rest of {@code in} (for a {@code ZipInputStream}, the current entry) into memory.
     *
     * @throws IOException when more than {@code maxBytes} bytes arrive, or the read fails
     */
    public static byte[] readBounded(InputStream in, long maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyBounded(in, out, maxBytes);
        return out.toByteArray();
    }

    /**
     * Copies the rest of {@code in} to {@code out}; {@code out} is not closed.
     *
     * @return the number of bytes copied
     * @throws IOException when more than {@code maxBytes} bytes arrive (what was copied before
     *                     stays written), or the read or write fails
     */
    public static long copyBounded(InputStream in, OutputStream out, long maxBytes) throws IOException {
        byte[] buffer = new byte[CHUNK];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            total += n;
            // The check runs before the write, so the chunk that crosses the cap is never written.
            // With a cap of 10000, chunks of 8192 and 8192 leave 8192 bytes written and then
            // throw. A cap of 0 refuses any byte, and an empty stream returns 0.
            if (total > maxBytes) {
                throw new IOException("archive entry is larger than the limit of " + maxBytes + " bytes");
            }
            out.write(buffer, 0, n);
        }
        return total;
    }
}
