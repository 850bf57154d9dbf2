package mx.raldaro.runway.web;

import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the site-scoped Thymeleaf resolver that lets a site page render from its own
 * {@code templates/} folder.
 */
@Configuration(proxyBeanMethods = false)
public class TemplatingConfig {

    /**
     * One shared resolver for every site: the site id is part of each template name, so the
     * engine separates their cache entries by name and no resolver is made per site.
     */
    @Bean
    public SiteTemplateResolver siteTemplateResolver(StorageLayout layout) {
        // Its cache entries are keyed per site by name, so one instance serves every site.
        return new SiteTemplateResolver(layout);
    }
}
