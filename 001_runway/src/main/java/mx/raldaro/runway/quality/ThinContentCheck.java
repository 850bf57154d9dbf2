package mx.raldaro.runway.quality;

import java.util.List;

import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

import org.springframework.stereotype.Component;

/**
 * Flags a page with too little authored text. This is an informational note only, never a stop.
 */
@Component
public class ThinContentCheck implements PageQualityCheck {

  /** Below this many words of authored text the page is considered thin. */
  static final int MIN_WORDS = 150;

  @Override
  public String key() {
    return "core.content";
  }

  @Override
  public List<Finding> inspect(PageView page) {
    String text = RenderedHtml.contentRegion(RenderedHtml.parse(page)).text();
    int words = countWords(text);
    // Only an info finding is produced, so the quality gate never blocks on word count.
    if (words < MIN_WORDS) {
      return List.of(
          Finding.info(
              "content.thin",
              "the page has " + words + " words of content; under " + MIN_WORDS + " may be too thin"));
    }
    return List.of();
  }

  /** Whitespace-separated tokens that carry at least one letter or digit. */
  static int countWords(String text) {
    int count = 0;
    // Blank text strips to "", and split returns [""]. That token has no letter, so the count is
    // 0.
    for (String token : text.strip().split("\\s+")) {
      // Tokens made only of punctuation, such as "—" or "|", are not counted. "3.5" counts as one
      // word. Code points keep supplementary letters whole.
      if (token.codePoints().anyMatch(Character::isLetterOrDigit)) {
        count++;
      }
    }
    return count;
  }
}
