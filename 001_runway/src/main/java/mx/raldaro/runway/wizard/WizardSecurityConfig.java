package mx.raldaro.runway.wizard;

import mx.raldaro.runway.endpoint.PreAuthBodyLimit;
import mx.raldaro.runway.security.SecurityHeaders;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.csrf.CsrfFilter;

/**
 * A filter chain activated ONLY when wizard mode is on. It applies the pre-auth body limit,
 * permits the setup page, static assets and health endpoints, and redirects every other
 * unauthenticated request to {@code /setup} instead of prompting for credentials. Without wizard
 * mode this config never loads.
 */
@Configuration(proxyBeanMethods = false)
@Conditional(WizardModeCondition.class)
public class WizardSecurityConfig {

    /**
     * Highest precedence with a catch-all matcher means this chain handles every request while
     * wizard mode is on, so no lower-ordered chain ever sees one.
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SecurityFilterChain wizardChain(HttpSecurity http,
                                            PreAuthBodyLimit preAuthBodyLimit) throws Exception {
        // Placed ahead of CsrfFilter so the body limit runs before any authentication filter reads
        // the request.
        http
                .securityMatcher("/**")
                .addFilterBefore(preAuthBodyLimit.filter(), CsrfFilter.class)
                .authorizeHttpRequests(a -> a
                        .requestMatchers("/__assets/**", "/setup",
                                "/actuator/health", "/actuator/health/**").permitAll()
                        .anyRequest().authenticated())
                .exceptionHandling(e -> e
                        .authenticationEntryPoint((req, resp, ex) -> resp.sendRedirect("/setup")))
                .csrf(AbstractHttpConfigurer::disable)
                .headers(SecurityHeaders.baseline());
        return http.build();
    }
}
