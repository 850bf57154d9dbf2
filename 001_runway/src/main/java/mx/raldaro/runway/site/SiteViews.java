package mx.raldaro.runway.site;

import java.util.Objects;

import mx.raldaro.runway.spi.model.SiteView;

/// Translates the site store's record into the plug-facing view.
///
/// @see SitesImpl
public final class SiteViews {

  private SiteViews() {
    // Utility.
  }

  /// Projects a stored [Site] into a [SiteView]. Without a stored base URL, the first host
  /// over `https` stands in, or none when the site has no hosts.
  ///
  /// @param site the site to project
  /// @return the view
  /// @throws NullPointerException if `site` is null
  public static SiteView toView(Site site) {
    Objects.requireNonNull(site, "site");
    var baseUrl = site.baseUrl() != null ? site.baseUrl()
        : site.hosts().isEmpty() ? null : "https://" + site.hosts().get(0);
    return new SiteView(site.id(), site.name(), site.defaultLocale(), site.locales(), baseUrl);
  }
}
