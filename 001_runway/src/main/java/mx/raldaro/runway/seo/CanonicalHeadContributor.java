package mx.raldaro.runway.seo;

import java.util.ArrayList;
import java.util.List;

import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.model.Alternate;
import mx.raldaro.runway.spi.model.HeadContext;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Appends the robots {@code <meta>} (when the context or page asks for one),
 * the canonical {@code <link>} and the hreflang alternate {@code <link>}s
 * taken from the context.
 */
@Component
@Order(80)
public class CanonicalHeadContributor implements HeadContributor {

    @Override
    public String key() {
        return "runway-core-canonical";
    }

    @Override
    public String render(final HeadContext context) {
        final StringBuilder out = new StringBuilder();

        // robots directives: the document is noindex, or the page opted out of snippets.
        final List<String> robots = new ArrayList<>(2);
        // When both apply they share one tag, giving content="noindex, follow, nosnippet".
        if (context.noindex()) {
            // "follow" keeps the link graph discoverable even while the page is hidden
            // from the index.
            robots.add("noindex, follow");
        }
        if (context.page() != null && context.page().nosnippet()) {
            robots.add("nosnippet");
        }
        if (!robots.isEmpty()) {
            // The robots tokens are fixed literals, so they are not escaped.
            append(out, "<meta name=\"robots\" content=\""
                    + String.join(", ", robots) + "\">");
        }

        // canonical URL
        if (context.canonical() != null && !context.canonical().isBlank()) {
            append(out, "<link rel=\"canonical\" href=\""
                    + escapeAttribute(context.canonical()) + "\">");
        }

        // hreflang alternates
        for (final Alternate alternate : context.alternates()) {
            // Alternates are written in context order, and x-default always comes after them.
            append(out, "<link rel=\"alternate\" hreflang=\""
                    + escapeAttribute(alternate.hreflang())
                    + "\" href=\"" + escapeAttribute(alternate.url()) + "\">");
        }
        // A null or blank x-default is omitted entirely.
        if (context.xDefault() != null && !context.xDefault().isBlank()) {
            append(out, "<link rel=\"alternate\" hreflang=\"x-default\" href=\""
                    + escapeAttribute(context.xDefault()) + "\">");
        }
        return out.toString();
    }

    /** Newline-joins the fragments without adding a trailing newline. */
    private static void append(final StringBuilder out, final String markup) {
        // The first fragment gets no leading newline, and an empty context renders "".
        if (out.length() > 0) {
            out.append('\n');
        }
        out.append(markup);
    }

    /** The four characters with meaning inside a double-quoted attribute, escaped; the rest as-is. */
    private static String escapeAttribute(final String value) {
        // Single quotes pass through unchanged. Every attribute built in this class is
        // double-quoted.
        final StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
