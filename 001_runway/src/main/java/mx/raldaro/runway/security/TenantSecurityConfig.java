package mx.raldaro.runway.security;

import mx.raldaro.runway.endpoint.AnonymousRouteMatcher;
import mx.raldaro.runway.endpoint.EndpointContributorRegistry;
import mx.raldaro.runway.endpoint.PreAuthBodyLimit;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.csrf.CsrfFilter;

/**
 * Security filter chain for the tenant realm: form login against the current site's users,
 * site-scoped security context and CSRF storage, login protection and the shared security
 * headers.
 */
@Configuration(proxyBeanMethods = false)
public class TenantSecurityConfig {

  /**
   * Keys handed to the site-scoped security context and CSRF token repositories below.
   */
  static final String SITE_SECURITY_CONTEXT_KEY = "RUNWAY_SITE_SECURITY_CONTEXT";
  static final String SITE_CSRF_TOKEN_KEY = "RUNWAY_SITE_CSRF_TOKEN";

  @Bean
  @Order(Ordered.LOWEST_PRECEDENCE)
  public SecurityFilterChain tenantRealmChain(
      HttpSecurity http,
      SiteUserDetailsService siteUsers,
      PasswordEncoder passwordEncoder,
      TenantSiteAuthorizationManager boundToCurrentTenancy,
      LoginAttemptGate loginAttemptGate,
      LoginFormGuard loginFormGuard,
      TrustedDeviceIssuer trustedDeviceIssuer,
      SiteResolver siteResolver,
      SiteUserStore siteUserStore,
      TenantMasterStore tenantMasters,
      ObjectProvider<EndpointContributorRegistry> endpointRoutes,
      PreAuthBodyLimit preAuthBodyLimit)
      throws Exception {
    // Credentials are loaded through the site user details service and checked with the shared
    // password encoder.
    DaoAuthenticationProvider provider = new DaoAuthenticationProvider(siteUsers);
    provider.setPasswordEncoder(passwordEncoder);
    AccountStatusChecks.verifyPasswordFirst(provider);

    // tenant security contexts and CSRF tokens are stored per site
    var contextRepository =
        new SiteScopedSecurityContextRepository(
            siteResolver, TenantSecurityConfig.SITE_SECURITY_CONTEXT_KEY);
    // The same context repository instance goes to AccountStateFilter and to securityContext(), so
    // both read one site-scoped store.
    var csrfRepository =
        new SiteScopedCsrfTokenRepository(
            siteResolver, TenantSecurityConfig.SITE_CSRF_TOKEN_KEY);

    // Filter order matters here. The account state and body limit filters run before CsrfFilter.
    // Both login protection filters run before the username/password filter that processes POST
    // /login. The account lookup prefers a user of the current site and falls back only to a
    // master assigned to it. With no resolved site, the lookup yields empty. Logout keeps the HTTP
    // session. The CSP report path and anonymous endpoint routes are exempt from CSRF.
    http.addFilterBefore(
            new AccountStateFilter(
                principal ->
                    siteResolver
                        .current()
                        .flatMap(
                            site ->
                                // a user of the current site, or else a master assigned to it
                                siteUserStore
                                    .findByPrincipalId(site.id(), principal.principalId())
                                    .or(
                                        () ->
                                            tenantMasters
                                                .findByPrincipalId(principal.principalId())
                                                .filter(master -> master.assignedTo(site.id())))),
                contextRepository),
            CsrfFilter.class)
        .addFilterBefore(preAuthBodyLimit.filter(),
            CsrfFilter.class)
        // login protection runs before the username/password authentication filter
        .addFilterBefore(
            new LoginProtectionFilter(
                "/login", loginAttemptGate, loginFormGuard,
                ProtectionScope.Realm.TENANT, siteResolver),
            UsernamePasswordAuthenticationFilter.class)
        // the password-reset request is guarded the same way
        .addFilterBefore(
            new LoginProtectionFilter(
                "/forgot-password", loginAttemptGate, loginFormGuard,
                ProtectionScope.Realm.TENANT, siteResolver, false),
            UsernamePasswordAuthenticationFilter.class)
        .authenticationProvider(provider)
        .csrf(
            csrf ->
                csrf.csrfTokenRepository(csrfRepository)
                    // the CSP report endpoint is exempt from CSRF
                    .ignoringRequestMatchers("/__csp-report")
                    // anonymous endpoint routes are exempt as well
                    .ignoringRequestMatchers(
                        new AnonymousRouteMatcher(
                            endpointRoutes, siteResolver)))
        .exceptionHandling(
            ex -> ex.accessDeniedHandler(
                new mx.raldaro.runway.security.CsrfExpiryAccessDeniedHandler("/login")))
        .authorizeHttpRequests(
            auth ->
                auth
                    .requestMatchers("/login", "/logout")
                    .permitAll()
                    // password recovery is open to anonymous users
                    .requestMatchers("/forgot-password", "/reset")
                    .permitAll()
                    // the admin console requires a principal bound to the current site
                    .requestMatchers("/__admin/**")
                    .access(boundToCurrentTenancy)
                    .anyRequest()
                    .permitAll())
        .formLogin(
            form ->
                form.loginPage("/login")
                    .loginProcessingUrl("/login")
                    // trusted-device remember-me is issued for the current site
                    .successHandler(
                        new TrustedDeviceSuccessHandler(trustedDeviceIssuer,
                            ProtectionScope.Realm.TENANT, siteResolver,
                            "/__admin"))
                    .failureUrl("/login?error"))
        .logout(
            logout ->
                logout
                    .logoutUrl("/logout")
                    .logoutSuccessUrl("/login?logout")
                    // the HTTP session itself is kept on logout
                    .invalidateHttpSession(false))
        .securityContext(context -> context.securityContextRepository(contextRepository))
        .headers(SecurityHeaders.baseline());
    return http.build();
  }
}
