package mx.raldaro.runway.widget;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.model.WidgetView;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.stereotype.Component;

/**
 * Builds the live widget fragment model: a widget-id → pre-rendered-HTML map for the anchors
 * found in a page's template and its master template.
 *
 * <p>Anchors are read from the rendered page's own HTML ({@link #readTemplate}).
 */
@Component
public class WidgetModelBuilder {

  private static final String TEMPLATES_DIR = "templates";
  private static final String SUFFIX = ".html";

  private final ContentWidgetRegistry registry;
  private final StorageLayout layout;
  private final WidgetInstanceConfigService instanceConfig;

  public WidgetModelBuilder(
      ContentWidgetRegistry registry,
      StorageLayout layout,
      WidgetInstanceConfigService instanceConfig) {
    this.registry = registry;
    this.layout = layout;
    this.instanceConfig = instanceConfig;
  }

  /**
   * Builds the widget map for a rendered page with no query params and an empty path.
   *
   * @param siteId the site
   * @param pageName the rendered page stem
   * @param master the effective master stem (may be {@code null} for none)
   * @param site the site model
   * @param page the page model
   * @param locale the request locale
   * @return widget-id → fragment HTML
   */
  public Map<String, String> build(
      String siteId, String pageName, String master,
      SiteView site, PageMeta page, Locale locale) {
    // Defaults to no query parameters and an empty path.
    return build(siteId, pageName, master, site, page, locale, Map.of(), "");
  }

  /**
   * Same as {@link #build(String, String, String, SiteView, PageMeta, Locale)} with the
   * request's current query params, passed to each widget's view; the path is empty.
   *
   * @param siteId the site
   * @param pageName the rendered page stem
   * @param master the effective master stem (may be {@code null} for none)
   * @param site the site model
   * @param page the page model
   * @param locale the request locale
   * @param query the request's current query params
   * @return widget-id → fragment HTML
   */
  public Map<String, String> build(
      String siteId, String pageName, String master,
      SiteView site, PageMeta page, Locale locale, Map<String, String> query) {
    return build(siteId, pageName, master, site, page, locale, query, "");
  }

  /**
   * Builds the widget map for a rendered page: the page template's widgets first, then the
   * master template's widgets (rendered with the chrome flag set) when the master differs
   * from the page. A master widget replaces a page widget with the same anchor id.
   *
   * @param siteId the site
   * @param pageName the rendered page stem
   * @param master the effective master stem (may be {@code null} for none)
   * @param site the site model
   * @param page the page model
   * @param locale the request locale
   * @param query the request's current query params
   * @param path the rendered content path
   * @return widget-id → fragment HTML
   */
  public Map<String, String> build(
      String siteId, String pageName, String master,
      SiteView site, PageMeta page, Locale locale, Map<String, String> query, String path) {
    // A later put overwrites an earlier one. Because the master pass runs second, a master widget
    // wins over a page widget with the same anchor id.
    Map<String, String> widgets = new HashMap<>();
    addFrom(widgets, siteId, pageName, false, site, page, locale, query, path);
    // A page that is its own master is scanned once, so its anchors are not rendered a second time
    // with chrome set.
    if (master != null && !master.equals(pageName)) {
      addFrom(widgets, siteId, master, true, site, page, locale, query, path);
    }
    return widgets;
  }

  /**
   * Builds a widget map from the master template only, rendered with the chrome flag set.
   *
   * @param siteId the site
   * @param master the effective master stem (may be {@code null}, giving an empty map)
   * @param site the site model
   * @param page the page model
   * @param locale the request locale
   * @param query the request's current query params
   * @param path the rendered content path
   * @return widget-id → fragment HTML
   */
  public Map<String, String> buildForMaster(
      String siteId, String master,
      SiteView site, PageMeta page, Locale locale, Map<String, String> query, String path) {
    Map<String, String> widgets = new HashMap<>();
    if (master != null) {
      addFrom(widgets, siteId, master, true, site, page, locale, query, path);
    }
    return widgets;
  }

  /**
   * Whether the rendered page or its master carries any {@code data-widget} anchor.
   *
   * @param siteId the site
   * @param pageName the page stem
   * @param master the effective master stem (may be {@code null})
   * @return true if any anchor is present
   */
  public boolean hasAnchors(String siteId, String pageName, String master) {
    // Uses the same master-equals-page rule as build, so it is true exactly when build would
    // render at least one anchor.
    return anchoredIn(siteId, pageName) || (master != null && !master.equals(pageName) && anchoredIn(siteId, master));
  }

  private boolean anchoredIn(String siteId, String templateName) {
    if (templateName == null) {
      return false;
    }
    String html = readTemplate(siteId, templateName);
    // A missing template counts as having no anchors.
    return html != null && !WidgetScanner.scan(html).isEmpty();
  }

  private void addFrom(
      Map<String, String> widgets, String siteId, String templateName, boolean chrome,
      SiteView site, PageMeta page, Locale locale, Map<String, String> query, String path) {
    String html = readTemplate(siteId, templateName);
    if (html == null) {
      // An absent template adds nothing. Only a read failure on a file that exists throws.
      return;
    }
    for (WidgetBinding binding : WidgetScanner.scan(html)) {
      // Config is looked up for each binding. Two anchors for the same type and instance share one
      // config but are rendered separately.
      Map<String, Object> config = instanceConfig.config(siteId, binding.type(), binding.instanceId());
      WidgetView view = new WidgetView(
          site, page, locale, binding.instanceId(), chrome, config, query, path);
      // Entries are keyed by anchor id, not by type and instance. Two anchors with the same id in
      // one template leave only the later one.
      widgets.put(binding.anchorId(), registry.render(binding.type(), view).html());
    }
  }

  private String readTemplate(String siteId, String templateName) {
    Path templates = layout.siteDir(siteId).resolve(TEMPLATES_DIR);
    // The stem gets the suffix here, so "home" is read as home.html under the templates directory.
    Path file = PathSafety.resolveConfined(templates, templateName + SUFFIX);
    // A directory or an absent file both yield null, which every caller treats as having no
    // widgets.
    if (!Files.isRegularFile(file)) {
      return null;
    }
    try {
      return Files.readString(file, StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new UncheckedIOException("reading template " + file, ex);
    }
  }
}
