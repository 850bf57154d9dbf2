package mx.raldaro.runway.widget;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.stereotype.Component;

/**
 * Derives a site's placed widget instances by scanning its templates' anchors —
 * grouped by instance, tracking which templates each instance is placed on.
 * Pure derived state: nothing is persisted.
 */
@Component
public class WidgetInstanceDiscovery {

  private static final String TEMPLATES_DIR = "templates";
  private static final String SUFFIX = ".html";

  private final StorageLayout layout;

  public WidgetInstanceDiscovery(StorageLayout layout) {
    this.layout = layout;
  }

  /**
   * One placed instance of a widget.
   *
   * @param type the widget type
   * @param instance the instance id
   * @param templates the templates (page stems) carrying an anchor, in sorted order
   */
  public record PlacedWidget(String type, String instance, List<String> templates) {

    /** The composite key, {@code type/instance}. */
    public String key() {
      return type + "/" + instance;
    }
  }

  /**
   * Every distinct widget instance placed on the site, with its carrying templates.
   *
   * @param siteId the site
   * @return placed instances, sorted by type then instance; empty if none
   */
  public List<PlacedWidget> discover(String siteId) {
    // A site with no templates directory yields an empty list rather than an error.
    Path templatesDir = layout.siteDir(siteId).resolve(TEMPLATES_DIR);
    if (!Files.isDirectory(templatesDir)) {
      return List.of();
    }
    // keyed by the binding's data-widget value; templates per key kept sorted via TreeSet
    Map<String, TreeSet<String>> byKey = new LinkedHashMap<>();
    // Only the first binding seen for a key supplies its type and instance. Files are visited in
    // file-name order, so the same binding is chosen on every run.
    Map<String, String[]> parts = new LinkedHashMap<>(); // key -> {type, instance}
    try (Stream<Path> files = Files.list(templatesDir)) {
      files.filter(Files::isRegularFile)
          .filter(p -> p.getFileName().toString().endsWith(SUFFIX))
          .sorted(Comparator.comparing(p -> p.getFileName().toString()))
          .forEach(p -> scanInto(p, byKey, parts));
    } catch (IOException e) {
      // A listing failure aborts the whole discovery, whereas a single unreadable template is only
      // skipped in scanInto.
      throw new UncheckedIOException("listing templates for site " + siteId, e);
    }
    List<PlacedWidget> out = new ArrayList<>(byKey.size());
    parts.forEach((key, typeAndInstance) -> out.add(new PlacedWidget(typeAndInstance[0], typeAndInstance[1], List.copyOf(byKey.get(key)))));
    // Sorted here because byKey and parts iterate in first-seen order, not by type and instance.
    out.sort(Comparator.comparing(PlacedWidget::type).thenComparing(PlacedWidget::instance));
    return out;
  }

  private void scanInto(
      Path template, Map<String, TreeSet<String>> byKey, Map<String, String[]> parts) {
    String name = template.getFileName().toString();
    // Only names ending in ".html" reach here, so the cut never underflows: "about.html" gives
    // "about".
    String base = name.substring(0, name.length() - SUFFIX.length());
    String html;
    try {
      html = Files.readString(template, StandardCharsets.UTF_8);
    } catch (IOException e) {
      // An unreadable template contributes no instances, and the scan of the other templates
      // continues.
      return;
    }
    for (WidgetBinding binding : WidgetScanner.scan(html)) {
      String key = binding.dataWidget();
      // The TreeSet collapses repeated anchors on one template, so each page stem is listed once
      // per key.
      byKey.computeIfAbsent(key, k -> new TreeSet<>()).add(base);
      parts.putIfAbsent(key, new String[] {binding.type(), binding.instanceId()});
    }
  }
}
