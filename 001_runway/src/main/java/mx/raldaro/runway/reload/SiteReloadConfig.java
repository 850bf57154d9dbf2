package mx.raldaro.runway.reload;

import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.web.FilterOrder;
import mx.raldaro.runway.web.RunwayProxyProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the runtime site-reload endpoint.
 *
 * <p>Everything here is unconditionally wired and cheap. Whether the endpoint
 * ACCEPTS a request is decided per-request by {@link ReloadProperties#active()},
 * so {@code /__reload} can be armed and disarmed with no restart.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(ReloadProperties.class)
public class SiteReloadConfig {

    @Bean
    public SiteReloadService siteReloadService(SiteStore sites, ApplicationEventPublisher events) {
        // The same service instance is handed to the filter below.
        return new SiteReloadService(sites, events);
    }

    @Bean
    public SiteReloadStartupCheck siteReloadStartupCheck(ReloadProperties reload, RunwayProxyProperties proxy) {
        return new SiteReloadStartupCheck(reload, proxy);
    }

    @Bean
    public FilterRegistrationBean<SiteReloadFilter> siteReloadFilterRegistration(
            SiteReloadService reloads, ReloadProperties properties) {
        // Registered once and permanently, even when active() is false — the filter
        // itself refuses requests while the endpoint is disarmed.
        FilterRegistrationBean<SiteReloadFilter> registration =
                new FilterRegistrationBean<>(new SiteReloadFilter(reloads, properties));
        // Position among the registered servlet filters; lower orders run earlier.
        registration.setOrder(FilterOrder.CORE_SITE_RELOAD);
        // Only paths under /__reload/ reach the filter; shouldNotFilter checks the normalized path
        // again.
        registration.addUrlPatterns("/__reload/*");
        registration.setName("siteReloadFilter");
        return registration;
    }
}
