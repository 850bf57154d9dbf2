package mx.raldaro.runway.quality;

import java.util.List;

import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

/**
 * Every image has an {@code alt} attribute — and the check is for the attribute, not its content.
 *
 * <p>Whether an {@code alt} text <em>describes</em> the image is a judgment; a missing
 * {@code alt} is not. An empty {@code alt=""} passes, because it is the markup for a
 * decorative image.
 */
@Component
public class ImageAltCheck implements PageQualityCheck {

    @Override public String key() { return "core.images"; }

    @Override
    public List<Finding> inspect(PageView page) {
        var doc = RenderedHtml.parse(page);
        int missing = 0;
        String firstSource = null;
        // The selector matches only images without the attribute, so alt="" is never selected and
        // passes.
        for (Element img : doc.select("img:not([alt])")) {
            // Images hidden from assistive technology or marked decorative need no alt.
            if ("true".equalsIgnoreCase(img.attr("aria-hidden").strip())
                    || "presentation".equalsIgnoreCase(img.attr("role").strip())
                    || "none".equalsIgnoreCase(img.attr("role").strip())) continue;
            missing++;
            // attr returns an empty string when src is absent, so the message can name an empty
            // first source.
            if (firstSource == null) firstSource = img.attr("src");
        }
        if (missing == 0) return List.of();
        // All offending images produce one error with a count, rather than one finding per image.
        return List.of(Finding.error("img.alt-missing",
                missing + " image(s) have no alt attribute (first: " + firstSource + ")"));
    }
}
