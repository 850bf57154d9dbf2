package mx.raldaro.runway.demo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Locale;

/**
 * One directory under {@code seed/demo/}. Only a handful of fields are needed here to render the install
 * picker and to wire the installer — the rest of the tree is laid down by {@link DemoSiteInstaller} as a
 * plain file copy.
 *
 * <p>Per-demo master passwords are NOT read from the descriptor: the flow takes a password from the
 * operator (or a config property — see {@link FirstRunDemoInstaller}) and only writes its hash. The
 * {@code master:} block here only carries the default <em>username</em> and the display name.
 */
public record DemoDescriptor(
    String id,
    String name,
    List<String> hosts,
    String defaultLocale,
    List<String> locales,
    @JsonProperty("default") boolean defaultSite,
    Master master,
    List<String> requiresPlugins) {

  /** Parsed locale list, falling back to the default locale when none are declared. */
  public List<Locale> localeList() {
    // A null or empty list yields exactly one locale, the default.
    if (locales == null || locales.isEmpty()) {
      return List.of(defaultLocaleOrEnglish());
    }
    // Locale.forLanguageTag does not throw on an ill-formed tag; it drops the bad parts instead.
    return locales.stream().map(Locale::forLanguageTag).toList();
  }

  /** Parsed default locale, falling back to English when unset/blank. */
  public Locale defaultLocaleOrEnglish() {
    return (defaultLocale == null || defaultLocale.isBlank()) ? Locale.ENGLISH : Locale.forLanguageTag(defaultLocale);
  }

  /** The declared hostnames, or an empty list when none are set. */
  public List<String> hostList() {
    // A copy, so callers can't change the descriptor's list; List.copyOf throws on a null entry.
    return hosts == null ? List.of() : List.copyOf(hosts);
  }

  /** The primary (first) hostname, or blank when the demo declares none. */
  public String defaultHost() {
    return hostList().isEmpty() ? "" : hostList().get(0);
  }

  /** Plugins this demo needs; empty when none. */
  public List<String> requiredPlugins() {
    return requiresPlugins == null ? List.of() : List.copyOf(requiresPlugins);
  }

  public String masterUsername() {
    // A blank username falls back to "demo", the same default the first-run installer uses.
    return (master == null || master.username() == null || master.username().isBlank()) ? "demo" : master.username();
  }

  public String masterDisplayName() {
    // For example, a demo named "Shop" with no display name gets "Shop admin".
    return (master == null || master.displayName() == null || master.displayName().isBlank())
        ? name + " admin" : master.displayName();
  }

  /** Whether this demo asks to become the platform's default (catch-all) site. */
  @JsonProperty("default")
  public boolean defaultSite() {
    return defaultSite;
  }

  /** Master credentials block — username + display name only; the password is always operator-supplied. */
  public record Master(String username, String displayName) {}
}
