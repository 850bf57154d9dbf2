package mx.raldaro.runway.web;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the {@link TrustedForwardedHeaderFilter} for applications behind a reverse proxy, configured from
 * {@code runway.proxy.forwarded-headers} and {@code runway.proxy.trusted-cidrs}.
 *
 * <p>The filter runs first in the chain ({@code HIGHEST_PRECEDENCE}), since it rewrites the live request.</p>
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(RunwayProxyProperties.class)
public class ForwardedHeaderConfig {

    private static final Logger log = LoggerFactory.getLogger(ForwardedHeaderConfig.class);

    @Bean
    public FilterRegistrationBean<TrustedForwardedHeaderFilter> trustedForwardedHeaderFilterRegistration(
            RunwayProxyProperties properties) {

        // Malformed CIDR entries are dropped and logged; the rest are still used.
        CidrSet.Parsed parsed = CidrSet.parse(properties.getTrustedCidrs());
        if (!parsed.rejected().isEmpty()) {
            log.warn("ignoring malformed runway.proxy.trusted-cidrs entries: {}", parsed.rejected());
        }
        // With an empty set, no peer is trusted, so every request is attributed to its direct
        // connection.
        if (properties.isForwardedHeaders() && parsed.set().isEmpty()) {
            // Forwarded headers enabled but no proxy trusted: the headers are ignored everywhere.
            log.warn("runway.proxy.forwarded-headers is enabled but trusted-cidrs resolved to empty"
                    + " — X-Forwarded-* will be IGNORED from every peer; each request is attributed"
                    + " to its direct connection");
        }
        // hasCatchAll is also true when several ranges together cover a whole address family, not
        // only for a /0.
        if (properties.isForwardedHeaders() && parsed.set().hasCatchAll()) {
            // A catch-all range trusts every peer, so any client can fake its address.
            log.warn("runway.proxy.trusted-cidrs covers every address of a family (a /0, or ranges"
                    + " that add up to one): X-Forwarded-* is honoured from EVERY peer, so any"
                    + " client can fake its address for rate limits, lockouts and logs — list only your proxy's address");
        }

        // The filter is registered even when forwarded headers are disabled; the flag is passed to
        // it.
        TrustedForwardedHeaderFilter filter = new TrustedForwardedHeaderFilter(parsed.set(),
                properties.isForwardedHeaders());

        FilterRegistrationBean<TrustedForwardedHeaderFilter> registration
                = new FilterRegistrationBean<>(filter);
        // FilterOrder.CORE_FORWARDED is HIGHEST_PRECEDENCE, so this filter runs before
        // anything that reads the client address.
        registration.setOrder(FilterOrder.CORE_FORWARDED);
        // The filter matches every path, so no request skips the rewrite.
        registration.addUrlPatterns("/*");
        registration.setName("trustedForwardedHeaderFilter");
        return registration;
    }
}
