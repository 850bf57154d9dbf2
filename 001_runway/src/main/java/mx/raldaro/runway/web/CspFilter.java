package mx.raldaro.runway.web;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Stamps a {@code Content-Security-Policy} header on HTML responses. The
 * kernel-owned surfaces (in-app shell and tenant console) get a fresh
 * per-request nonce. With no configured header name the filter is a no-op.
 */
public class CspFilter extends OncePerRequestFilter {

    /** Request attribute carrying this request's nonce for template rendering. */
    public static final String NONCE_REQUEST_ATTRIBUTE = "cspNonce";

    private final String headerName;
    private final String policy;
    /** Optional per-site policy resolver (null = single policy). */
    private final Function<String, String> sitePolicy;
    private final String reportingEndpoints;
    private final SecureRandom nonceRandom = new SecureRandom();
    private final boolean strictDynamicEnabled;

    public CspFilter(RunwayCspProperties props) {
        this(props, List.of());
    }

    public CspFilter(RunwayCspProperties props, List<String> pluginHosts) {
        this(props, pluginHosts, null);
    }

    public CspFilter(RunwayCspProperties props, List<String> pluginHosts, Function<String, String> sitePolicy) {
        this.sitePolicy = sitePolicy;
        this.headerName = props.headerName();
        this.policy = props.buildPolicy(pluginHosts);
        this.reportingEndpoints = props.reportingEndpointsHeader();
        this.strictDynamicEnabled = props.isStrictDynamic();
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Without a configured header name there is nothing to set, so every request passes
        // through untouched.
        return headerName == null;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        // The nonced HTML surfaces are the kernel-owned ones: the in-app shell,
        // the tenant console and the first-run wizard. Every other request runs unnonced.
        boolean kernelSurface = noncedKernelSurface(RequestPaths.normalized(request));
        // Only kernel surfaces get a nonce. Elsewhere the request attribute is never set, so
        // templates see no nonce at all.
        String nonce = kernelSurface ? freshNonce() : null;
        if (nonce != null) request.setAttribute(NONCE_REQUEST_ATTRIBUTE, nonce);
        // The filter adds 'strict-dynamic' only alongside its own nonce. A published page nonce
        // can still turn it on later, in applyHeaderIfHtml.
        boolean strict = strictDynamicEnabled && kernelSurface;
        // Stamp the header lazily, only once the downstream handler actually
        // produces an HTML body.
        CspHeaderResponse wrapped = new CspHeaderResponse(response, request, nonce, strict, kernelSurface);
        chain.doFilter(request, wrapped);
        // A page nonce published downstream still gets its header even when
        // no body was written (e.g. a 304).
        if (request.getAttribute("runway.csp.publicNonce") != null) {
            // If a body write already settled the response, this call does nothing, so the header
            // is never stamped twice.
            wrapped.applyHeaderIfHtml();
        }
    }

    /** True for the response surfaces that carry the filter's own nonce. */
    private static boolean noncedKernelSurface(String path) {
        return AppRealmPaths.isAppRealm(path) || TenantConsolePaths.isConsole(path) || "/setup".equals(path);
    }

