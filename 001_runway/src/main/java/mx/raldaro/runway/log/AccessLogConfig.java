/*
 * Builds the servlet filter registration that wraps every request in the access-log filter,
 * passing it the per-site log service and the user-agent switch read from the bound log
 * properties.
 */
package mx.raldaro.runway.log;

import mx.raldaro.runway.web.FilterOrder;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers {@link AccessLogFilter} early in the filter chain (order -500) for all paths.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(LogProperties.class)
public class AccessLogConfig {

    @Bean
    public FilterRegistrationBean<AccessLogFilter> accessLogFilterRegistration(SiteLogService siteLog, LogProperties props) {
        FilterRegistrationBean<AccessLogFilter> reg = new FilterRegistrationBean<>(
                new AccessLogFilter(siteLog, props.isAccessLogUserAgent()));
        reg.setOrder(FilterOrder.CORE_ACCESS_LOG);
        reg.addUrlPatterns("/*");
        reg.setName("accessLogFilter");
        return reg;
    }
}
