/*
 * Wraps a QuarantinedSiteFilter, built from the site resolver and the startup integrity check, in
 * a servlet filter registration, so a quarantined tenancy's /__admin requests get a 503.
 */
package mx.raldaro.runway.authz;

import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.FilterOrder;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Registers the quarantined-tenancy 503 filter for every path. */
@Configuration(proxyBeanMethods = false)
public class AuthzWebConfig {

    @Bean
    public FilterRegistrationBean<QuarantinedSiteFilter> quarantinedSiteFilterRegistration(
            SiteResolver resolver, AuthzStoreIntegrity integrity) {
        FilterRegistrationBean<QuarantinedSiteFilter> registration =
                new FilterRegistrationBean<>(new QuarantinedSiteFilter(resolver, integrity));
        registration.setOrder(FilterOrder.CORE_QUARANTINED_SITE);
        // Every path is matched because the filter narrows to /__admin itself; all other requests
        // pass straight through.
        registration.addUrlPatterns("/*");
        registration.setName("quarantinedSiteFilter");
        return registration;
    }
}
