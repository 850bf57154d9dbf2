/*
 * Wires the content-security-policy pieces. Hosts from every CspHostContributor bean are collected
 * and fed into the CSP filter, its per-site policies and the script-src allowlist. The allowlist's
 * fingerprint then goes into the public-page nonce, whose key lives in csp-nonce.key under the
 * external storage directory. The filter is registered for all paths at the CORE_CSP_FINALIZE
 * position.
 */
package mx.raldaro.runway.web;

import java.util.List;

import mx.raldaro.runway.site.SiteCspService;
import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(RunwayCspProperties.class)
public class CspConfig {

  @Bean
  public CspFilter cspFilter(
      RunwayCspProperties properties,
      List<CspHostContributor> contributors,
      SiteCspService siteCsp) {
    // One host list is passed to both the filter and SiteCspPolicies, so the global and per-site
    // policies see the same contributor hosts.
    List<String> hosts = pluginHosts(contributors);
    return new CspFilter(properties, hosts, new SiteCspPolicies(properties, hosts, siteCsp));
  }

  /**
   * The script-src allowlist as a bean, built from the properties and the same contributor hosts
   * {@code cspFilter} uses.
   */
  @Bean
  public CspScriptAllowlist cspScriptAllowlist(
      RunwayCspProperties properties, List<CspHostContributor> contributors) {
    return properties.scriptAllowlist(pluginHosts(contributors));
  }

  @Bean
  public PublicPageNonce publicPageNonce(
      RunwayCspProperties properties,
      StorageLayout layout,
      CspScriptAllowlist cspScriptAllowlist) {
    // The nonce receives the allowlist's fingerprint, tying it to the script allowlist built from
    // the same properties and contributors.
    return new PublicPageNonce(
        properties.isPublicNonceActive(),
        layout.external().resolve("csp-nonce.key"),
        cspScriptAllowlist.fingerprint());
  }

  /**
   * The hosts contributed by every registered {@link CspHostContributor} bean, with null and
   * blank entries dropped. Empty when there is no contributor.
   */
  private static List<String> pluginHosts(List<CspHostContributor> contributors) {
    // Hosts are flattened in contributor order and duplicates are kept: two contributors returning
    // the same host yield two entries.
    return contributors.stream()
        .flatMap(c -> c.cspHosts().stream())
        .filter(h -> h != null && !h.isBlank())
        .toList();
  }

  @Bean
  public FilterRegistrationBean<CspFilter> cspFilterRegistration(CspFilter filter) {
    FilterRegistrationBean<CspFilter> registration = new FilterRegistrationBean<>(filter);
    registration.setOrder(FilterOrder.CORE_CSP_FINALIZE);
    registration.addUrlPatterns("/*");
    registration.setName("cspFilter");
    return registration;
  }
}
