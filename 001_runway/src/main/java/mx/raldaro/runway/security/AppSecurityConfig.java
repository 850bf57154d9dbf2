package mx.raldaro.runway.security;

import mx.raldaro.runway.authz.Permissions;
import mx.raldaro.runway.authz.RequestAuthorizers;
import mx.raldaro.runway.endpoint.PreAuthBodyLimit;
import mx.raldaro.runway.metrics.PrometheusScrapeAuthFilter;
import mx.raldaro.runway.web.AppRealmPaths;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;

/**
 * The login surface for the APPLICATION realm.
 *
 * <p>The chain guards only the application realm's paths ({@link AppRealmPaths#securityMatchers()}).
 * It reads and writes its {@code SecurityContext} and its CSRF token under session keys of its own
 * rather than the shared defaults.
 */
@Configuration(proxyBeanMethods = false)
@EnableWebSecurity
public class AppSecurityConfig {

    /** Session attribute under which this chain stores its security context. */
    static final String APP_SECURITY_CONTEXT_KEY = "RUNWAY_APP_SECURITY_CONTEXT";

    /** Session attribute under which this chain stores its CSRF token. */
    static final String APP_CSRF_TOKEN_KEY = "RUNWAY_APP_CSRF_TOKEN";

    /**
     * The application realm's filter chain. Users are looked up only in {@link AppUserStore}, and an
     * unauthenticated request is sent to {@code /app/login}.
     */
    @Bean
    @Order(1)
    public SecurityFilterChain appRealmChain(HttpSecurity http,
                                      AppUserDetailsService appUsers, AppUserStore appUserStore,
                                      PasswordEncoder passwordEncoder,
                                      LoginAttemptGate loginAttemptGate,
                                      LoginFormGuard loginFormGuard,
                                      TrustedDeviceIssuer trustedDeviceIssuer,
                                      RequestAuthorizers requestAuthorizers,
                                      PrometheusScrapeAuthFilter scrapeAuthFilter,
                                      PreAuthBodyLimit preAuthBodyLimit) throws Exception {
        // The provider reads users only through appUsers, so records from other realms never
        // authenticate in this chain.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider(appUsers);
        provider.setPasswordEncoder(passwordEncoder);
        AccountStatusChecks.verifyPasswordFirst(provider);
        // This realm's own session context key, not the shared default.
        HttpSessionSecurityContextRepository contextRepository = new HttpSessionSecurityContextRepository();
        // Because logout keeps the HTTP session, this key and the CSRF attribute below are what
        // keep this realm's context and token apart from anything else stored in that session.
        contextRepository.setSpringSecurityContextKey(APP_SECURITY_CONTEXT_KEY);
        // This realm's own CSRF token, kept in the session under a distinct attribute.
        HttpSessionCsrfTokenRepository csrfRepository = new HttpSessionCsrfTokenRepository();
        csrfRepository.setSessionAttributeName(APP_CSRF_TOKEN_KEY);
        http
                .securityMatcher(AppRealmPaths.securityMatchers())
                // Re-check the live user record on every session request, ahead of CSRF: a disable or
                // password change ends the session and a role change narrows its authorities.
                .addFilterBefore(new AccountStateFilter(
                        principal -> appUserStore.findByPrincipalId(principal.principalId()),
                        contextRepository), CsrfFilter.class)
                // Body-size limit ahead of CSRF and the login filters.
                .addFilterBefore(preAuthBodyLimit.filter(), CsrfFilter.class)
                // Bot/brute-force protection for both login POST paths, the sign-in form and the
                // forgot-password form, ahead of the username/password filter.
                .addFilterBefore(new LoginProtectionFilter("/app/login", loginAttemptGate, loginFormGuard,
                        ProtectionScope.Realm.APPLICATION, null), UsernamePasswordAuthenticationFilter.class)
                .addFilterBefore(new LoginProtectionFilter("/app/forgot-password", loginAttemptGate, loginFormGuard,
                        ProtectionScope.Realm.APPLICATION, null, false), UsernamePasswordAuthenticationFilter.class)
                // Authentication for metrics scrapes.
                .addFilterBefore(scrapeAuthFilter, UsernamePasswordAuthenticationFilter.class)
                .authenticationProvider(provider)
                .authorizeHttpRequests(authorize -> authorize
                        .requestMatchers("/app/login").permitAll()
                        // The password-reset routes are public like the login page.
                        .requestMatchers("/app/forgot-password", "/app/reset").permitAll()
                        // Health probes stay open; the rest of Actuator requires an operator role.
                        .requestMatchers("/actuator/health", "/actuator/health/**").permitAll()
                        // Prometheus scrape: operator roles or the scrape role alone.
                        .requestMatchers("/actuator/prometheus")
                        .hasAnyRole("SYSTEMSUPERADMIN", "SYSTEMADMIN", "METRICS_SCRAPE")
                        .requestMatchers("/actuator/**").hasAnyRole("SYSTEMSUPERADMIN", "SYSTEMADMIN")
                        // Site templates require MANAGE_STYLES.
                        .requestMatchers("/__app/site-templates/**")
                        .access(requestAuthorizers.requirePermission(Permissions.MANAGE_STYLES))
                        // Attaching a host (POST) requires MANAGE_SITE_HOSTS; other methods fall
                        // through to the role floor below.
                        .requestMatchers(HttpMethod.POST, "/__app/sites/*/hosts")
                        .access(requestAuthorizers.requirePermission(Permissions.MANAGE_SITE_HOSTS))
                        // The log browser requires VIEW_AUDIT.
                        .requestMatchers("/__app/logs", "/__app/logs/**")
                        .access(requestAuthorizers.requirePermission(Permissions.VIEW_AUDIT))
                        // Everything else requires an operator role.
                        .anyRequest().hasAnyRole("SYSTEMSUPERADMIN", "SYSTEMADMIN", "SYSTEMOPERATOR"))
                // A successful sign-in goes through the trusted-device handler and lands on /__app.
                .formLogin(form -> form.loginPage("/app/login").loginProcessingUrl("/app/login")
                        .successHandler(new TrustedDeviceSuccessHandler(trustedDeviceIssuer,
                                ProtectionScope.Realm.APPLICATION, null, "/__app"))
                        .failureUrl("/app/login?error"))
                .logout(logout -> logout.logoutUrl("/app/logout").logoutSuccessUrl("/app/login?logout")
                        // The HTTP session is kept at logout; only the authentication is dropped.
                        .invalidateHttpSession(false))
                // Persist this realm's context under its own key (not the shared default).
                .securityContext(context -> context.securityContextRepository(contextRepository))
                // This realm's own CSRF token repository; /actuator/** is exempt from CSRF.
                .csrf(csrf -> csrf.csrfTokenRepository(csrfRepository).ignoringRequestMatchers("/actuator/**"))
                // CSRF failures get the session-expiry page; every other denial falls through to the
                // default handler.
                .exceptionHandling(exceptions -> exceptions.accessDeniedHandler(
                        new CsrfExpiryAccessDeniedHandler("/app/login")))
                .headers(SecurityHeaders.baseline());
        // Order 1 makes this chain the first one tried. Requests outside the realm's matchers go
        // on to later chains.
        return http.build();
    }

}
