package mx.raldaro.runway.web;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Enables binding of {@link RunwayHttpCacheProperties}.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(RunwayHttpCacheProperties.class)
public class HttpCacheConfig {
}
