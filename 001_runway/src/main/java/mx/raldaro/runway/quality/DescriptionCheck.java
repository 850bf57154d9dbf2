/*
 * Grades a page's meta description by its stripped length and returns at most one finding: a
 * warning when it is missing or blank, info when it is short, and a warning when it is long.
 */
package mx.raldaro.runway.quality;

import java.util.List;

import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

import org.springframework.stereotype.Component;

/** The meta description is present and roughly the right length. */
@Component
public class DescriptionCheck implements PageQualityCheck {

    static final int MIN_LENGTH = 50;
    static final int MAX_LENGTH = 160;

    @Override public String key() { return "core.description"; }

    @Override
    public List<Finding> inspect(PageView page) {
        String description = page.page().description();
        if (description == null || description.isBlank()) {
            return List.of(Finding.warning("description.missing",
                    "the page has no meta description"));
        }
        // Stripping ignores whitespace at the ends, so 48 characters plus two trailing spaces
        // counts as 48, which is below MIN_LENGTH and gives the too-short info.
        int length = description.strip().length();
        if (length < MIN_LENGTH) {
            return List.of(Finding.info("description.too-short",
                    "the description is " + length + " characters; "
                            + MIN_LENGTH + "–" + MAX_LENGTH + " works best"));
        }
        // Both bounds pass as equal, so exactly 50 or exactly 160 characters gives no finding.
        if (length > MAX_LENGTH) {
            return List.of(Finding.warning("description.too-long",
                    "the description is " + length + " characters; keep it under " + MAX_LENGTH));
        }
        return List.of();
    }
}