    private String freshNonce() {
        byte[] buf = new byte[16];
        nonceRandom.nextBytes(buf);
        // 16 random bytes encode to 22 URL-safe Base64 characters without padding, since 128 bits
        // / 6 rounds up to 22.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }

    private static boolean isHtml(String contentType) {
        // This is a case-insensitive prefix test, so "TEXT/HTML; charset=UTF-8" counts as HTML.
        return contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("text/html");
    }

    /**
     * Defers the CSP header until the downstream response is seen to be HTML
     * (by {@code Content-Type}, or a {@code 304} for a request carrying a
     * published page nonce). Applies the header right before the
     * {@link ServletOutputStream}, {@link PrintWriter}, {@link #flushBuffer()}
     * or {@code sendError} paths hand anything to the underlying response.
     */
    private final class CspHeaderResponse extends HttpServletResponseWrapper {
        private final String nonce;
        private final HttpServletRequest request;
        /** True on the kernel-owned surfaces. */
        private final boolean kernelSurface;
        private final boolean strict;
        private ServletOutputStream outputStream;
        private PrintWriter writer;
        private boolean settled;

        private CspHeaderResponse(HttpServletResponse response, HttpServletRequest request, String nonce, boolean strict, boolean kernelSurface) {
            super(response);
            this.kernelSurface = kernelSurface;
            this.request = request;
            this.nonce = nonce;
            this.strict = strict;
        }

        /**
         * Per-request policy selection: on non-kernel surfaces a per-site
         * policy is used when one resolves for the request's site id;
         * otherwise the single platform policy applies.
         */
        private String policyForThisResponse() {
            // Kernel surfaces always get the platform policy. A site id is used only when it is a
            // String attribute.
            if (sitePolicy != null && !kernelSurface && request.getAttribute("runway.siteId") instanceof String siteId) {
                String siteSpecific = sitePolicy.apply(siteId);
                // When the resolver returns null for this site, the platform policy applies.
                if (siteSpecific != null) return siteSpecific;
            }
            return policy;
        }

        private void applyHeaderIfHtml() {
            // The decision is made once, at the first write, flush or error. Later Content-Type
            // changes are ignored.
            if (settled) return;
            HttpServletResponse real = (HttpServletResponse) getResponse();
            // A published page nonce only applies when the filter minted none.
            String pageNonce = nonce == null
                    && request.getAttribute("runway.csp.publicNonce") instanceof String published ? published : null;
            boolean html = isHtml(real.getContentType())
                    || (pageNonce != null && real.getStatus() == HttpServletResponse.SC_NOT_MODIFIED);
            // Headers can't be added once the response is committed. A CSP header the handler
            // already set, report-only included, is left alone.
            if (!real.isCommitted() && html
                    && !real.containsHeader("Content-Security-Policy")
                    && !real.containsHeader("Content-Security-Policy-Report-Only")) {
                // A nonce the filter minted takes precedence over a published page nonce.
                String effectiveNonce = nonce != null ? nonce : pageNonce;
                boolean effectiveStrict = strict || (pageNonce != null && strictDynamicEnabled);
                // Each placeholder carries its own trailing space. "script-src
                // {RW_CSP_NONCE}{RW_CSP_SD}'self'" becomes "script-src 'nonce-abc'
                // 'strict-dynamic' 'self'", or "script-src 'self'" with neither.
                real.setHeader(headerName, policyForThisResponse()
                        .replace("{RW_CSP_NONCE}",
                                effectiveNonce == null ? "" : "'nonce-" + effectiveNonce + "' ")
                        .replace("{RW_CSP_SD}",
                                effectiveStrict ? "'strict-dynamic' " : ""));
                // Reporting-Endpoints is sent only together with a stamped policy.
                if (reportingEndpoints != null) real.setHeader("Reporting-Endpoints", reportingEndpoints);
                // A per-response nonce makes any cached body stale the
                // moment the next request mints a new one.
                if (nonce != null) {
                    String cacheControl = real.getHeader("Cache-Control");
                    // An existing no-store directive is kept. Any other Cache-Control value is
                    // replaced outright.
                    if (cacheControl == null || !cacheControl.toLowerCase(Locale.ROOT).contains("no-store")) {
                        real.setHeader("Cache-Control", "no-store");
                    }
                }
            }
            // The response is marked settled even when nothing was stamped, so a non-HTML decision
            // is final too.
            settled = true;
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            // The stream stamps on its first write or flush, not here. A Content-Type set after
            // getOutputStream still counts.
            if (outputStream == null) outputStream = new HeaderStampingStream(getResponse().getOutputStream());
            return outputStream;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if (writer == null) {
                // The writer stamps as soon as it is obtained, because its buffered output can
                // reach the response without passing through this wrapper.
                applyHeaderIfHtml();
                writer = getResponse().getWriter();
            }
            return writer;
        }

        @Override
        public void flushBuffer() throws IOException {
            applyHeaderIfHtml();
            // The header is stamped before the flush commits the response.
            super.flushBuffer();
        }

        @Override
        public void sendError(int sc) throws IOException {
            applyHeaderIfHtml();
            // sendError commits the response, so the header must go on first, while the content
            // type is known.
            super.sendError(sc);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            applyHeaderIfHtml();
            super.sendError(sc, msg);
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            // No HTML body — settle without stamping a CSP on a redirect.
            settled = true;
            // The response is settled before delegating, so a later flush can't stamp a policy on
            // the redirect.
            super.sendRedirect(location);
        }

        private final class HeaderStampingStream extends ServletOutputStream {
            private final ServletOutputStream delegate;

            private HeaderStampingStream(ServletOutputStream delegate) { this.delegate = delegate; }

            @Override public void write(int b) throws IOException { applyHeaderIfHtml(); delegate.write(b); }
            @Override public void write(byte[] b, int off, int len) throws IOException { applyHeaderIfHtml(); delegate.write(b, off, len); }
            @Override public void write(byte[] b) throws IOException { applyHeaderIfHtml(); delegate.write(b); }
            @Override public void flush() throws IOException { applyHeaderIfHtml(); delegate.flush(); }
            /**
             * Readiness and listener registration write no bytes, so they pass straight through.
             */
            @Override public boolean isReady() { return delegate.isReady(); }
            @Override public void setWriteListener(WriteListener writeListener) { delegate.setWriteListener(writeListener); }
        }
    }
}
