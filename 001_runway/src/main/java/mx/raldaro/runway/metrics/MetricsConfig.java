/*
 * Wires the metrics web layer: the per-site timing filter as a servlet filter registration, the
 * scrape-token filter as a plain bean fed from the MetricsProperties bound here, and a meter
 * filter applied to the registry.
 */
package mx.raldaro.runway.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.config.MeterFilter;

import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.FilterOrder;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(MetricsProperties.class)
public class MetricsConfig {

    /// Registers the per-site request timer for all paths at order -290.
    @Bean
    public FilterRegistrationBean<SiteRequestMetricsFilter> siteRequestMetricsFilterRegistration(
            SiteResolver siteResolver, MeterRegistry registry) {
        FilterRegistrationBean<SiteRequestMetricsFilter> registration = new FilterRegistrationBean<>(
                new SiteRequestMetricsFilter(siteResolver, registry));
        // Filters ordered after this one run inside its timed span, so their time counts toward
        // each request's latency.
        registration.setOrder(FilterOrder.CORE_SITE_METRICS);
        registration.addUrlPatterns("/*");
        registration.setName("siteRequestMetricsFilter");
        return registration;
    }

    @Bean
    public PrometheusScrapeAuthFilter prometheusScrapeAuthFilter(MetricsProperties properties) {
        return new PrometheusScrapeAuthFilter(properties);
    }

    /// Denies every meter in the `disk.*` family.
    @Bean
    public MeterFilter suppressPathTaggedDiskMetrics() {
        // Matching is on the meter name prefix alone, so tags play no part; a meter named
        // "diskspace" would still pass.
        return MeterFilter.deny(id -> id.getName().startsWith("disk."));
    }
}
