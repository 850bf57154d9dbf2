/*
 * Wraps a servlet response to count the body bytes that pass through it, whether the application
 * uses the stream or the writer. Both paths end in one inner counting stream, which forwards each
 * write to the real output stream and adds its length to a shared counter. The writer first
 * encodes characters in the response charset, so the total is in bytes, not characters. Text still
 * buffered in the writer is counted only once it is flushed, and flushBuffer forces that flush.
 */
package mx.raldaro.runway.bandwidth;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Counts the body bytes a response sends, whether written through {@link #getOutputStream()}
 * or (encoded in the response charset) through {@link #getWriter()}. Nothing is held back:
 * every byte goes straight on to the wrapped response.
 */
class CountingResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Every CountingStream this wrapper creates adds to this one counter, and it only ever grows.
     */
    private long bytesWritten;
    private ServletOutputStream outputStream;
    private PrintWriter writer;

    CountingResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Keeps the servlet rule that a response uses either the stream or the writer, never both,
        // so no bytes can leave through a second, uncounted path.
        if (writer != null) {
            throw new IllegalStateException("getWriter() has already been called on this response");
        }
        // Created once and reused, so repeated calls keep adding to the same count.
        if (outputStream == null) {
            outputStream = new CountingStream(getResponse().getOutputStream());
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            if (outputStream != null) {
                throw new IllegalStateException("getOutputStream() has already been called on this response");
            }
            // The writer encodes into the counting stream, so with UTF-8 writing "é" adds 2 to the
            // count once it is flushed.
            writer = new PrintWriter(new OutputStreamWriter(
                    new CountingStream(getResponse().getOutputStream()), getCharacterEncoding()));
        }
        return writer;
    }

    /** Pushes what the writer still holds through, so {@link #bytesWritten()} is complete. */
    @Override
    public void flushBuffer() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        super.flushBuffer();
    }

    /** The body bytes passed on so far. */
    long bytesWritten() {
        return bytesWritten;
    }

    private final class CountingStream extends ServletOutputStream {

        private final ServletOutputStream delegate;

        CountingStream(ServletOutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) throws IOException {
            // The count rises only after the delegate has accepted the write, so a write that
            // throws is not counted.
            delegate.write(b);
            bytesWritten++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            delegate.write(b, off, len);
            // Adds len, not b.length: write(buf, 4, 10) counts 10.
            bytesWritten += len;
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

        @Override
        public boolean isReady() {
            return delegate.isReady();
        }

        @Override
        public void setWriteListener(WriteListener listener) {
            delegate.setWriteListener(listener);
        }
    }
}
