/*
 * Registers two servlet filters on every URL, both built on the same SiteResolver and
 * BandwidthService beans. One counts request and response bytes per site; the other answers
 * over-quota sites before the rest of the chain runs. Their position relative to each other and to
 * other filters comes only from the two FilterOrder constants.
 */
package mx.raldaro.runway.bandwidth;

import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.FilterOrder;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(BandwidthProperties.class)
public class BandwidthConfig {

    @Bean
    public FilterRegistrationBean<BandwidthFilter> bandwidthFilterRegistration(
            SiteResolver siteResolver, BandwidthService bandwidth) {
        FilterRegistrationBean<BandwidthFilter> reg =
                new FilterRegistrationBean<>(new BandwidthFilter(siteResolver, bandwidth));
        // This constant decides where metering sits in the chain, so changing it changes which
        // filters' output ends up in the byte count.
        reg.setOrder(FilterOrder.CORE_BANDWIDTH);
        reg.addUrlPatterns("/*");
        reg.setName("bandwidthFilter");
        return reg;
    }

    /**
     * The quota gate: answers over-quota sites before the rest of the chain runs.
     */
    @Bean
    public FilterRegistrationBean<BandwidthLimitFilter> bandwidthLimitFilterRegistration(
            SiteResolver siteResolver, BandwidthService bandwidth) {
        FilterRegistrationBean<BandwidthLimitFilter> reg =
                new FilterRegistrationBean<>(new BandwidthLimitFilter(siteResolver, bandwidth));
        reg.setOrder(FilterOrder.CORE_BANDWIDTH_LIMIT);
        reg.addUrlPatterns("/*");
        reg.setName("bandwidthLimitFilter");
        return reg;
    }
}
