package mx.raldaro.runway.plugin;

/**
 * Makes {@code ${...}} placeholders in text print literally by escaping them
 * with a backslash.
 */
public final class PlaceholderText {

  private static final String PREFIX = "${";

  private PlaceholderText() {
  }

  /**
   * Puts a backslash before every {@code ${} of {@code text} that is closed
   * by a later {@code }}. Text without {@code ${}, and {@code null}, is
   * returned unchanged.
   */
  public static String literal(String text) {
    if (text == null || !text.contains(PREFIX)) {
      return text;
    }
    StringBuilder out = new StringBuilder(text.length() + 8);
    int from = 0;
    // Searching resumes after each "${". For example, "${a} ${b" becomes "\${a} ${b", and the
    // unclosed "${b" stays literal.
    for (int at = text.indexOf(PREFIX); at >= 0; at = text.indexOf(PREFIX, at + PREFIX.length())) {
      if (closes(text, at)) {
        out.append(text, from, at).append('\\');
        // from stays on "${" so the next copied slice starts with it, right after the backslash.
        from = at;
      }
    }
    return out.append(text, from, text.length()).toString();
  }

  /**
   * True when a later {@code }} closes the {@code ${} at {@code start},
   * counting nested braces.
   */
  private static boolean closes(String text, int start) {
    // With nesting, "${x ${y}}" closes at the last brace, and both openings are escaped: "\${x
    // \${y}}".
    int nested = 0;
    for (int i = start + PREFIX.length(); i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '}') {
        if (nested == 0) {
          return true;
        }
        nested--;
      } else if (c == '{') {
        nested++;
      }
    }
    return false;
  }
}
