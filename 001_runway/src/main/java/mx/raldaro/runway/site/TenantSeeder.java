package mx.raldaro.runway.site;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/// Seeds starter templates into a tenant directory.
///
/// On a [SiteChangedEvent.Kind#CREATED] event this component lays down the chosen seed
/// template's files under the tenant's `templates/`. It never touches a `templates/` directory
/// that already holds `_master.html`, so an existing master is never displaced.
@Component
public class TenantSeeder {

  private static final Logger log = LoggerFactory.getLogger(TenantSeeder.class);

  private static final String TEMPLATES_DIR = "templates";

  private final StorageLayout layout;
  private final SeedTemplateStore seeds;

  /// Creates a seeder over the storage layout and the seed templates it copies from.
  ///
  /// @param layout the storage layout locating each tenant's `templates/`
  /// @param seeds the seed templates the files are copied from
  public TenantSeeder(StorageLayout layout, SeedTemplateStore seeds) {
    this.layout = layout;
    this.seeds = seeds;
  }

  /// Seeds the tenant a [SiteChangedEvent.Kind#CREATED] event names, from that
  /// event's template id.
  ///
  /// @param event the site change
  @EventListener
  @Order(KernelEventOrder.SEED)
  public void onSiteChanged(SiteChangedEvent event) {
    // Only creation seeds; other change kinds leave `templates/` alone.
    if (event.kind() == SiteChangedEvent.Kind.CREATED) {
      seed(event.siteId(), event.templateId());
    }
  }

  /// Seeds the tenant's `templates/` with the default template, unless a master is already in
  /// place. Never throws on a seeding failure; it is logged as a warning.
  ///
  /// @param siteId the site id to seed
  public void seed(String siteId) {
    seed(siteId, "default");
  }

  /// Seeds the tenant's `templates/` with the named template, unless a master is already in
  /// place. A `templateId` the seed store does not hold falls back to the default with a
  /// warning. A write failure is logged as a warning rather than thrown.
  ///
  /// @param siteId the site id to seed
  /// @param templateId the seed template to copy, or `null` for the default
  public void seed(String siteId, String templateId) {
    var templates = layout.siteDir(siteId).resolve(TEMPLATES_DIR);
    // Only `_master.html` guards the directory; any other files already in `templates/` are
    // overwritten below.
    if (Files.exists(templates.resolve("_master.html"))) {
      return; // an existing master is never displaced
    }
    // A null or blank id falls back to the default quietly; an id the seed store lacks falls back
    // with a warning.
    var template = templateId != null && !templateId.isBlank()
        && seeds.templateExists(templateId) ? templateId : "default";
    // Warns only when a non-blank id was actually replaced by the default.
    if (!template.equals(templateId) && templateId != null && !templateId.isBlank()) {
      log.warn("seed template '{}' for site '{}' is unavailable — using the default", templateId, siteId);
    }
    try {
      // A no-op when the directory already exists.
      Files.createDirectories(templates);
      for (var file : SeedTemplateStore.FILES) {
        // `Files.write` with no options creates or truncates, so existing files of the same name
        // are replaced.
        Files.write(templates.resolve(file.name()), seeds.read(template, file.name()));
      }
      log.info("seeded starter templates for site '{}' from template '{}'", siteId, template);
    } catch (IOException | UncheckedIOException e) {
      // A seeding failure must not fail the site's creation.
      log.warn("could not seed starter templates for site '{}' (the site is still usable)", siteId, e);
    }
  }
}
