package mx.raldaro.runway.endpoint;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// A request whose body was already read, replaying the captured bytes to everything that follows and exposing the query and
/// body fields as its parameters.
final class CapturedFormRequest extends HttpServletRequestWrapper {

  private final byte[] body;
  private final Charset charset;
  private final boolean formEncoded;

  private ServletInputStream stream;
  private Map<String, List<String>> bodyFields;
  private EndpointDispatchFilter.MalformedParametersException bodyMalformed;
  private Map<String, String[]> parameters;

  CapturedFormRequest(HttpServletRequest request, byte[] body, Charset charset) {
    this(request, body, charset, true);
  }

  /// Wraps `request` so the already-consumed `body` is what the chain reads.
  ///
  /// When `formEncoded` is false the body is not parsed as form fields, and the request declares no body fields and no parts.
  CapturedFormRequest(HttpServletRequest request, byte[] body, Charset charset, boolean formEncoded) {
    super(request);
    // The array is kept as given, not copied, and body() hands out that same array.
    this.body = body;
    this.charset = charset;
    this.formEncoded = formEncoded;
  }

  /// The captured body bytes.
  byte[] body() {
    return body;
  }

  /// The fields the captured body carries, parsed once. Empty for a body that is not form-encoded.
  Map<String, List<String>> bodyFields() throws EndpointDispatchFilter.MalformedParametersException {
    if (!formEncoded) {
      return Map.of();
    }
    // Parsing happens at most once: afterwards either the fields or the failure is set.
    if (bodyFields == null && bodyMalformed == null) {
      try {
        bodyFields = EndpointDispatchFilter.parse(new String(body, charset), charset);
      } catch (EndpointDispatchFilter.MalformedParametersException malformed) {
        // Remembered and rethrown below, so later callers get the same failure without parsing again.
        bodyMalformed = malformed;
      }
    }
    if (bodyMalformed != null) {
      throw bodyMalformed;
    }
    return bodyFields;
  }

  @Override
  public ServletInputStream getInputStream() {
    if (stream == null) {
      // One replay stream is shared, so getInputStream and every getReader read from a single
      // position. Bytes already consumed are not replayed again.
      stream = new ReplayStream(body);
    }
    return stream;
  }

  @Override
  public BufferedReader getReader() {
    return new BufferedReader(new InputStreamReader(getInputStream(), charset));
  }

  @Override
  public Collection<Part> getParts() throws IOException, ServletException {
    // A body that is not form-encoded declares no parts, matching its parameters.
    return formEncoded ? super.getParts() : List.of();
  }

  @Override
  public Part getPart(String name) throws IOException, ServletException {
    return formEncoded ? super.getPart(name) : null;
  }

  @Override
  public String getParameter(String name) {
    String[] values = parameters().get(name);
    return values == null ? null : values[0];
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    return parameters();
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(parameters().keySet());
  }

  @Override
  public String[] getParameterValues(String name) {
    String[] values = parameters().get(name);
    // The clone keeps the cached array from being changed by the caller.
    return values == null ? null : values.clone();
  }

  /// Query and body fields merged once: the query values first, then the body values appended under the same name. A part that
  /// fails to parse contributes nothing.
  private Map<String, String[]> parameters() {
    if (parameters == null) {
      var merged = new LinkedHashMap<String, List<String>>();
      try {
        // The query is always decoded as UTF-8, whatever charset the body uses.
        EndpointDispatchFilter.parse(getQueryString(), StandardCharsets.UTF_8).forEach((k, v) ->
            merged.computeIfAbsent(k, name -> new ArrayList<>()).addAll(v));
      } catch (EndpointDispatchFilter.MalformedParametersException ignored) {
      }
      try {
        bodyFields().forEach((k, v) -> merged.computeIfAbsent(k, name -> new ArrayList<>()).addAll(v));
      } catch (EndpointDispatchFilter.MalformedParametersException ignored) {
      }
      var view = new LinkedHashMap<String, String[]>();
      merged.forEach((k, v) -> view.put(k, v.toArray(String[]::new)));
      // The merged map is built once and read-only, so every getter sees the same parameters.
      parameters = Collections.unmodifiableMap(view);
    }
    return parameters;
  }

  /// A blocking stream over the captured bytes; it refuses a read listener, since it cannot be read asynchronously.
  private static final class ReplayStream extends ServletInputStream {

    private final ByteArrayInputStream in;

    ReplayStream(byte[] body) {
      in = new ByteArrayInputStream(body);
    }

    @Override
    public int read() {
      return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) {
      return in.read(b, off, len);
    }

    @Override
    public boolean isFinished() {
      // The stream reports finished once every captured byte has been read.
      return in.available() == 0;
    }

    @Override
    public boolean isReady() {
      return true;
    }

    @Override
    public void setReadListener(ReadListener listener) {
      throw new UnsupportedOperationException("a captured form body is replayed blocking only");
    }
  }
}
