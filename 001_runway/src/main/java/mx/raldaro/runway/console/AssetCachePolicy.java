/*
 * Sets the Cache-Control header on every request this interceptor handles. A URL with a digit-only
 * v token, or one that names a font file, gets the one-day max-age, and everything else gets
 * no-cache. preHandle writes the header and always returns true, so request handling always
 * continues.
 */
package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;
import java.util.Set;

import mx.raldaro.runway.web.RequestPaths;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Cache policy for operator-console static assets.
 *
 * <p>Policy, keyed on the path and the {@code v} token:</p>
 * <ul>
 *   <li>a numeric token -&gt; {@code max-age=86400}: the URL names an exact
 *       revision, so caching is safe;</li>
 *   <li>fonts without a token -&gt; {@code max-age=86400};</li>
 *   <li>anything else without a token -&gt; {@code no-cache}: revalidate every
 *       navigation.</li>
 * </ul>
 */
public class AssetCachePolicy implements HandlerInterceptor {

    public static final String VERSIONED = "max-age=86400";
    public static final String UNVERSIONED = "no-cache";

    /** The font file extensions that are cached without a token. */
    private static final Set<String> FONT_TYPES =
            Set.of("woff2", "woff", "ttf", "otf", "eot");

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                             Object handler) {
        response.setHeader("Cache-Control", cacheControlFor(request));
        return true;
    }

    static String cacheControlFor(HttpServletRequest request) {
        // Only a token made entirely of digits counts, so a value from AssetVersion.fixed that
        // contains other characters is treated as if there were no token.
        if (isToken(request.getParameter(AssetVersion.PARAM))) {
            return VERSIONED;
        }
        // Classify on the normalized path, not the raw request URI.
        return isFont(RequestPaths.normalized(request)) ? VERSIONED : UNVERSIONED;
    }

    private static boolean isToken(String v) {
        if (v == null || v.isEmpty()) {
            return false;
        }
        // Every character must be 0-9: "1700" passes, while "17a0" and "-1" fail. There is no
        // length limit.
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** Judges the file by the extension of its last path segment, lowercased. */
    private static boolean isFont(String uri) {
        if (uri == null) {
            return false;
        }
        // The dot must come after the last slash, so "/f.woff2" is a font but "/x.woff2/file" is
        // not. "/F.WOFF" also matches because the extension is lowercased.
        int dot = uri.lastIndexOf('.');
        return dot >= 0
                && dot > uri.lastIndexOf('/')
                && FONT_TYPES.contains(uri.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
