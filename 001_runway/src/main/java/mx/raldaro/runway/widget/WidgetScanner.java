package mx.raldaro.runway.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds widget anchors in template HTML — the shared anchor scan.
 *
 * <p>An anchor is an opening tag carrying a {@code data-widget="{type}/{id}"} attribute and a
 * safe-slug {@code id} attribute; the {@code id} becomes the anchor id.
 *
 * <p>Stateless; safe for concurrent use across threads.
 */
public final class WidgetScanner {

  private static final String SLUG = "[A-Za-z0-9_-]+";

  /** An opening tag carrying a {@code data-widget} value. */
  private static final Pattern WIDGET_TAG = Pattern.compile(
      "<[a-zA-Z][^<>]*\\bdata-widget\\s*=\\s*\"([^\"]*)\"[^<>]*>");

  /** The {@code id} attribute. */
  private static final Pattern ID_ATTR = Pattern.compile("\\bid\\s*=\\s*\"([^\"]*)\"");

  /** A {@code {type}/{id}} value, capturing type and id. */
  private static final Pattern DATA_WIDGET_VALUE = Pattern.compile("(" + SLUG + ")/(" + SLUG + ")");

  /** The safe-slug form an {@code id} must match to become an anchor id. */
  private static final Pattern SAFE_ID = Pattern.compile(SLUG);

  private WidgetScanner() {}

  /**
   * Scans template HTML for valid {@code data-widget="{type}/{id}"} anchors.
   *
   * @param html rendered template source; may be {@code null} or empty
   * @return the bindings found, in document order; empty if none
   */
  public static List<WidgetBinding> scan(String html) {
    // A new, mutable list is returned on every call, including the empty case.
    List<WidgetBinding> bindings = new ArrayList<>();
    if (html == null || html.isEmpty()) {
      return bindings;
    }
    Matcher tag = WIDGET_TAG.matcher(html);
    // The tag pattern excludes '<' and '>' inside a match, so one match never spans two tags. Only
    // double-quoted data-widget values are recognised.
    while (tag.find()) {
      // The value is trimmed first, so data-widget=" gallery/home-1 " still binds.
      String value = tag.group(1).trim();
      String tagText = tag.group();
      // The id is searched only within this tag's own text, and its first match is used.
      Matcher idMatcher = ID_ATTR.matcher(tagText);
      if (!idMatcher.find()) {
        continue; // no id ⇒ not an anchor
      }
      String anchorId = idMatcher.group(1).trim();
      if (!SAFE_ID.matcher(anchorId).matches()) {
        continue; // invalid id ⇒ not an addressable anchor
      }
      // The whole value must be exactly two slugs. "gallery/home-1" gives type "gallery" and
      // instance "home-1"; "a/b/c" or "gallery/" is skipped.
      Matcher valueMatcher = DATA_WIDGET_VALUE.matcher(value);
      if (!valueMatcher.matches()) {
        continue;
      }
      bindings.add(
          new WidgetBinding(anchorId, valueMatcher.group(1), valueMatcher.group(2)));
    }
    return bindings;
  }
}
