package mx.raldaro.runway.web;

import java.nio.ByteBuffer;

import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Refuses request bodies that arrive slower than a minimum rate. Once a request
 * has spent at least {@link #GRACE_NANOS} waiting for body data and its credit
 * is exhausted, further reads fail with a 408, and any 4xx status the
 * application sets for that exchange is pinned to 408.
 */
final class RequestBodyRateHandler extends Handler.Wrapper {

    /** Total time spent waiting for body data before a refusal is allowed. */
    static final long GRACE_NANOS = 1_000_000_000L;

    /** Seconds of credit a request may bank ahead of the required rate. */
    static final long CREDIT_SECONDS = 30L;

    private final long bytesPerSecond;
    private final long creditSeconds;

    RequestBodyRateHandler(long bytesPerSecond) {
        this(bytesPerSecond, CREDIT_SECONDS);
    }

    RequestBodyRateHandler(long bytesPerSecond, long creditSeconds) {
        // Both must be positive, or the credit cap would be zero or negative.
        if (bytesPerSecond <= 0 || creditSeconds <= 0) {
            throw new IllegalArgumentException("rate and credit must be positive: " + bytesPerSecond + ", "
                    + creditSeconds);
        }
        this.bytesPerSecond = bytesPerSecond;
        this.creditSeconds = creditSeconds;
    }

    long bytesPerSecond() {
        return bytesPerSecond;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // Each exchange gets fresh wrappers, so byte, wait and credit counters are never shared
        // between requests.
        RateCheckedRequest checked = new RateCheckedRequest(request, bytesPerSecond, creditSeconds);
        // When the body was refused, the response status is pinned to 408 both
        // at setStatus and at the first write, before the response is committed.
        return super.handle(checked, new RefusalStatusResponse(checked, response), callback);
    }

    /**
     * Pins a refused exchange's client-error status to 408.
     */
    private static final class RefusalStatusResponse extends Response.Wrapper {

        private final RateCheckedRequest request;

        RefusalStatusResponse(RateCheckedRequest request, Response wrapped) {
            super(request, wrapped);
            this.request = request;
        }

        @Override
        public void write(boolean last, ByteBuffer content, Callback callback) {
            // This catches a status set before the refusal. It applies only while uncommitted,
            // since a committed status can no longer change.
            if (request.refused != null && !isCommitted() && getStatus() != 408) {
                super.setStatus(408);
            }
            super.write(last, content, callback);
        }

        @Override
        public void setStatus(int status) {
            // Below 400, 408 itself and 5xx pass through; every other 4xx becomes 408.
            boolean honest = status < 400 || status == 408 || status >= 500;
            super.setStatus(request.refused != null && !honest ? 408 : status);
        }
    }

    /**
     * Counts body bytes and time spent waiting for them, and refuses the body
     * once it falls behind the required rate.
     */
    private static final class RateCheckedRequest extends Request.Wrapper {

        private final long bytesPerSecond;
        /**
         * For example, 1000 bytes/s with 30 s of credit caps the bank at 30000 bytes. Credit
         * starts at 0.
         */
        private final long creditCap;
        private long received;
        /** Total nanoseconds between a {@code read()} that returned no data and the next chunk. */
        private long waitedNanos;
        /** When the current no-data run began, or {@code -1} between runs. */
        private long waitingSince = -1;
        private long credit;
        private Content.Chunk refused;

        RateCheckedRequest(Request wrapped, long bytesPerSecond, long creditSeconds) {
            super(wrapped);
            this.bytesPerSecond = bytesPerSecond;
            this.creditCap = bytesPerSecond * creditSeconds;
        }

        @Override
        public Content.Chunk read() {
            // Once refused, every later read returns the same failure chunk and the wrapped
            // request is not read further.
            if (refused != null) {
                return refused;
            }
            Content.Chunk chunk = super.read();
            long now = System.nanoTime();
            // A null read means no data yet. Only the first null of a run stamps its start.
            if (chunk == null) {
                if (waitingSince < 0) {
                    waitingSince = now;
                }
                return null;
            }
            long waited = 0;
            if (waitingSince >= 0) {
                // A data (or failure, or end-of-stream) chunk ends the no-data run.
                waited = now - waitingSince;
                waitedNanos += waited;
                waitingSince = -1;
            }
            // A failure chunk still closes the wait run but passes through without touching bytes
            // or credit.
            if (Content.Chunk.isFailure(chunk)) {
                return chunk;
            }
            int bytes = chunk.remaining();
            received += bytes;
            // Received bytes add credit; waiting time costs the bytes the required
            // rate would have delivered in it. Credit is capped at the credit window.
            credit = Math.min(creditCap, credit + bytes - (bytesPerSecond * (waited / 1_000_000) / 1000));
            // The body is complete at its last chunk or once the declared length is met.
            boolean complete = chunk.isLast() || (getLength() >= 0 && received >= getLength());
            // Refusal needs both the full grace wait and negative credit, and a complete body is
            // never refused. The check runs only when a chunk arrives.
            if (!complete && waitedNanos >= GRACE_NANOS && credit < 0) {
                // The data chunk is not handed on, so it is released here.
                chunk.release();
                refused =
                        Content.Chunk.from(
                                new HttpException.RuntimeException(
                                        408, "request body slower than " + bytesPerSecond + " bytes/s"),
                                true);
                return refused;
            }
            return chunk;
        }
    }
}
