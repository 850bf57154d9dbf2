package mx.raldaro.runway.recovery;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.site.SiteViews;
import mx.raldaro.runway.web.ConsoleHostFilter;
import mx.raldaro.runway.web.ConsoleHostProperties;
import mx.raldaro.runway.web.RequestOrigin;

import org.springframework.stereotype.Component;

/**
 * Derives the absolute origin written into a password-recovery e-mail.
 *
 * <ul>
 *   <li><strong>Console</strong> — with a console host allowlist, the allowlisted host matching the
 *       request host, borrowing the request port when the entry has none; without an allowlist, the
 *       default site's public base.
 *   <li><strong>Site</strong> — the site's public base, unless it has no configured base URL and no
 *       non-loopback first host.
 * </ul>
 */
@Component
public class RecoveryLinks {

  /** A trusted console host and its configured port ({@code -1} when absent). */
  record ConsoleHost(String host, int port) {}

  private final SiteStore sites;
  private final PlatformSettingsStore platform;
  private final List<ConsoleHost> consoleHosts;

  public RecoveryLinks(
      SiteStore sites, PlatformSettingsStore platform, ConsoleHostProperties console) {
    this.sites = sites;
    this.platform = platform;
    // A null host list means there is no allowlist. Entries that normalize to an empty host are
    // dropped. A list of only such entries therefore also falls back to the default site.
    this.consoleHosts = console.getHosts() == null
        ? List.of()
        : console.getHosts().stream()
            .map(RecoveryLinks::consoleHost)
            .filter(h -> !h.host().isEmpty())
            .toList();
  }

  /** Parses an allowlist entry (bare host, {@code https://host:port}) into host + port (-1 absent). */
  static ConsoleHost consoleHost(String entry) {
    // Normalized the same way the console host filter normalizes request hosts.
    String host = ConsoleHostFilter.normalize(entry);
    // Host and port come from separate parses: the host from the filter's normalizer, the port
    // from the raw entry's authority.
    String rest = entry.strip();
    int scheme = rest.indexOf("://");
    rest = scheme >= 0 ? rest.substring(scheme + 3) : rest;
    int slash = rest.indexOf('/');
    rest = slash >= 0 ? rest.substring(0, slash) : rest;
    int port = -1;
    try {
      // The dummy scheme makes rest parse as an authority. getPort is -1 when no port is given,
      // and "[::1]:9000" yields 9000.
      port = URI.create("x://" + rest).getPort();
    } catch (IllegalArgumentException ignored) {
      // unparsable authority → no port; the request-side port is used instead
    }
    return new ConsoleHost(host, port);
  }

  /**
   * The absolute console origin for the request, or empty when the request did not arrive on an
   * allowlisted console host, has no scheme, or (without an allowlist) the default site has no
   * public base.
   */
  public Optional<String> appBase(HttpServletRequest request) {
    // Once an allowlist exists, the default site is never consulted, even when the request host
    // matches no entry.
    if (!consoleHosts.isEmpty()) {
      // The request host goes through the same normalizer as the entries, so equals compares like
      // with like.
      String host = ConsoleHostFilter.normalize(request.getServerName());
      String scheme = request.getScheme();
      if (scheme == null || scheme.isBlank()) {
        return Optional.empty();
      }
      return consoleHosts.stream()
          .filter(entry -> entry.host().equals(host))
          .findFirst()
          .map(entry -> RequestOrigin.origin(scheme, entry.host(),
              entry.port() >= 0 ? entry.port() : request.getServerPort()));
    }
    // No host allowlist: fall back to the default site's base.
    return platform.get().defaultSite().flatMap(sites::find).flatMap(this::siteBase);
  }

  /**
   * The absolute origin of a site, or empty when it has no configured base URL and its first host
   * is missing or loopback, or when no base can be derived.
   */
  public Optional<String> siteBase(Site site) {
    boolean configured = site.baseUrl() != null && !site.baseUrl().isBlank();
    // A configured base URL is always accepted. Otherwise the first host must exist and must not
    // be loopback.
    if (!configured
        && (site.hosts().isEmpty() || isLoopback(site.hosts().get(0)))) {
      return Optional.empty();
    }
    String base = SiteViews.toView(site).baseUrl();
    // A derived base that is still blank yields empty.
    return base == null || base.isBlank()
        ? Optional.empty()
        : Optional.of(RequestOrigin.trusted(base, null));
  }

  /** Whether {@code host} is a loopback name or address ({@code localhost}, {@code 127.x.x.x}, {@code ::1}). */
  static boolean isLoopback(String host) {
    String h = host.toLowerCase(Locale.ROOT);
    return h.equals("localhost")
        || h.endsWith(".localhost")
        || h.matches("127(\\.\\d{1,3}){3}")
        || h.equals("::1")
        || h.equals("[::1]");
  }
}
