/*
 * Swaps in ContainedSchedulingPostProcessor as the handler of @Scheduled methods, so every
 * scheduled task is wrapped by it.
 */
package mx.raldaro.runway.platform;

import mx.raldaro.runway.plugin.ContainedSchedulingPostProcessor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;

@Configuration(proxyBeanMethods = false)
public class SchedulingConfig {

    public static final String THREAD_NAME_PREFIX = "runway-scheduler-";

    // Replaces Spring's default @Scheduled processor under its internal bean name.
    @Bean(name = "org.springframework.scheduling.config.internalScheduledAnnotationProcessor")
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    static ScheduledAnnotationBeanPostProcessor scheduledAnnotationProcessor() {
        // The factory method is static, as Spring expects for post-processors, so this processor
        // can be built before the configuration class itself is instantiated.
        return new ContainedSchedulingPostProcessor();
    }
}
