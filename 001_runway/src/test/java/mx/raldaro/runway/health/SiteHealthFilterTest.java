/*
 * Exercises SiteHealthFilter with default HealthProperties, a mocked SiteResolver and a mocked
 * SiteHealthService. call() maps localhost to an active site and unknown.test to no site, then
 * sends one request to /__health with an optional Authorization header. It returns the filter's
 * response.
 */
package mx.raldaro.runway.health;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteStatus;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The /__health rules as the shipped HealthProperties set them up. */
class SiteHealthFilterTest {

    private final Site site = new Site("default", "Default Site", List.of("localhost"), Locale.ENGLISH,
            List.of(Locale.ENGLISH), null, SiteStatus.ACTIVE);
    private final SiteResolver resolver = mock(SiteResolver.class);
    private final SiteHealthService health = mock(SiteHealthService.class);

    private MockHttpServletResponse call(HealthProperties properties, String method, String host, String auth)
            throws Exception {
        // Stubbed on every call, so each test sees the same two hosts regardless of which
        // properties it passes.
        when(resolver.resolveExplicit("localhost")).thenReturn(Optional.of(site));
        when(resolver.resolveExplicit("unknown.test")).thenReturn(Optional.empty());
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/__health");
        request.setServerName(host);
        if (auth != null) request.addHeader("Authorization", auth);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new SiteHealthFilter(resolver, health, properties).doFilter(request, response, new MockFilterChain());
        return response;
    }

    @Test
    void aDownSiteAnswers503AndABearerWithNoTokenConfiguredSeesNoDetail() throws Exception {
        // The health service reports the site down for maintenance, while content and admin checks
        // pass.
        when(health.evaluate(site)).thenReturn(new SiteHealth(SiteHealth.Status.DOWN, SiteHealth.State.MAINTENANCE,
                SiteHealth.ContentCheck.OK, SiteHealth.AdminCheck.OK));
        // Default properties set no token, so the bearer header earns no extra detail.
        MockHttpServletResponse open = call(new HealthProperties(), "GET", "localhost", "Bearer anything");
        assertThat(open.getStatus()).isEqualTo(503);
        // A down site answers 503 with a one-hour Retry-After.
        assertThat(open.getHeader("Retry-After")).isEqualTo("3600");
        // The body starts with only status and time, with no per-check detail.
        assertThat(open.getContentAsString()).startsWith("{\"status\":\"down\",\"time\"");
    }

    @Test
    void otherMethodsAndUnknownHostsAreRefused() throws Exception {
        MockHttpServletResponse post = call(new HealthProperties(), "POST", "localhost", null);
        // Any method other than GET or HEAD gets 405 with an Allow header naming the two.
        assertThat(post.getStatus()).isEqualTo(405);
        assertThat(post.getHeader("Allow")).isEqualTo("GET, HEAD");
        // A host the resolver does not know gets 404.
        assertThat(call(new HealthProperties(), "GET", "unknown.test", null).getStatus()).isEqualTo(404);
    }
}
