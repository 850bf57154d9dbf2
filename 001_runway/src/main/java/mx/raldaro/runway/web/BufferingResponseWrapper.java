/*
 * Puts a capturing ServletOutputStream between downstream code and the real response, so writes
 * land in an in-memory buffer until the owner reads capturedBytes and writes its own body. capture
 * is the single path every byte takes, and through overflow it switches one way to streaming when
 * the cap would be passed. The writer and the stream share that path but exclude each other, as
 * the servlet API requires. Error, reset and flush calls are reworked to act on the buffer, not
 * the real response, until the overflow.
 */
package mx.raldaro.runway.web;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Holds the response body in memory so its owner can rewrite it (inject, compress) once the
 * downstream is done. Everything written through {@link #getOutputStream()} or
 * {@link #getWriter()} (encoded in the response charset) is captured; nothing reaches the real
 * response, and so nothing commits it, until the owner writes {@link #capturedBytes()} itself.
 *
 * <ul>
 *   <li>{@code Content-Length} from downstream is swallowed, since the owner writes a different
 *       body and sets the length of that.</li>
 *   <li>Past {@code maxBufferBytes} the wrapper <em>overflows</em>: the callback runs once, the
 *       held bytes go out, and the rest streams straight through unchanged.</li>
 *   <li>{@code sendError} goes to the real response, so the container's error dispatch
 *       happens, and is remembered for {@link #isErrorSent()}; {@code sendRedirect} passes
 *       through.</li>
 * </ul>
 *
 * <p>Header methods other than {@code Content-Length} delegate through {@code super}, so
 * subclasses may hold some headers back.
 */
public class BufferingResponseWrapper extends HttpServletResponseWrapper {

    private static final String CONTENT_LENGTH = "Content-Length";

    /**
     * Bytes held before streaming starts; a body of exactly this size is still held.
     */
    private final long maxBufferBytes;
    private final Runnable onOverflow;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private ServletOutputStream outputStream;
    private PrintWriter writer;
    /**
     * Goes from false to true once and never back; after that every write, flush and buffer reset
     * goes to the real response.
     */
    private boolean overflowed;
    private boolean errorSent;

    public BufferingResponseWrapper(HttpServletResponse response, long maxBufferBytes) {
        this(response, maxBufferBytes, null);
    }

    /**
     * @param onOverflow run once, before any byte reaches the real response, when the body grows
     *                   past {@code maxBufferBytes}; may be null
     */
    public BufferingResponseWrapper(HttpServletResponse response, long maxBufferBytes, Runnable onOverflow) {
        super(response);
        this.maxBufferBytes = maxBufferBytes;
        this.onOverflow = onOverflow;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (writer != null) {
            throw new IllegalStateException("getWriter() has already been called on this response");
        }
        return stream();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // The charset is read when the writer is first made, so a charset set after the first
        // getWriter call does not change how this writer encodes.
        if (writer == null) {
            if (outputStream != null) {
                throw new IllegalStateException("getOutputStream() has already been called on this response");
            }
            // The stream is created without counting as a getOutputStream() call by the caller.
            writer = new PrintWriter(new OutputStreamWriter(new CapturingStream(), getCharacterEncoding()));
        }
        return writer;
    }

    private ServletOutputStream stream() {
        if (outputStream == null) {
            outputStream = new CapturingStream();
        }
        return outputStream;
    }

    /**
     * Pushes what the writer still holds into the buffer. The real response is not committed,
     * unless the body has overflowed and already streams.
     */
    @Override
    public void flushBuffer() throws IOException {
        // The writer holds characters of its own, so flushing it is what moves them into capture,
        // and that move can itself trigger the overflow.
        if (writer != null) {
            writer.flush();
        }
        if (overflowed) {
            super.flushBuffer();
        }
    }

    /** True once the body passed the cap and went (or goes) straight to the real response. */
    public boolean isOverflowed() {
        return overflowed;
    }

    /** True when downstream called {@code sendError}. */
    public boolean isErrorSent() {
        return errorSent;
    }

    /** The body held so far (empty after an overflow). */
    public byte[] capturedBytes() {
        // This flush can push the body past the cap. The bytes then go to the real response and
        // the result is empty, so isOverflowed is best checked after this call.
        if (writer != null) {
            writer.flush();
        }
        return buffer.toByteArray();
    }

    @Override
    public void sendError(int sc) throws IOException {
        errorSent = true;
        // The captured body is dropped so the owner never sends it alongside the error page, and
        // the real response takes the error directly.
        buffer.reset();
        super.sendError(sc);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        errorSent = true;
        buffer.reset();
        super.sendError(sc, msg);
    }

    @Override
    public void resetBuffer() {
        // Flushing first lands pending writer characters in the buffer, so they are cleared now
        // instead of showing up after the reset.
        if (writer != null) {
            writer.flush();
        }
        if (overflowed) {
            super.resetBuffer();
        } else {
            buffer.reset();
        }
    }

    @Override
    public void reset() {
        // The body is cleared first, then super resets the real response's status and headers.
        resetBuffer();
        super.reset();
    }

    @Override
    public void setContentLength(int len) {
        // Swallowed: the owner sets the length of the body it writes.
    }

    @Override
    public void setContentLengthLong(long len) {
        // Swallowed, as above.
    }

    @Override
    public void setHeader(String name, String value) {
        // The name is compared ignoring case, so content-length and CONTENT-LENGTH are dropped
        // too; the same rule holds in the three methods below.
        if (!CONTENT_LENGTH.equalsIgnoreCase(name)) {
            super.setHeader(name, value);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        if (!CONTENT_LENGTH.equalsIgnoreCase(name)) {
            super.addHeader(name, value);
        }
    }

    @Override
    public void setIntHeader(String name, int value) {
        if (!CONTENT_LENGTH.equalsIgnoreCase(name)) {
            super.setIntHeader(name, value);
        }
    }

    @Override
    public void addIntHeader(String name, int value) {
        if (!CONTENT_LENGTH.equalsIgnoreCase(name)) {
            super.addIntHeader(name, value);
        }
    }

    /** Switches to streaming: the callback, then the held bytes, then everything after. */
    private void overflow() throws IOException {
        // Order matters: the callback first, then the held bytes in one piece, then the reset that
        // leaves capturedBytes empty from now on.
        overflowed = true;
        if (onOverflow != null) {
            onOverflow.run();
        }
        ServletOutputStream real = getResponse().getOutputStream();
        buffer.writeTo(real);
        buffer.reset();
    }

    private void capture(byte[] bytes, int off, int len) throws IOException {
        // The sum is taken as a long so a large len cannot wrap. With a cap of 100, 90 held bytes
        // and a 20-byte write, 110 exceeds the cap: the 90 go out first, then these 20 straight
        // after.
        if (!overflowed && buffer.size() + (long) len > maxBufferBytes) {
            overflow();
        }
        if (overflowed) {
            getResponse().getOutputStream().write(bytes, off, len);
        } else {
            buffer.write(bytes, off, len);
        }
    }

    /** The stream handed to downstream: captures, or streams after an overflow. */
    private final class CapturingStream extends ServletOutputStream {

        @Override
        public void write(int b) throws IOException {
            capture(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            capture(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            // Before an overflow a flush must not commit the real response.
            if (overflowed) {
                getResponse().getOutputStream().flush();
            }
        }

        @Override
        public void close() {
            // The owner still writes the body, so the real stream stays open.
        }

        @Override
        public boolean isReady() {
            // Before an overflow, writes go to memory and cannot block; after it, they use the
            // real stream's blocking write.
            return true;
        }

        @Override
        public void setWriteListener(WriteListener listener) {
            throw new UnsupportedOperationException("non-blocking writes are not supported while buffering");
        }
    }
}
