package mx.raldaro.runway.security;

import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter.ReferrerPolicy;

/**
 * The response headers every security chain (operator console, tenant console, setup wizard)
 * shares, on top of Spring Security's defaults ({@code X-Content-Type-Options: nosniff},
 * no-cache for authenticated pages, HSTS over HTTPS).
 *
 * <ul>
 *   <li>Framing is limited to the same origin, not denied: the tenant console frames its own page
 *       preview.</li>
 *   <li>Only the origin leaves the site as a referrer on cross-origin requests.</li>
 *   <li>HSTS covers the exact host only: the hosts of other sites may be subdomains of it, and
 *       their TLS is not this host's to promise.</li>
 * </ul>
 *
 * <p>The content security policy is set elsewhere ({@code web/CspFilter}).
 */
public final class SecurityHeaders {

    private SecurityHeaders() {}

    /** The shared header configuration, for {@code http.headers(SecurityHeaders.baseline())}. */
    public static Customizer<HeadersConfigurer<HttpSecurity>> baseline() {
        return headers -> headers
                .contentTypeOptions(Customizer.withDefaults())
                .frameOptions(HeadersConfigurer.FrameOptionsConfig::sameOrigin)
                .referrerPolicy(referrer -> referrer.policy(ReferrerPolicy.STRICT_ORIGIN_WHEN_CROSS_ORIGIN))
                .httpStrictTransportSecurity(hsts -> hsts.includeSubDomains(false));
    }
}
