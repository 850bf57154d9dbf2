package mx.raldaro.runway.web;

import com.aayushatharva.brotli4j.Brotli4jLoader;
import com.aayushatharva.brotli4j.encoder.Encoder;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import mx.raldaro.runway.platform.HostSettings;
import mx.raldaro.runway.platform.PlatformSettingsStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Compresses eligible response bodies with <strong>brotli first, then gzip</strong>, negotiated per
 * the request {@code Accept-Encoding}: a client offering brotli gets brotli; otherwise gzip;
 * otherwise the body passes through uncompressed. Eligible content is buffered, compressed, and
 * sent with {@code Content-Encoding} + a correct {@code Content-Length}.
 *
 * <p>Brotli is additionally gated on a <em>loaded</em> native library, probed once at
 * construction. If the natives can't load on this platform, brotli is skipped and the filter
 * uses gzip only.
 *
 * <p><strong>Live-settable.</strong> The on/off switches default to {@code runway.compression.*}
 * (see {@link RunwayCompressionProperties}) and may be overridden on the <em>Platform settings</em>
 * page, except for keys set on the host. They are read per request, so toggles apply without a
 * restart. The mime types, minimum sizes, brotli quality and buffer cap come from config only.
 *
 * <p><strong>Bounded.</strong> Bodies over {@code max-buffer-bytes} are not compressed. Error
 * responses, empty bodies, already-encoded responses, HEAD requests and content types not in the
 * configured list are not compressed either.
 */
public class CompressionFilter extends OncePerRequestFilter {

  private static final Logger log = LoggerFactory.getLogger(CompressionFilter.class);

  // Source of the live on/off overrides from the Platform settings page.
  private final PlatformSettingsStore platform;
  // True for keys set on the host; those keep their config value and ignore the live override.
  private final Predicate<String> setOnHost;
  private final boolean configEnabled;
  private final boolean configGzipEnabled;
  private final boolean configBrotliEnabled;
  private final long maxBufferBytes;
  private final Set<String> compressibleTypes;
  private final int gzipMinSize;
  private final int brotliMinSize;
  private final int brotliQuality;
  private final Encoder.Parameters brotliParams;
  // True only when the brotli native library actually loaded on this platform. When false,
  // brotli is disabled and the filter uses gzip only.
  private final boolean brotliNativeAvailable;

  public boolean enabled() {
    // For a host-set key, the store is not consulted. A null from the store also falls back to the
    // config default.
    Boolean override =
        setOnHost.test("runway.compression.enabled") ? null : platform.get().compressionEnabled();
    return override != null ? override : configEnabled;
  }

  public boolean gzipOn() {
    Boolean override =
        setOnHost.test("runway.compression.gzip.enabled") ? null : platform.get().gzipEnabled();
    return override != null ? override : configGzipEnabled;
  }

  public boolean brotliOn() {
    Boolean override =
        setOnHost.test("runway.compression.brotli.enabled") ? null : platform.get().brotliEnabled();
    return override != null ? override : configBrotliEnabled;
  }

  public CompressionFilter(RunwayCompressionProperties props, PlatformSettingsStore platform) {
    // No key counts as set on the host, so the Platform overrides always apply.
    this(props, platform, host -> false);
  }

  /**
   * Keys set on the host ({@link HostSettings#setOnHost}) keep their config value; the Platform
   * overrides apply only to the others.
   */
  public CompressionFilter(
      RunwayCompressionProperties props,
      PlatformSettingsStore platform,
      HostSettings host) {
    this(props, platform, host::setOnHost);
  }

