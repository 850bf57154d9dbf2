/*
 * Declares the beans that let Thymeleaf find operator console pages on the classpath and
 * plugin-supplied templates through the running plugins.
 */
package mx.raldaro.runway.console;

import java.util.Set;

import mx.raldaro.runway.plugin.RunningPlugins;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * The operator console's Thymeleaf resolvers: a classpath resolver for
 * {@code operator/*} templates and a {@link PluginTemplateResolver} backed by
 * the running plugins.
 */
@Configuration(proxyBeanMethods = false)
public class OperatorTemplatingConfig {

    @Bean
    public ClassLoaderTemplateResolver operatorTemplateResolver() {
        ClassLoaderTemplateResolver r = new ClassLoaderTemplateResolver();
        r.setPrefix("templates/");
        r.setSuffix(".html");
        // Limits this resolver to names under operator/, so operator/op-layout loads
        // templates/operator/op-layout.html, and other names are left to other resolvers.
        r.setResolvablePatterns(java.util.Set.of("operator/*"));
        r.setTemplateMode(TemplateMode.HTML);
        r.setCharacterEncoding("UTF-8");
        r.setUseDecoupledLogic(true);
        r.setCacheable(true);
        // Thymeleaf consults resolvers in ascending order, so this one runs after any resolver
        // with an order below 2.
        r.setOrder(2);
        return r;
    }

    @Bean
    public PluginTemplateResolver pluginTemplateResolver(RunningPlugins runningPlugins) {
        return new PluginTemplateResolver(runningPlugins);
    }
}
