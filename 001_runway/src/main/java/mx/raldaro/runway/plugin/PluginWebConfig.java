/*
 * Wraps an EssentialFloorFilter, built from the site resolver and essential floor beans, in a
 * servlet registration that matches every request path.
 */
package mx.raldaro.runway.plugin;

import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.FilterOrder;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers {@link EssentialFloorFilter} for all paths at order 67.
 */
@Configuration(proxyBeanMethods = false)
public class PluginWebConfig {

    @Bean
    public FilterRegistrationBean<EssentialFloorFilter> essentialFloorFilterRegistration(
            SiteResolver sites, EssentialFloor floor) {
        FilterRegistrationBean<EssentialFloorFilter> reg = new FilterRegistrationBean<>(
                new EssentialFloorFilter(sites, floor));
        // The filter's position among other servlet filters comes from the shared FilterOrder
        // constant, so reordering is done there rather than here.
        reg.setOrder(FilterOrder.CORE_ESSENTIAL_FLOOR);
        reg.addUrlPatterns("/*");
        reg.setName("essentialFloorFilter");
        return reg;
    }
}
