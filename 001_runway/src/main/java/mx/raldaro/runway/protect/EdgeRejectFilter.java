package mx.raldaro.runway.protect;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import mx.raldaro.runway.web.ClientIp;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Enforces an {@link EdgeGuard} at the servlet edge: a request the guard
 * rejects is answered here — headers, status, short body — and the rest of
 * the filter chain is never invoked, so no controller runs for it.
 *
 * <p>Registered near the top of the filter chain (see
 * {@link EdgeProtectionConfig}).
 *
 * <p>The rejection is minimal by design: a status, {@code Connection: close},
 * {@code Cache-Control: no-store}, {@code Retry-After} when the verdict carries
 * one, and a short plain-text body.
 */
public class EdgeRejectFilter extends OncePerRequestFilter {

    private final EdgeGuard edgeGuard;
    private final EdgeRejectionRecorder recorder;

    public EdgeRejectFilter(EdgeGuard edgeGuard, EdgeRejectionRecorder recorder) {
        this.edgeGuard = edgeGuard;
        this.recorder = recorder;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        // getHeader returns null when the request has no User-Agent, and that null is passed on
        // unchanged.
        EdgeRequest edgeRequest = new EdgeRequest(
                ClientIp.of(request),
                request.getMethod(),
                request.getRequestURI(),
                request.getHeader("User-Agent"));

        // No try/catch around the guard: an exception leaves doFilterInternal, so the request
        // fails instead of reaching the chain unchecked.
        EdgeVerdict verdict = edgeGuard.check(edgeRequest);

        if (verdict.allowed()) {
            // Returning right after the chain means an allowed request is never recorded and never
            // gets a rejection response.
            chain.doFilter(request, response);
            return;
        }
        // Counted before the response is written, so an IOException while writing the body still
        // leaves the rejection recorded.
        recorder.record(edgeRequest, verdict);
        reject(response, verdict);
    }

    private static void reject(HttpServletResponse response, EdgeVerdict verdict)
            throws IOException {
        response.setStatus(verdict.status());
        response.setHeader("Connection", "close");
        response.setHeader("Cache-Control", "no-store");
        // Only a positive value sends the header; zero or negative means no retry hint.
        if (verdict.retryAfterSeconds() > 0) {
            response.setHeader("Retry-After", Integer.toString(verdict.retryAfterSeconds()));
        }
        response.setContentType("text/plain;charset=UTF-8");
        byte[] body = EdgeRejectFilter.message(verdict.status()).getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count. The fixed bodies are ASCII,
        // so the two agree.
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    /** A fixed, terse body for the rejection status. */
    private static String message(int status) {
        String body;
        // Only 429 and 403 get their own text. Every other status gets the generic line.
        switch (status) {
            case 429 -> body = "Too Many Requests.\n";
            case 403 -> body = "Forbidden.\n";
            default -> body = "Request rejected.\n";
        }
        return body;
    }
}
