package mx.raldaro.runway.page;

import java.util.ArrayList;
import java.util.List;

/**
 * New-page scaffolds: a skeleton page body plus its Thymeleaf decoupled-logic sidecar, built from the seams the
 * target master declares.
 */
public final class PageScaffold {

    private PageScaffold() {
    }

    /**
     * A scaffolded page body paired with its {@code thlogic} sidecar.
     *
     * @param html  the scaffolded page body
     * @param thxml the decoupled-logic sidecar
     */
    public record Scaffold(String html, String thxml) {
    }

    /** The body seams a page may carry — the skeleton renders exactly the ones the master declares. */
    private static final String[] BODY_SEAMS = {"site-header", "site-footer", "site-scripts"};

    /**
     * A default "New page" scaffold over {@code masterHtml}.
     */
    public static Scaffold fromMaster(final String masterHtml) {
        return fromMaster(masterHtml, "New page",
                "  <h1>New page</h1>\n  <p>Replace this with your content.</p>\n");
    }

    /**
     * A scaffold with the given title and {@code <main>} content; the head and every seam present in the master
     * are replaced from the master.
     */
    public static Scaffold fromMaster(final String masterHtml, final String title, final String content) {
        // A null master yields no body seams, but the head replacement is still emitted.
        final var html = masterHtml == null ? "" : masterHtml;
        final List<String> bodySeams = new ArrayList<>();
        for (final var seam : BODY_SEAMS) {
            // Detection is a literal text search, so an id inside a comment or script counts.
            // Other spellings, such as spaces around "=", are missed.
            if (hasId(html, seam)) {
                bodySeams.add(seam);
            }
        }
        final var body = new StringBuilder()
                .append("<!DOCTYPE html>\n<html>\n<head>\n<title>").append(title).append("</title>\n</head>\n<body>\n");
        final var logic = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<thlogic>\n")
                .append("  <attr sel=\"head\" th:replace=\"~{${master} :: head}\"/>\n");
        if (bodySeams.contains("site-header")) {
            // The seam elements are emitted empty; the sidecar replaces each one from the master.
            body.append("<header id=\"site-header\"></header>\n");
            logic.append("  <attr sel=\"#site-header\" th:replace=\"~{${master} :: #site-header}\"/>\n");
        }
        // The page's own content sits in #content between the header and footer seams.
        body.append("<main id=\"content\">\n").append(content).append("</main>\n");
        if (bodySeams.contains("site-footer")) {
            body.append("<footer id=\"site-footer\"></footer>\n");
            logic.append("  <attr sel=\"#site-footer\" th:replace=\"~{${master} :: #site-footer}\"/>\n");
        }
        if (bodySeams.contains("site-scripts")) {
            body.append("<div id=\"site-scripts\"></div>\n");
            logic.append("  <attr sel=\"#site-scripts\" th:replace=\"~{${master} :: #site-scripts}\"/>\n");
        }
        body.append("</body>\n</html>\n");
        logic.append("</thlogic>\n");
        return new Scaffold(body.toString(), logic.toString());
    }

    /**
     * A complete standalone HTML5 page with no master.
     */
    public static String standalone() {
        // The standalone page has no seams and no #content id, so no master is involved in
        // rendering it.
        return """
                <!DOCTYPE html>
                <html lang="en">
                <head>
                <meta charset="utf-8">
                <title>New page</title>
                </head>
                <body>
                <main>
                  <h1>New page</h1>
                  <p>Replace this with your content.</p>
                </main>
                </body>
                </html>
                """;
    }

    /**
     * Seam presence by literal {@code id="…"} or {@code id='…'} attribute text.
     */
    private static boolean hasId(final String html, final String id) {
        return html.contains("id=\"" + id + "\"") || html.contains("id='" + id + "'");
    }
}
