package mx.raldaro.runway.quality;

import java.util.List;

import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

import org.springframework.stereotype.Component;

/**
 * Verifies the page has a title, reporting a missing one as an error and an overlong one as a
 * warning. The title is read from the page model, not from the rendered HTML.
 */
@Component
public class TitlePresenceCheck implements PageQualityCheck {

  /** Titles longer than this get a warning. */
  static final int MAX_LENGTH = 60;

  @Override
  public String key() {
    return "core.title";
  }

  @Override
  public List<Finding> inspect(PageView page) {
    String title = page.page().title();
    // Both null and whitespace-only titles produce an error, which blocks the gate.
    if (title == null || title.isBlank()) {
      return List.of(Finding.error("title.missing", "the page has no title"));
    }
    // Length is measured in UTF-16 chars after stripping. A title of 60 passes and 61 warns.
    int length = title.strip().length();
    if (length > MAX_LENGTH) {
      return List.of(
          Finding.warning(
              "title.too-long",
              "the title is " + length + " characters; keep it under " + MAX_LENGTH));
    }
    return List.of();
  }
}
