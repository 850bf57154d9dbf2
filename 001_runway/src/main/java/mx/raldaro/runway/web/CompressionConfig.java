/*
 * Builds the response-compression filter from the runway.compression properties, the platform
 * settings store and the host settings, then registers it for every path at the
 * FilterOrder.CORE_COMPRESSION position. The registration method takes the filter bean as its
 * parameter, so the registered filter is the same instance the container holds as a bean.
 */
package mx.raldaro.runway.web;

import mx.raldaro.runway.platform.HostSettings;
import mx.raldaro.runway.platform.PlatformSettingsStore;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(RunwayCompressionProperties.class)
public class CompressionConfig {

  /** Brotli (when available) → gzip → raw, per Accept-Encoding. */
  @Bean
  public CompressionFilter compressionFilter(
      RunwayCompressionProperties properties,
      PlatformSettingsStore platform,
      HostSettings host) {
    // The HostSettings constructor is used, so keys set on the host keep their config value and
    // ignore the Platform settings overrides.
    return new CompressionFilter(properties, platform, host);
  }

  @Bean
  public FilterRegistrationBean<CompressionFilter> compressionFilterRegistration(
      CompressionFilter filter) {
    FilterRegistrationBean<CompressionFilter> registration = new FilterRegistrationBean<>(filter);
    registration.setOrder(FilterOrder.CORE_COMPRESSION);
    registration.addUrlPatterns("/*");
    registration.setName("compressionFilter");
    return registration;
  }
}
