/*
 * Registers the filter that answers 404 to operator-console requests on hosts not allowed to serve
 * the console. It is wired with the site resolver, the platform settings and the
 * runway.console.hosts list.
 */
package mx.raldaro.runway.web;

import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(ConsoleHostProperties.class)
public class ConsoleHostConfig {

  /** Refuses operator-console requests on hosts that may not serve the console. */
  @Bean
  public FilterRegistrationBean<ConsoleHostFilter> consoleHostFilterRegistration(
      SiteResolver resolver,
      PlatformSettingsStore platform,
      ConsoleHostProperties properties,
      Environment environment) {
    // The guard is active only when runway.security.app-master-id is set.
    String pin = environment.getProperty("runway.security.app-master-id");
    // A missing or blank pin still registers the filter but inactive, so it passes every request
    // through; a value of only spaces counts as unset.
    boolean active = pin != null && !pin.isBlank();
    FilterRegistrationBean<ConsoleHostFilter> registration =
        new FilterRegistrationBean<>(
            new ConsoleHostFilter(resolver, platform, properties.getHosts(), active));
    // Mapped to every path; the filter's shouldNotFilter skips paths outside the operator console
    // itself.
    registration.setOrder(FilterOrder.CORE_CONSOLE_HOST);
    registration.addUrlPatterns("/*");
    registration.setName("consoleHostFilter");
    return registration;
  }
}
