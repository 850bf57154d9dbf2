package mx.raldaro.runway.site;

import java.util.Objects;
import java.util.Optional;

import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.Sites;
import mx.raldaro.runway.storage.PathSafety;

import org.springframework.stereotype.Component;

/// The [Sites] service, reading the [SiteStore].
@Component
public class SitesImpl implements Sites {

  private final SiteStore sites;

  /// Creates the service over the store it reads.
  ///
  /// @param sites the site store
  public SitesImpl(SiteStore sites) {
    this.sites = Objects.requireNonNull(sites, "sites");
  }

  @Override
  public Optional<SiteView> find(String siteId) {
    // The id is a filesystem key in the store: an unsafe id (traversal, separators, NUL) is a
    // caller bug, mirrored as an unchecked exception — absence means the tenant is unknown, and
    // an unsafe id is not a tenant id.
    if (siteId == null || !PathSafety.isSafeId(siteId)) {
      throw new IllegalArgumentException("unsafe site id: " + siteId);
    }
    return sites.find(siteId).map(SiteViews::toView);
  }
}
