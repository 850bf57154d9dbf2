package mx.raldaro.runway.endpoint;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/// Caps how many body bytes reach a dispatched handler.
///
/// The read that pushes past the cap throws [EndpointDispatchFilter.BodyTooLargeException] instead of returning more, and every
/// later read throws as well, so a reader never mistakes a truncated body for a complete one.
final class BoundedBodyRequest extends HttpServletRequestWrapper {

  /// The largest number of body bytes a handler may read through this request.
  private final long cap;

  private BoundedStream stream;
  private boolean exceeded;

  BoundedBodyRequest(HttpServletRequest request, long cap) {
    super(request);
    // A negative cap becomes zero, so any non-empty body exceeds it.
    this.cap = Math.max(0L, cap);
  }

  /// Whether a read went past the cap.
  boolean exceeded() {
    return exceeded;
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // A single stream is shared across calls, and getReader reads through it too, so the total
    // counts every byte read by either route.
    if (stream == null) {
      stream = new BoundedStream(super.getInputStream());
    }
    return stream;
  }

  @Override
  public BufferedReader getReader() throws IOException {
    return new BufferedReader(new InputStreamReader(getInputStream(), EndpointDispatchFilter.charsetOf(this)));
  }

  private final class BoundedStream extends ServletInputStream {

    private final ServletInputStream in;
    private long total;

    BoundedStream(ServletInputStream in) {
      this.in = in;
    }

    private int count(int read) throws EndpointDispatchFilter.BodyTooLargeException {
      // End-of-stream (-1) and zero-length reads are not counted. For example, with a cap of 10, a
      // total of 8 and a read of 3, the total becomes 11 and the read throws, even though those
      // bytes are already in the buffer.
      if (read > 0 && (total += read) > cap) {
        exceeded = true;
        throw new EndpointDispatchFilter.BodyTooLargeException();
      }
      return read;
    }

    @Override
    public int read() throws IOException {
      if (exceeded) {
        throw new EndpointDispatchFilter.BodyTooLargeException();
      }
      int b = in.read();
      if (b >= 0) {
        count(1);
      }
      return b;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
      if (exceeded) {
        throw new EndpointDispatchFilter.BodyTooLargeException();
      }
      // One byte of headroom past the cap, so a read that crosses it is observed.
      long room = cap - total + 1;
      return count(in.read(buffer, off, (int) Math.min(len, Math.max(1, room))));
    }

    @Override
    public boolean isFinished() {
      return in.isFinished();
    }

    @Override
    public boolean isReady() {
      return in.isReady();
    }

    @Override
    public void setReadListener(ReadListener listener) {
      in.setReadListener(listener);
    }
  }
}
