package mx.raldaro.runway.web;

import jakarta.servlet.http.HttpServletRequest;

import mx.raldaro.runway.endpoint.RouteFormCaptureFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.support.MultipartFilter;

/**
 * Registers a {@code MultipartFilter} at order 90 so multipart form posts
 * are parsed as a filter.
 *
 * <p>The filter is bypassed via {@code shouldNotFilter} for every request
 * captured by {@code RouteFormCaptureFilter.isCaptured}, so captured route
 * requests keep their raw body.
 */
@Configuration(proxyBeanMethods = false)
public class MultipartCsrfConfig {

    @Bean
    public FilterRegistrationBean<MultipartFilter> multipartFilterBeforeSecurity() {
        FilterRegistrationBean<MultipartFilter> registration = new FilterRegistrationBean<>(
                new MultipartFilter() {

                    @Override
                    protected boolean shouldNotFilter(HttpServletRequest request) {
                        // Captured route requests skip multipart parsing, so their body stays
                        // unread for the capture filter.
                        return RouteFormCaptureFilter.isCaptured(request);
                    }
                });
        // Order 90 falls inside the TENANT window (71–99) of PluginFilterPlacement.
        registration.setOrder(90);
        return registration;
    }
}
