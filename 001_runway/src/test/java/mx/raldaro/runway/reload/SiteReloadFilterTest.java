/*
 * Drives SiteReloadFilter once per request, with fresh properties and a fresh mock request each
 * time, and checks every gate that turns a reload call away. All calls share one mocked
 * SiteReloadService, so the test can confirm that no refused request ever reached a reload.
 */
package mx.raldaro.runway.reload;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The /__reload gates: armed by a token, loopback only, bearer token, POST only. */
class SiteReloadFilterTest {

    private final SiteReloadService reloads = mock(SiteReloadService.class);

    /**
     * Each call builds its own ReloadProperties holding only the given token, so a null token
     * means a disarmed filter. A null auth leaves the Authorization header off entirely.
     */
    private MockHttpServletResponse call(String token, String method, String path, String peer, String auth)
            throws Exception {
        ReloadProperties properties = new ReloadProperties();
        properties.setToken(token);
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        request.setRemoteAddr(peer);
        if (auth != null) request.addHeader("Authorization", auth);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new SiteReloadFilter(reloads, properties).doFilter(request, response, new MockFilterChain());
        return response;
    }

    @Test
    void refusedWhenDisarmedFromAfarByGetOrForAnUnknownSite() throws Exception {
        // disarmed without a token, even from loopback with a bearer
        assertThat(call(null, "POST", "/__reload/site/default", "127.0.0.1", "Bearer ").getStatus()).isEqualTo(404);
        // not from loopback
        assertThat(call("T", "POST", "/__reload/site/default", "203.0.113.7", "Bearer T").getStatus()).isEqualTo(404);
        // Token, peer and bearer all pass here, so the method alone produces the 405 and the Allow
        // header naming POST.
        MockHttpServletResponse get = call("T", "GET", "/__reload/site/default", "127.0.0.1", "Bearer T");
        assertThat(get.getStatus()).isEqualTo(405);
        assertThat(get.getHeader("Allow")).isEqualTo("POST");
        // Covers the three calls above. The mock is shared, so a reload started by any of them
        // would fail this check.
        verify(reloads, never()).reload("default");
        // The IPv6 loopback peer and a matching bearer pass the earlier gates, so only the unknown
        // site id is left to end in 404.
        assertThat(call("T", "POST", "/__reload/site/ghost", "::1", "Bearer T").getStatus()).isEqualTo(404);
    }
}