  private CompressionFilter(
      RunwayCompressionProperties props,
      PlatformSettingsStore platform,
      Predicate<String> setOnHost) {
    this.setOnHost = setOnHost;
    this.platform = platform;
    this.configEnabled = props.isEnabled();
    this.maxBufferBytes = props.getMaxBufferBytes();
    // Entries are trimmed and lowercased once here to match the lowercased base type in
    // isCompressible. Blank entries are dropped.
    this.compressibleTypes = new HashSet<>();
    for (String type : props.getMimeTypes()) {
      String t = type.trim().toLowerCase(Locale.ROOT);
      if (!t.isEmpty()) {
        compressibleTypes.add(t);
      }
    }
    this.configGzipEnabled = props.getGzip().isEnabled();
    this.gzipMinSize = props.getGzip().getMinSize();
    this.configBrotliEnabled = props.getBrotli().isEnabled();
    this.brotliMinSize = props.getBrotli().getMinSize();
    this.brotliQuality = props.getBrotli().getQuality();
    // The parameters are built once and reused for every request.
    this.brotliParams = new Encoder.Parameters().setQuality(brotliQuality);
    this.brotliNativeAvailable = probeBrotli();
    if (configEnabled) {
      log.info(
          "Response compression on (config default): gzip={}, brotli={} (native lib {}). Live values may be overridden on the Platform settings page.",
          configGzipEnabled,
          configBrotliEnabled,
          brotliNativeAvailable ? "loaded" : "unavailable — brotli will fall back to gzip");
    }
  }

  /**
   * Effective setting, for display: "off" when disabled, else which encodings are live.
   */
  public String summary() {
    if (!enabled()) {
      return "off";
    }
    StringBuilder s = new StringBuilder();
    // Brotli is listed only when it is switched on and the native library loaded. At quality 5
    // with gzip on, this reads "brotli q5 + gzip".
    if (brotliOn() && brotliNativeAvailable) {
      s.append("brotli q").append(brotliQuality);
    }
    if (gzipOn()) {
      s.append(s.length() > 0 ? " + gzip" : "gzip");
    }
    if (s.length() == 0) {
      s.append("on (no encoding available)");
    }
    // With brotli on, no native library and gzip off, this yields "on (no encoding available)
    // (brotli native unavailable)".
    if (brotliOn() && !brotliNativeAvailable) {
      s.append(" (brotli native unavailable)");
    }
    return s.toString();
  }

  /**
   * Probe whether brotli can actually compress by loading the native library. Catches {@code
   * Throwable} because a missing/unsupported native surfaces as an {@code Error} ({@code
   * UnsatisfiedLinkError}), not an {@code Exception}; on failure it logs a warning and the filter
   * runs gzip-only.
   */
  private static boolean probeBrotli() {
    try {
      Brotli4jLoader.ensureAvailability();
      return true;
    } catch (Throwable unavailable) {
      log.warn(
          "brotli4j native library not available; brotli compression disabled: {}",
          unavailable.toString());
      return false;
    }
  }

  public boolean brotliNativeAvailable() {
    return brotliNativeAvailable;
  }

  /** True when this request should be offered a (working) brotli encoding. */
  private boolean brotliUsable(HttpServletRequest request) {
    return brotliOn() && brotliNativeAvailable && accepts(request, "br");
  }

  /** True when this request should be offered gzip. */
  private boolean gzipUsable(HttpServletRequest request) {
    return gzipOn() && accepts(request, "gzip");
  }

  @Override
  protected boolean shouldNotFilter(HttpServletRequest request) {
    // HEAD has no body. Skipping when neither encoding is usable avoids buffering a response that
    // would go out raw anyway.
    return "HEAD".equalsIgnoreCase(request.getMethod())
        || !enabled()
        || (!brotliUsable(request) && !gzipUsable(request));
  }

