/*
 * Runs CspFilter over a stub chain that writes an HTML page, then reads the
 * Content-Security-Policy header the filter set. Console paths under /__app get a per-request
 * nonce in script-src, and the same nonce is stored as a request attribute. Site paths get only
 * 'self' and the allowlisted hosts. The test also builds a policy directly with an extra frame-src
 * host, and switches the mode to OFF.
 */
package mx.raldaro.runway.web;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The shipped CSP: script-src carries the nonce tokens, which the filter fills per surface. */
class CspFilterTest {

    private static MockHttpServletResponse render(RunwayCspProperties props, String path, MockHttpServletRequest request)
            throws Exception {
        request.setRequestURI(path);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The host list passed here is what follows 'self' in script-src.
        new CspFilter(props, List.of("https://cdn.example.com")).doFilter(request, response, (req, res) -> {
            res.setContentType("text/html");
            res.getWriter().write("<html></html>");
        });
        return response;
    }

    @Test
    void consolePagesGetANonceAndSitePagesTheHostAllowlist() throws Exception {
        RunwayCspProperties props = new RunwayCspProperties();
        MockHttpServletRequest console = new MockHttpServletRequest("GET", "/__app");
        String policy = render(props, "/__app", console).getHeader("Content-Security-Policy");
        assertThat(policy).contains("script-src 'nonce-" + console.getAttribute(CspFilter.NONCE_REQUEST_ATTRIBUTE)
                + "' 'self' https://cdn.example.com;").doesNotContain("{RW_CSP").contains("report-uri /__csp-report");

        String site = render(props, "/about", new MockHttpServletRequest("GET", "/about"))
                .getHeader("Content-Security-Policy");
        // No nonce appears anywhere in a site page's policy.
        assertThat(site).contains("script-src 'self' https://cdn.example.com;").doesNotContain("nonce");

        // An added directive gets 'self' ahead of the extra host.
        assertThat(props.buildPolicy(List.of(), Map.of("frame-src", List.of("https://video.example.com"))))
                .contains("frame-src 'self' https://video.example.com");
        props.setMode(RunwayCspProperties.Mode.OFF);
        // With the mode OFF the filter sets no policy header at all.
        assertThat(render(props, "/__app", new MockHttpServletRequest()).getHeaderNames())
                .doesNotContain("Content-Security-Policy");
    }
}
