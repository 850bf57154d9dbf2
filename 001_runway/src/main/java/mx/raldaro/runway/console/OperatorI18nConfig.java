package mx.raldaro.runway.console;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.LocaleResolver;

/**
 * Binds OperatorProperties and registers the locale resolver. The bean takes its name
 * "localeResolver" from the method, which is the name Spring MVC looks up.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(OperatorProperties.class)
public class OperatorI18nConfig {

    /**
     * The locale resolver, built from the configured operator UI languages and
     * default language; the operator can switch languages at {@code /__ui-lang}.
     */
    @Bean
    public LocaleResolver localeResolver(OperatorProperties operator) {
        return new OperatorLocaleResolver(operator.getUiLanguages(), operator.getDefaultLanguage());
    }
}
