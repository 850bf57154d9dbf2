package mx.raldaro.runway.site;

import mx.raldaro.runway.web.FilterOrder;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/// Registers the site filters as servlet filters wrapping every request, in order:
/// [SiteContextFilter], [SuspendedSiteFilter], then [MaintenanceSiteFilter].
@Configuration(proxyBeanMethods = false)
public class SiteWebConfig {

  /// The registration of [SiteContextFilter], wrapping every request.
  ///
  /// @param resolver resolves the request's tenant
  /// @return the configured registration
  @Bean
  public FilterRegistrationBean<SiteContextFilter> siteContextFilterRegistration(SiteResolver resolver) {
    FilterRegistrationBean<SiteContextFilter> registration =
        new FilterRegistrationBean<>(new SiteContextFilter(resolver));
    // Lowest of the three orders, so this filter wraps the suspended and maintenance gates.
    registration.setOrder(FilterOrder.CORE_SITE_CONTEXT);
    registration.addUrlPatterns("/*");
    registration.setName("siteContextFilter");
    return registration;
  }

  /// The suspended-tenant gate, ordered after [#siteContextFilterRegistration].
  ///
  /// @param resolver resolves the request's tenant
  /// @return the configured registration
  @Bean
  public FilterRegistrationBean<SuspendedSiteFilter> suspendedSiteFilterRegistration(SiteResolver resolver) {
    FilterRegistrationBean<SuspendedSiteFilter> registration =
        new FilterRegistrationBean<>(new SuspendedSiteFilter(resolver));
    // Between 50 and 68: it runs after the context filter and before the maintenance gate.
    registration.setOrder(FilterOrder.CORE_SUSPENDED_SITE);
    registration.addUrlPatterns("/*");
    registration.setName("suspendedSiteFilter");
    return registration;
  }

  /// The maintenance gate, ordered after both earlier tenant filters.
  ///
  /// @param resolver resolves the request's tenant
  /// @return the configured registration
  @Bean
  public FilterRegistrationBean<MaintenanceSiteFilter> maintenanceSiteFilterRegistration(SiteResolver resolver) {
    FilterRegistrationBean<MaintenanceSiteFilter> registration =
        new FilterRegistrationBean<>(new MaintenanceSiteFilter(resolver));
    // Runs last, so a site that is both suspended and in maintenance gets the suspended 503: that
    // gate returns without calling the chain.
    registration.setOrder(FilterOrder.CORE_MAINTENANCE);
    registration.addUrlPatterns("/*");
    registration.setName("maintenanceSiteFilter");
    return registration;
  }
}
