/*
 * Holds the cache validator of one public page render and decides conditional GETs against it.
 * isNotModified walks every If-None-Match header value, parses each into entity tags with Spring's
 * ETag, and reports a match on the first wildcard or weakly equal tag.
 */
package mx.raldaro.runway.page;

import java.util.Enumeration;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.ETag;
import org.springframework.http.HttpHeaders;

/**
 * The validator of one public page render: a strong, quoted ETag (see {@link PageValidatorService}) and a
 * last-modified time in epoch milliseconds ({@code 0} when unknown).
 *
 * @param etag         the quoted strong entity tag, e.g. {@code "\"0123…\""}
 * @param lastModified epoch milliseconds of the newest input, or {@code 0} when unknown
 */
public record PageValidator(String etag, long lastModified) {

    /**
     * Whether the client's cached copy is still current, so the page may answer 304: its {@code If-None-Match}
     * lists {@code *} or a tag equal to {@link #etag()} under the weak comparison (a {@code W/} prefix is ignored),
     * as RFC 9110 asks for GET.
     *
     * @param request the incoming request
     * @return {@code true} when a 304 may be sent
     */
    public boolean isNotModified(final HttpServletRequest request) {
        // A servlet container may return null when it does not allow header access; that is
        // treated as no condition, so the full page is sent.
        final Enumeration<String> ifNoneMatch = request.getHeaders(HttpHeaders.IF_NONE_MATCH);
        if (ifNoneMatch == null) {
            return false;
        }
        // Built once outside the loop. Under weak comparison, a client's W/"abc" matches a stored
        // "abc".
        final ETag current = ETag.create(etag);
        while (ifNoneMatch.hasMoreElements()) {
            // One header value may hold a comma-separated list and a request may repeat the
            // header, hence the two loops.
            for (final ETag candidate : ETag.parse(ifNoneMatch.nextElement())) {
                if (candidate.isWildcard() || candidate.compare(current, false)) {
                    return true;
                }
            }
        }
        return false;
    }
}
