package mx.raldaro.runway.protect;

import io.micrometer.core.instrument.MeterRegistry;

import mx.raldaro.runway.web.FilterOrder;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires edge protection: the permissive {@link EdgeGuard}, the edge-rejection
 * recorder, and the registration of {@link EdgeRejectFilter} in the servlet chain.
 *
 * <p>The recorder receives the {@link MeterRegistry} when one is available (its meter
 * paths no-op otherwise) and pre-registers the guard's
 * {@link EdgeGuard#declaredOutcomes() declared outcomes}. Rejection logging is
 * controlled by {@code runway.protect.log-rejections}.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(EdgeProtectionProperties.class)
public class EdgeProtectionConfig {

    /**
     * The allow-all default guard.
     */
    @Bean
    @ConditionalOnMissingBean(EdgeGuard.class)
    public EdgeGuard permissiveEdgeGuard() {
        // Both the recorder and the filter receive the one EdgeGuard bean, so the outcomes that seed the
        // counters and the verdicts being enforced come from one guard instance.
        return new PermissiveEdgeGuard();
    }

    /**
     * The edge-rejection meter and optional log. Takes the {@link EdgeGuard} to
     * pre-register its declared outcome series, and an {@link ObjectProvider} for
     * the registry, which may be absent.
     */
    @Bean
    public EdgeRejectionRecorder edgeRejectionRecorder(ObjectProvider<MeterRegistry> meterRegistry,
                                                       EdgeProtectionProperties properties,
                                                       EdgeGuard edgeGuard) {
        // getIfAvailable yields null when no MeterRegistry bean exists, and the recorder then
        // counts nothing instead of failing. The window is passed through as configured; the
        // constructor raises anything below one to one second.
        EdgeRejectionRecorder recorder = new EdgeRejectionRecorder(
                meterRegistry.getIfAvailable(),
                properties.isLogRejections(),
                properties.getLogRejectionWindowSeconds());
        // Seed the declared buckets so their series exist from boot.
        recorder.preRegister(edgeGuard.declaredOutcomes());
        return recorder;
    }

    /**
     * Registers the enforcing filter for every URL, near the top of the servlet
     * chain, so a rejected request is answered before other filters run.
     */
    @Bean
    public FilterRegistrationBean<EdgeRejectFilter> edgeRejectFilterRegistration(EdgeGuard edgeGuard,
                                                                                 EdgeRejectionRecorder recorder) {
        // The filter gets the same guard and recorder beans used above, so every rejection it
        // answers is counted under the series seeded at boot.
        var registration = new FilterRegistrationBean<>(new EdgeRejectFilter(edgeGuard, recorder));
        // One after the highest precedence.
        registration.setOrder(FilterOrder.CORE_PROTECTION);
        registration.addUrlPatterns("/*");
        registration.setName("edgeRejectFilter");
        return registration;
    }
}
