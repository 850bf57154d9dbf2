package mx.raldaro.runway.console;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Serves the operator shell's static assets from {@code classpath:/static/}
 * under the {@code /__assets/**} prefix, with {@link AssetCachePolicy} applied
 * to those paths.
 */
@Configuration(proxyBeanMethods = false)
public class OperatorAssetsConfig implements WebMvcConfigurer {

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The resource chain caches resolved resources between requests.
        registry.addResourceHandler("/__assets/**")
                .addResourceLocations("classpath:/static/")
                .resourceChain(true);
        registry.setOrder(Integer.MIN_VALUE);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The cache policy applies only to asset paths, not to console pages.
        registry.addInterceptor(new AssetCachePolicy()).addPathPatterns("/__assets/**");
    }
}
