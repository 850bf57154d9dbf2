/*
 * Turns plugin filter contributions into servlet filter registrations while the bean factory is
 * post-processed. Each contribution's band and offset become a filter order, and its filter is
 * registered as a singleton on every path.
 */
package mx.raldaro.runway.web;

import jakarta.servlet.Filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.stereotype.Component;

/**
 * Wraps every plugin {@link FilterContribution} bean in a
 * {@link FilterRegistrationBean} on {@code /*} whose order is resolved from
 * the contribution's band and offset by {@link PluginFilterPlacement}.
 */
@Component
public class PluginFilterRegistrar implements BeanFactoryPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(PluginFilterRegistrar.class);

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        // The flags include non-singleton contribution beans but skip eager initialization while
        // collecting names.
        for (String name : beanFactory.getBeanNamesForType(FilterContribution.class, true, false)) {
            var contribution = beanFactory.getBean(name, FilterContribution.class);
            // A band plugins cannot contribute to throws here and aborts post-processing; an
            // offset outside the band's window is clamped instead.
            int order = PluginFilterPlacement.resolve(contribution.band(), contribution.offset());
            var registration = new FilterRegistrationBean<Filter>(contribution.filter());
            registration.setOrder(order);
            registration.addUrlPatterns("/*");
            registration.setName(contribution.name());
            // Keying on the bean name keeps registrations distinct even when two contributions
            // share a display name.
            beanFactory.registerSingleton("pluginFilterRegistration-" + name, registration);
            log.info("registered plugin filter '{}' ({}+{}) at order {}",
                    contribution.name(), contribution.band(), contribution.offset(), order);
        }
    }
}