  @Override
  protected void doFilterInternal(
      HttpServletRequest request, HttpServletResponse response, FilterChain chain)
      throws ServletException, IOException {
    BufferingResponseWrapper wrapper = new BufferingResponseWrapper(response, maxBufferBytes);
    chain.doFilter(request, wrapper);
    // Flush whatever the downstream wrote; a body that grew past the cap has already gone out
    // through the wrapper and must not be written again.
    wrapper.flushBuffer();
    if (wrapper.isOverflowed()) {
      return;
    }
    // Never compress an error response.
    if (wrapper.isErrorSent()) {
      return;
    }
    byte[] body = wrapper.capturedBytes();
    // For an empty body, this filter sets no length and writes nothing.
    if (body.length == 0) {
      return;
    }

    // A response that already carries Content-Encoding passes through as it is and is never
    // encoded twice.
    boolean alreadyEncoded = response.getHeader("Content-Encoding") != null;
    boolean compressible = !alreadyEncoded && isCompressible(response.getContentType());

    String encoding = null;
    byte[] encoded = null;
    // Prefer brotli when acceptable and the body meets its minimum; otherwise fall back to gzip
    // on its own minimum.
    if (compressible && brotliUsable(request) && body.length >= brotliMinSize) {
      encoding = "br";
      encoded = Encoder.compress(body, brotliParams);
    } else if (compressible && gzipUsable(request) && body.length >= gzipMinSize) {
      encoding = "gzip";
      encoded = gzip(body);
    }

    if (encoding == null) {
      // Uncompressed pass-through (ineligible, already-encoded, or too small).
      response.setContentLength(body.length);
      writeBody(response, body);
      return;
    }

    response.setHeader("Content-Encoding", encoding);
    // Content-Length must be the encoded size, not the buffered one.
    response.setContentLength(encoded.length);
    // Vary is added only when the body was encoded, so caches keep the encoded and raw copies
    // apart.
    addVaryAcceptEncoding(response);
    writeBody(response, encoded);
  }

  /**
   * Write a buffered body to the real response. An {@code IOException} here means the client
   * disconnected; it is logged at debug level and dropped.
   */
  private void writeBody(HttpServletResponse response, byte[] bytes) {
    try {
      response.getOutputStream().write(bytes);
    } catch (IOException disconnected) {
      if (log.isDebugEnabled()) {
        log.debug(
            "Client disconnected before the {}-byte response was written; dropping: {}",
            bytes.length,
            disconnected.toString());
      }
    }
  }

  private static byte[] gzip(byte[] body) throws IOException {
    // The initial capacity assumes roughly 3:1 compression, with at least 64 bytes. The buffer
    // grows if needed.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, body.length / 3));
    // Closing the gzip stream writes its trailer, so the bytes are read only after the try block.
    try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
      gz.write(body);
    }
    return out.toByteArray();
  }

  /**
   * True when the Accept-Encoding header lists {@code coding} (case-insensitive, with optional
   * whitespace) and did not explicitly refuse it with a zero q-value. Token-matched, not a
   * substring test. A missing header, or one that only lists other codings, yields {@code false}.
   */
  private static boolean accepts(HttpServletRequest request, String coding) {
    String header = request.getHeader("Accept-Encoding");
    if (header == null) {
      return false;
    }
    for (String token : header.split(",")) {
      String t = token.trim();
      int semi = t.indexOf(';');
      String name = (semi >= 0 ? t.substring(0, semi) : t).trim();
      // The first token naming the coding decides. "gzip;q=0, gzip" refuses gzip, and a wildcard
      // "*" never matches.
      if (name.equalsIgnoreCase(coding)) {
        // only q=0 (or q=0.0, q=0.00, q=0.000) refuses; q=0.5 and the like still accept
        return semi < 0
            || !t.substring(semi + 1)
                .replaceAll("\\s+", "")
                .toLowerCase(Locale.ROOT)
                .matches("q=0(\\.0{0,3})?");
      }
    }
    return false;
  }

  private boolean isCompressible(String contentType) {
    if (contentType == null) {
      return false;
    }
    int semi = contentType.indexOf(';');
    // "text/html; charset=UTF-8" is looked up as "text/html".
    String base = (semi > 0 ? contentType.substring(0, semi) : contentType).trim().toLowerCase(Locale.ROOT);
    return compressibleTypes.contains(base);
  }

  private static void addVaryAcceptEncoding(HttpServletResponse response) {
    String existing = response.getHeader("Vary");
    if (existing == null || existing.isBlank()) {
      response.setHeader("Vary", "Accept-Encoding");
    } else if (!existing.toLowerCase(Locale.ROOT).contains("accept-encoding")) {
      response.setHeader("Vary", existing + ", Accept-Encoding");
    }
  }
}
