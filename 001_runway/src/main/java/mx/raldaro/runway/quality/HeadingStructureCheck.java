package mx.raldaro.runway.quality;

import java.util.ArrayList;
import java.util.List;

import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

/**
 * The page has exactly one {@code h1}, and heading levels descend one step at a time.
 *
 * <p>Heading hierarchy is how a screen-reader user navigates a page, jumping from heading
 * to heading. A page that leaps from {@code h1} to {@code h4} is a table of contents with
 * chapters missing.
 *
 * <p>Only the <em>level</em> is checked, never the wording.
 */
@Component
public class HeadingStructureCheck implements PageQualityCheck {

    @Override public String key() { return "core.headings"; }

    @Override
    public List<Finding> inspect(PageView page) {
        var doc = RenderedHtml.parse(page);
        var findings = new ArrayList<Finding>();

        // Counts every h1 in the document. Two h1s give one h1.multiple warning, not one per extra
        // heading.
        int h1 = doc.select("h1").size();
        if (h1 == 0) {
            findings.add(Finding.warning("h1.missing", "the page has no <h1> heading"));
        } else if (h1 > 1) {
            findings.add(Finding.warning("h1.multiple",
                    "the page has " + h1 + " <h1> headings; use one"));
        }

        int previous = 0;
        // select returns headings in document order, so the comparison follows reading order.
        for (Element heading : doc.select("h1, h2, h3, h4, h5, h6")) {
            // Only h1 to h6 are selected here, so the second character is the digit; for example,
            // h3 gives 3.
            int level = heading.tagName().charAt(1) - '0';
            // Only going deeper by more than one level counts, so moving back up, for example h4
            // to h2, is allowed. previous of 0 means the first heading may be at any level.
            if (previous > 0 && level > previous + 1) {
                findings.add(Finding.warning("heading.skipped",
                        "heading levels skip from <h" + previous + "> to <h" + level + ">"));
                break; // only the first skip is reported
            }
            previous = level;
        }
        return findings;
    }
}
