package mx.raldaro.runway.site;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.platform.PlatformSettings;
import mx.raldaro.runway.platform.PlatformSettingsStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Keeps the platform settings consistent with the site registry when a site is deleted: clears any
 * per-site <strong>quota override</strong>, any <strong>storage-ceiling</strong> override, and the
 * catch-all default site id if it pointed at the deleted site, so the platform settings keep no
 * dangling reference to it. Runs late among the listeners of the event.
 */
@Component
public class DefaultSiteMaintenance {

  private static final Logger log = LoggerFactory.getLogger(DefaultSiteMaintenance.class);

  private final PlatformSettingsStore platform;

  public DefaultSiteMaintenance(PlatformSettingsStore platform) {
    this.platform = Objects.requireNonNull(platform, "platform");
  }

  @EventListener
  @Order(KernelEventOrder.KERNEL_LATE)
  public void onSiteChanged(SiteChangedEvent event) {
    if (event.kind() != SiteChangedEvent.Kind.DELETED) {
      return;
    }
    // The flag is set inside the update function and read after it returns, so the warning is
    // logged outside the update and only when the default was actually cleared.
    AtomicBoolean wasDefault = new AtomicBoolean();
    platform.update(current -> {
      PlatformSettings next = current;
      // Each override is removed only when present, so deleting a site with no entries hands back
      // the current settings object unchanged.
      if (next.siteQuotas().containsKey(event.siteId())) {
        next = next.withSiteQuota(event.siteId(), null);
      }
      if (next.siteStorageCeilings().containsKey(event.siteId())) {
        next = next.withSiteStorageCeiling(event.siteId(), null);
      }
      if (isDefault(next, event.siteId())) {
        next = next.withDefaultSiteId(null);
        wasDefault.set(true);
      }
      return next;
    });
    if (wasDefault.get()) {
      log.warn("cleared the catch-all default site '{}' — it was deleted; "
          + "unmatched hosts now 404 until a new default is set", event.siteId());
    }
  }

  private static boolean isDefault(PlatformSettings settings, String siteId) {
    // Exact, case-sensitive match. An unset default never matches.
    return settings.defaultSite().filter(id -> id.equals(siteId)).isPresent();
  }
}
