package mx.raldaro.runway.quality;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

/**
 * Links say where they go — or what they do.
 *
 * <p>A link's accessible name is the whole of its label for a screen-reader user, who may hear
 * each link on its own. A link with no name is reported as a warning.
 *
 * <p>A generic name ("click here", "read more") is reported only as info, because the
 * surrounding sentence may still make the link's purpose clear, and that context is not
 * checked here.
 */
@Component
public class LinkTextCheck implements PageQualityCheck {

    /** Names that label nothing, in English, Spanish and French. */
    static final Set<String> GENERIC = Set.of(
            // en
            "click here", "click", "here", "read more", "more", "learn more",
            "more info", "this", "link", "this link", "go", "continue",
            // es
            "aquí", "aqui", "haz clic aquí", "haga clic aquí", "clic aquí",
                    "click aquí", "pulsa aquí", "pincha aquí",
                    "leer más", "más", "mas", "ver más", "saber más",
                    "más información", "este enlace", "enlace",
            // fr
            "ici", "cliquez ici", "en savoir plus", "lire la suite",
                    "plus", "ce lien", "lien")
                    ;

    @Override public String key() { return "core.links"; }

    @Override
    public List<Finding> inspect(PageView page) {
        var doc = RenderedHtml.parse(page);
        int empty = 0;
        int generic = 0;
        String firstGeneric = null;

        // Only anchors with an href are checked. An anchor without one is neither empty nor
        // generic here.
        for (Element link : doc.select("a[href]")) {
            String name = RenderedHtml.accessibleName(link);
            // A blank name counts as empty and skips the generic test.
            if (name.isBlank()) {
                empty++;
                continue;
            }
            // Matching happens after RenderedHtml.normalize, so entries in GENERIC match only if
            // they are already in that normalized form.
            if (GENERIC.contains(RenderedHtml.normalize(name))) {
                generic++;
                // Keeps the first generic name as the page shows it, stripped but not normalized,
                // for the message.
                if (firstGeneric == null) firstGeneric = name.strip();
            }
        }

        var findings = new ArrayList<Finding>(2);
        if (empty > 0) {
            findings.add(Finding.warning("link.empty",
                    empty + " link(s) have no text a screen reader can announce"));
        }
        if (generic > 0) {
            // Generic text is only info, whereas empty links above are a warning.
            findings.add(Finding.info("link.generic",
                    generic + " link(s) use generic text such as \"" + firstGeneric + "\""));
        }
        return findings;
    }
}
