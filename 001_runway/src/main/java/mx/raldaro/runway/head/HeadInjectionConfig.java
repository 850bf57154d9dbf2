/*
 * Builds the servlet registration for the head-injection filter from the contributor registry and
 * the optional nonce and script-allowlist beans, mapping it to every URL at a fixed chain
 * position.
 */
package mx.raldaro.runway.head;

import mx.raldaro.runway.web.CspScriptAllowlist;
import mx.raldaro.runway.web.FilterOrder;
import mx.raldaro.runway.web.PublicPageNonce;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the {@link HeadInjectionFilter} for all URLs through a {@link FilterRegistrationBean}
 * (not {@code @Component}) so its position in the servlet chain is set explicitly.
 */
@Configuration(proxyBeanMethods = false)
public class HeadInjectionConfig {

    @Bean
    public FilterRegistrationBean<HeadInjectionFilter> headInjectionFilterRegistration(HeadContributorRegistry registry,
            ObjectProvider<PublicPageNonce> publicNonce,
            ObjectProvider<CspScriptAllowlist> scriptAllowlist) {
        // getIfAvailable yields null when no such bean exists; the filter then skips nonce
        // stamping and falls back to a self-only script allowlist.
        FilterRegistrationBean<HeadInjectionFilter> registration = new FilterRegistrationBean<>(
                new HeadInjectionFilter(registry, publicNonce.getIfAvailable(), scriptAllowlist.getIfAvailable()));
        registration.setOrder(FilterOrder.CORE_HEAD_INJECTION);
        // Every request reaches the filter, which itself passes HEAD requests and non-HTML bodies
        // through unchanged.
        registration.addUrlPatterns("/*");
        registration.setName("headInjectionFilter");
        return registration;
    }
}
