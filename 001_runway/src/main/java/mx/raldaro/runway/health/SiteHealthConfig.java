/*
 * Builds the health chain from its collaborators: the content-readiness check feeds the health
 * service, and the service, the site resolver and the shared HealthProperties feed the filter. The
 * filter runs only through its registration bean, which binds it to the single path /__health at
 * the CORE_SITE_HEALTH position in the filter order.
 */
package mx.raldaro.runway.health;

import mx.raldaro.runway.authz.AuthzStoreIntegrity;
import mx.raldaro.runway.bandwidth.BandwidthService;
import mx.raldaro.runway.page.PageRouting;
import mx.raldaro.runway.plugin.EssentialFloor;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.web.FilterOrder;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires site-aware health evaluation and the {@code /__health} filter. Enabled unless
 * {@code runway.health.enabled} is set to something other than {@code true}.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(HealthProperties.class)
@ConditionalOnProperty(prefix = "runway.health", name = "enabled", havingValue = "true", matchIfMissing = true)
public class SiteHealthConfig {

    @Bean
    public SiteContentReadiness siteContentReadiness(final StorageLayout layout,
                                                     final PageRouting routing,
                                                     final HealthProperties properties) {
        return new SiteContentReadiness(layout, routing, properties);
    }

    /**
     * Receives the same readiness bean as above, so memo pruning on site changes also affects the
     * verdicts this service returns.
     */
    @Bean
    public SiteHealthService siteHealthService(final EssentialFloor essentialFloor,
                                               final BandwidthService bandwidth,
                                               final AuthzStoreIntegrity authzIntegrity,
                                               final SiteContentReadiness content) {
        return new SiteHealthService(essentialFloor, bandwidth, authzIntegrity, content);
    }

    @Bean
    public FilterRegistrationBean<SiteHealthFilter> siteHealthFilterRegistration(final SiteResolver siteResolver,
                                                                                 final SiteHealthService health,
                                                                                 final HealthProperties properties) {
        // The filter is created with new inside the registration rather than exposed as its own
        // bean, so this registration is where its order, URL pattern and name are set.
        final FilterRegistrationBean<SiteHealthFilter> registration =
                new FilterRegistrationBean<>(new SiteHealthFilter(siteResolver, health, properties));
        registration.setOrder(FilterOrder.CORE_SITE_HEALTH);
        // The container matches only this exact path; the filter's shouldNotFilter also compares
        // the normalized request path, so both must agree for a request to be served.
        registration.addUrlPatterns("/__health");
        registration.setName("siteHealthFilter");
        return registration;
    }
}
