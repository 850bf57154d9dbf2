package mx.raldaro.runway.web;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Keeps the operator console off hosts that may not serve it, answering 404 there.
 *
 * <p>Allowed means: when {@code runway.console.hosts} lists hosts, exactly those hosts;
 * otherwise a host that resolves to no site, or one bound to the configured default site.
 * Refusals are logged once per host.
 */
public class ConsoleHostFilter extends OncePerRequestFilter {

  private static final Logger log = LoggerFactory.getLogger(ConsoleHostFilter.class);

  /** Request attribute set when the console is refused on a host. */
  public static final String REFUSED_ATTRIBUTE = "runway.consoleHostRefused";

  /** Cap on the per-JVM set of hosts we log; an attacker rotating Host headers must not grow it. */
  static final int MAX_LOGGED_HOSTS = 256;

  private final SiteResolver resolver;
  private final PlatformSettingsStore platform;
  // Normalized host names from runway.console.hosts; empty set = decide by the site the host serves.
  private final Set<String> allowed;
  // Distinct hosts already logged, so a denied host logs once, not once per request. Bounded: a
  // full set just stops recording new hosts, never growing memory without bound.
  private final Set<String> logged = ConcurrentHashMap.newKeySet();
  /** When false, the filter lets every request through. */
  private final boolean active;

  public ConsoleHostFilter(
      SiteResolver resolver,
      PlatformSettingsStore platform,
      Collection<String> hosts,
      boolean active) {
    this.resolver = Objects.requireNonNull(resolver, "resolver");
    this.platform = Objects.requireNonNull(platform, "platform");
    // Configured hosts go through the same normalize as request hosts, so "Example.com:443" in
    // config matches "example.com".
    this.allowed =
        hosts == null
            ? Set.of()
            : hosts.stream()
                .filter(Objects::nonNull)
                .map(ConsoleHostFilter::normalize)
                .filter(h -> !h.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
    this.active = active;
  }

  /**
   * True when the request targets the operator console, by either of the request's paths or by
   * its decoded raw path.
   */
  private static boolean isConsolePath(HttpServletRequest request) {
    // A console path in any of these forms triggers the host check, so an encoded spelling is
    // treated like the plain one.
    return RequestPaths.eitherMatches(request, AppRealmPaths::isOperatorConsole)
        || AppRealmPaths.isOperatorConsole(
            RequestPaths.decode(RequestPaths.raw(request)));
  }

  @Override
  protected boolean shouldNotFilter(HttpServletRequest request) {
    return !active || !isConsolePath(request);
  }

  @Override
  protected void doFilterInternal(
      HttpServletRequest request, HttpServletResponse response, FilterChain chain)
      throws ServletException, IOException {
    String serverName = request.getServerName();
    String host = normalize(serverName);
    // The site lookup uses the server name as received, while the list comparison uses the
    // normalized form.
    Optional<Site> site = resolver.resolveExplicit(serverName);
    if (allows(host, site)) {
      chain.doFilter(request, response);
      return;
    }
    logOnce(host, site);
    // The attribute is set before sendError so it is on the request while the 404 is handled.
    request.setAttribute(REFUSED_ATTRIBUTE, Boolean.TRUE);
    response.sendError(HttpServletResponse.SC_NOT_FOUND);
  }

  private boolean allows(String host, Optional<Site> site) {
    // An explicit host list replaces the site rule entirely. A listed host is allowed even if it
    // serves another site, and an unlisted one is refused even if it serves none.
    if (!allowed.isEmpty()) {
      return allowed.contains(host);
    }
    if (site.isEmpty()) {
      return true; // host serves no site
    }
    // With no default site configured, every host bound to a site is refused.
    return platform.get().defaultSite().map(site.get().id()::equals).orElse(false);
  }

  private void logOnce(String host, Optional<Site> site) {
    // Once MAX_LOGGED_HOSTS hosts are recorded, refusals on new hosts are no longer logged.
    if (logged.size() >= MAX_LOGGED_HOSTS || !logged.add(host)) {
      return; // already logged this host, or the set is full
    }
    // host and site id are request-derived: log only printable, length-capped copies
    String shown = printable(host);
    String serves =
        site.map(s -> "it serves the site '" + printable(s.id()) + "'").orElse("it serves no site");
    if (!allowed.isEmpty()) {
      log.info(
          "Operator console refused on host '{}' ({}): it is not listed in runway.console.hosts. To allow it, add it to runway.console.hosts in external/application.yml and restart. Logged once per host.",
          shown,
          serves);
    } else {
      log.info(
          "Operator console refused on host '{}' ({}, not the default site): the console does not answer on a host that serves another site. Sign in on the default site's host, the server's address or localhost, or list the hosts to use in runway.console.hosts in external/application.yml and restart. Logged once per host.",
          shown,
          serves);
    }
  }

  /**
   * Trim, lowercase, strip a scheme and a path, unwrap a bracketed IPv6 address (dropping its
   * port), drop a single port, drop trailing dots. Null yields an empty string.
   */
  public static String normalize(String host) {
    if (host == null) {
      return "";
    }
    String h = host.trim().toLowerCase(Locale.ROOT);
    int scheme = h.indexOf("://");
    if (scheme >= 0) {
      h = h.substring(scheme + 3);
    }
    int slash = h.indexOf('/');
    if (slash >= 0) {
      h = h.substring(0, slash);
    }
    if (h.startsWith("[")) {
      int close = h.indexOf(']');
      // "[::1]:8080" gives "::1", and an unclosed bracket keeps everything after it. This early
      // return skips the trailing-dot step.
      return close > 0 ? h.substring(1, close) : h.substring(1);
    }
    int colon = h.indexOf(':');
    if (colon >= 0 && h.indexOf(':', colon + 1) < 0) {
      h = h.substring(0, colon); // host:port; a bare IPv6 has two colons and is left alone
    }
    // "example.com." equals "example.com" here, and a lone "." is kept.
    while (h.endsWith(".") && h.length() > 1) {
      h = h.substring(0, h.length() - 1);
    }
    return h;
  }

  /** Printable-ASCII, length-capped copy of an attacker-controlled string before it is logged. */
  private static String printable(String text) {
    // The output is capped at 253 characters, the longest textual DNS name. Control and non-ASCII
    // characters become '?'.
    StringBuilder out = new StringBuilder(Math.min(text.length(), 253));
    for (int i = 0; i < text.length() && out.length() < 253; i++) {
      char c = text.charAt(i);
      out.append(c >= ' ' && c < 127 ? c : '?');
    }
    return out.toString();
  }
}
