package mx.raldaro.runway.endpoint;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.page.LocaleNegotiator;
import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteViews;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.model.SurfacePosture;
import mx.raldaro.runway.web.ClientIp;
import mx.raldaro.runway.web.RequestOrigin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.WebUtils;

/**
 * Dispatches a request that matches a contributed route: the request is
 * materialized into a {@link RouteRequest} and handed to the contributor; its
 * {@link RouteResponse} is written back — status, headers, bytes.
 *
 * <ul>
 *   <li>the materialized request carries the site view, the negotiated locale
 *       and the parsed query, headers, body and form fields;</li>
 *   <li>a route's declared {@link SurfacePosture} adds an {@code X-Robots-Tag}
 *       when not indexable and a {@code Cache-Control: no-store} when not
 *       cacheable;</li>
 *   <li>a route declared <em>anonymous</em> accepts only URL-encoded forms and
 *       runs with an empty security context;</li>
 *   <li>a handler call is contained by the {@link ContributionGuard}; when it
 *       yields no response the visitor gets a {@code 500}.</li>
 * </ul>
 *
 * <p>Request bodies are read bounded: the pre-authentication cap applies to
 * anyone not signed in, the configured maximum otherwise.
 */
public class EndpointDispatchFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(EndpointDispatchFilter.class);

    /** The most fields {@link #parse} accepts from one query or body. */
    static final int MAX_PARAMETERS = 1000;

    /** The form media types the endpoint filters recognize. */
    static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
    static final String MULTIPART_CONTENT_TYPE = "multipart/form-data";

    private final EndpointContributorRegistry registry;
    private final SiteResolver siteResolver;
    private final long maxBodyBytes;
    private final long preAuthBytes;
    private final ContributionGuard guard;

    /** Uses a standalone {@link ContributionGuard}. */
    public EndpointDispatchFilter(EndpointContributorRegistry registry,
                                  SiteResolver siteResolver,
                                  long maxBodyBytes) {
        this(registry, siteResolver, maxBodyBytes, ContributionGuard.standalone());
    }

    /**
     * @param maxBodyBytes the ceiling on a materialized body for a signed-in
     *                     request; the pre-authentication ceiling uses the
     *                     default form cap
     *                     ({@link RouteFormCaptureFilter#DEFAULT_MAX_FORM_BYTES}).
     * @param guard        contains the contributor's handler call.
     */
    public EndpointDispatchFilter(EndpointContributorRegistry registry,
                                  SiteResolver siteResolver,
                                  long maxBodyBytes,
                                  ContributionGuard guard) {
        this(registry, siteResolver, maxBodyBytes, RouteFormCaptureFilter.DEFAULT_MAX_FORM_BYTES, guard);
    }

    /**
     * @param maxFormBytes the ceiling on a body sent without sign-in. The
     *                     pre-authentication ceiling is
     *                     {@code min(maxFormBytes, maxBodyBytes)}, never below
     *                     zero: the form cap can shrink the limit, never widen it.
     */
    public EndpointDispatchFilter(EndpointContributorRegistry registry,
                                  SiteResolver siteResolver,
                                  long maxBodyBytes,
                                  long maxFormBytes,
                                  ContributionGuard guard) {
        this.registry = registry;
        this.siteResolver = siteResolver;
        this.maxBodyBytes = maxBodyBytes;
        // The pre-auth cap is the smaller limit clamped at zero: maxBodyBytes 1048576 with
        // maxFormBytes 262144 gives 262144, and maxBodyBytes 100 gives 100.
        this.preAuthBytes = PreAuthBodyLimit.of(maxBodyBytes, maxFormBytes).cap();
        this.guard = guard;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        boolean head = "HEAD".equalsIgnoreCase(request.getMethod());
        var matched = registry.match(request.getMethod(), request.getRequestURI());
        String routeMethod = request.getMethod();
        // A HEAD request with no HEAD route falls back to the GET route. The contributor then sees
        // method GET, and write sends the headers and Content-Length without the body.
        if (matched.isEmpty() && head) {
            matched = registry.match("GET", request.getRequestURI());
            routeMethod = "GET";
        }
        // Without a matched route or a current site the request passes through
        // untouched.
        var site = siteResolver.current().orElse(null);
        if (matched.isEmpty() || site == null) {
            chain.doFilter(request, response);
            return;
        }
        var match = matched.get();
        boolean anonymous = match.route().anonymous();
        // An anonymous route accepts only URL-encoded forms.
        if (anonymous && !isForm(request.getContentType())) {
            // This check runs before any body is read. A request without a Content-Type is not a
            // form, so even a bodiless request to an anonymous route gets this 415.
            refuse(response, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            return;
        }
        // The ceiling a body materializes against: the small pre-auth one for
        // anonymous routes and anyone not signed in, the configured maximum
        // otherwise.
        boolean preAuth = anonymous || !PreAuthBodyLimitFilter.signedIn();
        // An anonymous route always uses the pre-auth cap, even when the visitor is signed in.
        long cap = preAuth ? preAuthBytes : maxBodyBytes;
        RouteRequest routeRequest;
        try {
            routeRequest = materialize(request, site, cap, routeMethod);
        } catch (BodyTooLargeException tooLarge) {
            log.warn("endpoint '{}' rejected {} {}: request body exceeds the {}-byte cap ({})",
                    match.contributor().key(), request.getMethod(), request.getRequestURI(), cap,
                    preAuth
                            ? "not signed in: runway.endpoints.max-form-bytes"
                            : "runway.endpoints.max-body-bytes");
            // A bare 413; the contributor is never called.
            response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            // Unlike refuse, this 413 sets no Cache-Control header.
            return;
        } catch (MalformedParametersException malformed) {
            // A bare 400: the contributor never sees a malformed query or form.
            log.debug("endpoint '{}' rejected {} {}: {}", match.contributor().key(),
                    request.getMethod(), request.getRequestURI(), malformed.getMessage());
            refuse(response, HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // An anonymous route runs with an empty security context for the
        // duration of the call; the original context is restored afterwards.
        SecurityContext original = anonymous ? SecurityContextHolder.getContext() : null;
        // The original context is captured before the swap, so the finally block can restore it
        // even when the guard throws.
        if (anonymous) {
            SecurityContextHolder.setContext(SecurityContextHolder.createEmptyContext());
        }
        RouteResponse result;
        try {
            // The handler call is contained: a throwing handler falls back to
            // null, which is answered with a 500 below.
            result = guard.callNonNull(match.contributor(), ContributionGuard.Axis.ENDPOINT,
                    match.contributor().key() + " " + match.route().method()
                            + " " + match.route().pathPattern(),
                    () -> match.contributor().handle(routeRequest), () -> null);
        } finally {
            if (anonymous) {
                SecurityContextHolder.setContext(original);
            }
        }
        if (result == null) {
            refuse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        // Writing happens after the original security context is back in place.
        write(response, result, match.route().posture(), head);
    }

    private static void refuse(HttpServletResponse response, int status) {
        response.setStatus(status);
        // Error responses are never cached.
        response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
    }

    private RouteRequest materialize(HttpServletRequest request, Site site, long cap, String method)
            throws IOException {
        // This charset applies only to the body; the query string is always decoded as UTF-8.
        Charset charset = charsetOf(request);
        var query = parse(request.getQueryString(), StandardCharsets.UTF_8);
        // The first value of each header name is kept.
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.putIfAbsent(name, request.getHeader(name));
        }
        // A form captured upstream is reused instead of reading the stream again.
        CapturedFormRequest captured = WebUtils.getNativeRequest(request, CapturedFormRequest.class);
        byte[] body;
        Map<String, List<String>> form;
        // A captured body was bounded by the capture filter's own ceiling and is not checked
        // against cap again.
        if (captured != null) {
            body = captured.body();
            form = captured.bodyFields();
        } else {
            // An announced body over the cap is refused before reading; a body
            // without a Content-Length is bounded while reading.
            long declared = request.getContentLengthLong();
            // Content-Length is -1 when unknown, so an undeclared body always reaches the bounded
            // read.
            if (declared > cap) {
                throw new BodyTooLargeException();
            }
            body = readBounded(request.getInputStream(), cap, declared);
            // The body bytes become text and are URL-decoded with the same request charset. A body
            // that is not a form yields no fields.
            form = isForm(request.getContentType()) ? parse(new String(body, charset), charset) : Map.of();
            // A declared body with nothing left to read means an earlier filter
            // consumed the stream.
            if (body.length == 0 && request.getContentLengthLong() > 0) {
                log.warn("{} {}: the request declared a {}-byte body but none was left to read; "
                                + "a filter outer of the route form capture consumed it",
                        request.getMethod(), request.getRequestURI(), request.getContentLengthLong());
            }
        }
        // The locale is negotiated from ?lang, the preference cookie and
        // Accept-Language for the site.
        String lang = query.getOrDefault("lang", List.of()).stream().findFirst().orElse(null);
        // Without an Accept-Language header no locales are passed on.
        var accepted = request.getHeader(HttpHeaders.ACCEPT_LANGUAGE) == null
                ? List.<Locale>of()
                : Collections.list(request.getLocales());
        // The cookie is looked up under the name LocaleNegotiator derives from the site id.
        Locale locale = LocaleNegotiator.forSite(site, lang, cookie(request, site.id()), accepted);
        return new RouteRequest(SiteViews.toView(site), locale, method,
                request.getRequestURI(), query, headers, body, form,
                ClientIp.of(request), origin(request));
    }

    /** The request's origin, as derived by {@link RequestOrigin}. */
    static String origin(HttpServletRequest request) {
        return RequestOrigin.of(request);
    }

    /** The site's locale preference cookie value, or null when absent. */
    private static String cookie(HttpServletRequest request, String siteId) {
        var cookies = request.getCookies();
        // getCookies returns null, not an empty array, when the request carries no cookies.
        if (cookies == null) {
            return null;
        }
        String name = LocaleNegotiator.preferenceCookieName(siteId);
        for (var cookie : cookies) {
            // When the same cookie name appears twice, the first one listed wins.
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /** A URL-encoded form body. */
    static boolean isForm(String contentType) {
        return FORM_CONTENT_TYPE.equalsIgnoreCase(mediaType(contentType));
    }

    /** A multipart form body. */
    static boolean isMultipart(String contentType) {
        return MULTIPART_CONTENT_TYPE.equalsIgnoreCase(mediaType(contentType));
    }

    private static String mediaType(String contentType) {
        // A missing Content-Type maps to "", which matches neither form type.
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        // Parameters after ';' are dropped and whitespace is trimmed, so
        // "application/x-www-form-urlencoded; charset=UTF-8" counts as a form. The callers compare
        // ignoring case.
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
    }

    /** The request's declared charset, UTF-8 when absent or unsupported. */
    static Charset charsetOf(HttpServletRequest request) {
        var encoding = request.getCharacterEncoding();
        if (encoding != null) {
            try {
                // Charset.forName throws IllegalCharsetNameException or
                // UnsupportedCharsetException, and both are runtime exceptions.
                return Charset.forName(encoding);
            } catch (RuntimeException unsupported) {
                // An unknown declared charset falls back to UTF-8.
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** Parses a {@code name=value&name2=value2} query or body into field values. */
    static Map<String, List<String>> parse(String encoded, Charset charset) throws MalformedParametersException {
        if (encoded == null || encoded.isEmpty()) {
            return Map.of();
        }
        Map<String, List<String>> out = new LinkedHashMap<>();
        int fields = 0;
        // The -1 limit keeps trailing empty pairs, which the next check skips. For example,
        // "a=1&&b=" yields two fields, and empty pairs never count toward MAX_PARAMETERS.
        for (String pair : encoded.split("&", -1)) {
            if (pair.isEmpty()) {
                continue;
            }
            // The count is per call, so a query and a body may each hold up to 1000 fields. The
            // 1001st non-empty pair fails the request.
            if (++fields > MAX_PARAMETERS) {
                throw new MalformedParametersException("more than " + MAX_PARAMETERS + " fields");
            }
            // Only the first '=' splits: "a=b=c" gives a=["b=c"], "flag" gives flag=[""], and
            // "a=1&a=2" gives a=["1","2"].
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                // URLDecoder also turns '+' into a space in names and values.
                out.computeIfAbsent(URLDecoder.decode(name, charset), key -> new ArrayList<>())
                   .add(URLDecoder.decode(value, charset));
            } catch (IllegalArgumentException badEscape) {
                // A dangling or invalid percent sequence fails the whole request;
                // the decoder's message is not passed on.
                throw new MalformedParametersException("malformed percent-encoding");
            }
        }
        return out;
    }

    /** Reads at most {@code maxBodyBytes}; one byte over is an over-cap body. */
    static byte[] readBounded(InputStream in, long maxBodyBytes) throws IOException {
        return readBounded(in, maxBodyBytes, -1);
    }

    /**
     * Reads at most {@code maxBodyBytes}; one byte over is an over-cap body.
     * The declared length only sizes the initial buffer; it never weakens the cap.
     */
    static byte[] readBounded(InputStream in, long maxBodyBytes, long declaredLength) throws IOException {
        // The buffer is presized only for a declared length within the cap, kept below the maximum
        // array length. A declared 1200 under a 262144 cap starts at 1200 bytes; unknown or
        // over-cap lengths start at 32 and grow.
        int initial = declaredLength > 0 && declaredLength <= maxBodyBytes
                ? (int) Math.min(declaredLength, Integer.MAX_VALUE - 8)
                : 32;
        var out = new ByteArrayOutputStream(initial);
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            // The check runs before the chunk is stored, so at most maxBodyBytes bytes are ever
            // kept. With a cap of 10, an 11-byte stream throws, and a read may overshoot by up to
            // one 8192-byte chunk before this is detected.
            if (total > maxBodyBytes) {
                throw new BodyTooLargeException();
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** A body exceeded its byte cap. */
    static final class BodyTooLargeException extends IOException {}

    /** The urlencoded body could not be parsed into well-formed fields. */
    static final class MalformedParametersException extends IOException {
        MalformedParametersException(String message) {
            super(message);
        }
    }

    private static void write(HttpServletResponse response, RouteResponse result,
                              SurfacePosture posture, boolean head) throws IOException {
        response.setStatus(result.status());
        // The headers are copied before writing, so the handler's map is not
        // iterated directly.
        new ArrayList<>(result.headers().entrySet())
                .forEach(e -> response.setHeader(e.getKey(), e.getValue()));
        // The posture headers are set after the handler's, so they replace a handler's own
        // X-Robots-Tag or Cache-Control.
        if (!posture.indexable()) {
            response.setHeader("X-Robots-Tag", "noindex, nofollow");
        }
        if (!posture.cacheable()) {
            response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
        }
        byte[] bytes = result.body();
        // Content-Length is set for HEAD too, so a HEAD answer announces the length the GET body
        // would have.
        response.setContentLengthLong(bytes.length);
        if (!head) {
            response.getOutputStream().write(bytes);
        }
    }
}
