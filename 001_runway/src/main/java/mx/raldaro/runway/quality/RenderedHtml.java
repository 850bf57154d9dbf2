package mx.raldaro.runway.quality;

import java.util.Locale;

import mx.raldaro.runway.spi.model.PageView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Shared helpers for reading a rendered page. The checks inspect the <strong>content
 * region</strong> of {@link PageView#resolvedHtml()} — the {@code <main>} element when present,
 * otherwise the body — cloned and stripped of machine-only elements, so a finding describes what
 * the author published rather than the site chrome.
 */
final class RenderedHtml {

  private RenderedHtml() {}

  /** The full rendered document. */
  static Document parse(PageView view) {
    return Jsoup.parse(view.resolvedHtml());
  }

  /**
   * The content region of {@code doc}: the {@code <main>} element, or the body when there is none.
   * The clone is stripped of {@code <script>}, {@code <style>}, {@code <noscript>} and {@code
   * <template>} so their text never leaks into the readable text.
   */
  static Element contentRegion(Document doc) {
    Element main = doc.selectFirst("main");
    // Cloned so the removal below leaves doc untouched for callers that read the full document.
    Element region = (main != null ? main : doc.body()).clone();
    region.select("script, style, noscript, template").remove();
    return region;
  }

  /**
   * The accessible name of {@code element}: {@code aria-labelledby}'s id reference, then {@code
   * aria-label}, then its text content, then the {@code alt} of a contained image, the {@code
   * title} attribute last.
   */
  static String accessibleName(Element element) {
    // A blank aria-labelledby falls through to aria-label, just like a missing one.
    if (element.hasAttr("aria-labelledby") && !element.attr("aria-labelledby").isBlank()) {
      // The reference holds an id, not the resolved name.
      return element.attr("aria-labelledby");
    }
    String label = element.attr("aria-label").strip();
    if (!label.isEmpty()) {
      return label;
    }
    String text = element.text().strip();
    if (!text.isEmpty()) {
      return text;
    }
    // Images with an empty alt are skipped. The first image with a non-blank alt supplies the
    // name.
    for (Element img : element.select("img[alt]")) {
      String alt = img.attr("alt").strip();
      if (!alt.isEmpty()) {
        return alt;
      }
    }
    // attr yields "" for a missing attribute, so the result is never null. An empty string means
    // no name was found.
    return element.attr("title").strip();
  }

  /**
   * Comparable form of a name: whitespace collapsed, lower-cased and separator-trimmed, so {@code
   * "Ver más →"} and {@code "ver más"} compare as the same label.
   */
  static String normalize(String text) {
    // Locale.ROOT keeps lower-casing independent of the server's default locale.
    String collapsed = text.strip().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    // Trailing marks are stripped first, then leading ones. \p{Punct} covers ASCII only, hence the
    // listed arrows and inverted marks. For example, "¿Más info? →" becomes "más info".
    return collapsed
        .replaceAll("[\\p{Punct}\\s…»›→]+$", "")
        .replaceAll("^[\\p{Punct}\\s«‹←¡¿]+", "");
  }
}
