package mx.raldaro.runway.endpoint;

import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.FilterOrder;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/// Registers the filters that serve plugin-declared endpoints: the dispatch filter, the route-aware form content filter, and the
/// route form capture filter, together with the shared pre-auth body limit.
@Configuration(proxyBeanMethods = false)
public class EndpointDispatchConfig {

  /// Builds the [EndpointDispatchFilter] registration on every URL.
  ///
  /// @param registry            the route index the filter matches through
  /// @param siteResolver        the resolver for the request's site
  /// @param guard               the contribution guard passed to the filter
  /// @param maxBodyBytes        the cap on the request body
  /// @param maxFormBytes        the cap on a form body
  @Bean
  public FilterRegistrationBean<EndpointDispatchFilter> endpointDispatchFilterRegistration(
      EndpointContributorRegistry registry, SiteResolver siteResolver, ContributionGuard guard,
      @Value("${runway.endpoints.max-body-bytes:10485760}") long maxBodyBytes,
      @Value("${runway.endpoints.max-form-bytes:262144}") long maxFormBytes) {
    // By default the body cap is 10485760 bytes (10 MiB) and the form cap is 262144 bytes (256
    // KiB).
    var registration = new FilterRegistrationBean<>(
        new EndpointDispatchFilter(registry, siteResolver, maxBodyBytes, maxFormBytes, guard));
    // Integer.MAX_VALUE - 100, so this filter runs after lower-ordered filters such as the
    // capture filter at 58.
    registration.setOrder(FilterOrder.CORE_ENDPOINT_DISPATCH);
    registration.addUrlPatterns("/*");
    registration.setName("endpointDispatchFilter");
    return registration;
  }

  /// The form content filter, aware of the contributed routes and bounded by the pre-auth body cap.
  @Bean
  public RouteAwareFormContentFilter formContentFilter(ObjectProvider<EndpointContributorRegistry> registry,
      PreAuthBodyLimit preAuthBodyLimit) {
    // The cap comes from the shared PreAuthBodyLimit bean, not from the properties directly.
    return new RouteAwareFormContentFilter(registry, preAuthBodyLimit.cap());
  }

  /// Derives the pre-auth body limit once, so every filter that uses it agrees on it.
  @Bean
  public PreAuthBodyLimit preAuthBodyLimit(
      @Value("${runway.endpoints.max-body-bytes:10485760}") long maxBodyBytes,
      @Value("${runway.endpoints.max-form-bytes:262144}") long maxFormBytes) {
    // The property keys and defaults repeat those of the registrations. A change to one must be
    // made in all three places, or the filters disagree on the limits.
    return PreAuthBodyLimit.of(maxBodyBytes, maxFormBytes);
  }

  /// Registers the route form capture filter on every URL.
  @Bean
  public FilterRegistrationBean<RouteFormCaptureFilter> routeFormCaptureFilterRegistration(EndpointContributorRegistry registry,
      SiteResolver siteResolver, @Value("${runway.endpoints.max-body-bytes:10485760}") long maxBodyBytes,
      @Value("${runway.endpoints.max-form-bytes:262144}") long maxFormBytes) {
    var registration = new FilterRegistrationBean<>(
        new RouteFormCaptureFilter(registry, siteResolver, maxBodyBytes, maxFormBytes));
    // Order 58 runs long before the dispatch filter, so the captured body is in place when
    // dispatch reads it.
    registration.setOrder(FilterOrder.CORE_ROUTE_FORM_CAPTURE);
    registration.addUrlPatterns("/*");
    registration.setName("routeFormCaptureFilter");
    return registration;
  }

}
