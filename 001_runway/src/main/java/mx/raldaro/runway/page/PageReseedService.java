package mx.raldaro.runway.page;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Range;
import org.jsoup.parser.Parser;
import org.springframework.stereotype.Component;

/**
 * Re-merges a page's body against its current master: the page's literal {@code <head>} and seam elements
 * ({@code #site-header}, {@code #site-footer}, {@code #site-scripts}) are replaced by the master's current ones.
 *
 * <p>Every region is located by its source range and spliced literally, so everything else in the page source
 * survives byte-for-byte. Regions that overlap {@code #content}, implicit (parser-synthesized) elements, and
 * duplicated seam ids are left untouched.</p>
 */
@Component
public class PageReseedService {

    /** The master seam regions that are refreshed from the master. */
    private static final List<String> SEAM_IDS = List.of("site-header", "site-footer", "site-scripts");

    private final MasterTemplates masters;

    public PageReseedService(final MasterTemplates masters) {
        this.masters = masters;
    }

    /**
     * Reseeds one page body against its master.
     *
     * @param siteId the tenancy id
     * @param page   the page
     * @param body   the page's stored HTML source
     * @return the merged HTML, or {@link Optional#empty} when the merge changes nothing
     * @throws PageAuthoringException reason "missing-master" when the page's master does not exist
     */
    public Optional<String> reseeded(final String siteId, final Page page, final String body) {
        // A missing master throws before any parsing happens.
        final var masterHtml = masters.readHtml(siteId, page.template())
                .orElseThrow(() -> new PageAuthoringException(
                        "missing-master", "the master '" + page.template() + "' does not exist"));
        final var merged = merge(body, masterHtml);
        // An empty result tells callers that nothing changed and the stored body need not be
        // rewritten.
        return merged.equals(body) ? Optional.empty() : Optional.of(merged);
    }

    /**
     * Splices the master's head and seam elements into the page source. Splices are applied in descending start
     * order so earlier offsets stay valid. Returns {@code pageHtml} unchanged when nothing is spliced.
     */
    static String merge(final String pageHtml, final String masterHtml) {
        // Only the page needs source positions. The master is read only through outerHtml, so it
        // is parsed without tracking.
        final var page = Jsoup.parse(pageHtml, "", Parser.htmlParser().setTrackPosition(true));
        final var master = Jsoup.parse(masterHtml);
        // Anything overlapping the page's own content is left alone.
        final var contentRange = literalRange(page.getElementById("content"));
        // The head is spliced only when it is literal in the source and disjoint from #content.
        final var headRange = literalRange(page.head());
        final List<Splice> splices = new ArrayList<>();
        final var masterHead = master.head();
        // An empty master head is not spliced, which keeps the page's head from being wiped.
        // headRange is null when the page has no literal head tags.
        if (headRange != null && masterHead != null && masterHead.childNodeSize() > 0
                && !overlaps(headRange, contentRange)) {
            splices.add(new Splice(headRange[0], headRange[1], masterHead.outerHtml()));
        }
        for (final var id : SEAM_IDS) {
            // A duplicated seam id is ambiguous, so that seam is left as it is.
            if (isDuplicateId(page, id)) {
                continue;
            }
            final var pageSeam = page.getElementById(id);
            final var masterSeam = master.getElementById(id);
            // A seam absent from the master leaves the page's copy unchanged.
            if (masterSeam == null) {
                continue;
            }
            final var range = literalRange(pageSeam);
            // A seam missing from the page has a null range and is skipped. Seams inside the head
            // are skipped too, since the head splice already replaces them, as are seams overlapping
            // a seam already spliced.
            if (range != null && !overlaps(range, contentRange) && !overlaps(range, headRange)
                    && splices.stream().noneMatch(s -> overlaps(range, new int[]{s.start, s.end}))) {
                splices.add(new Splice(range[0], range[1], masterSeam.outerHtml()));
            }
        }
        if (splices.isEmpty()) {
            return pageHtml;
        }
        // Applying later splices first keeps earlier offsets valid. With splices at [10,20) and
        // [50,60), replacing [10,20) with 30 characters first would move the second region to
        // [70,80).
        splices.sort(Comparator.<Splice>comparingInt(s -> s.start).reversed());
        final var out = new StringBuilder(pageHtml);
        for (final var splice : splices) {
            out.replace(splice.start, splice.end, splice.replacement);
        }
        return out.toString();
    }

    /** The element's source range as {@code [startOfOpenTag, endOfCloseTag]}, or {@code null} when either tag is
     *  implicit or untracked. */
    private static int[] literalRange(final Element element) {
        if (element == null) {
            return null;
        }
        final Range start = element.sourceRange();
        final Range end = element.endSourceRange();
        // Implicit tags are ones the parser synthesized, such as a head with no literal tag; they
        // have no source text to replace.
        return start.isTracked() && !start.isImplicit() && end.isTracked() && !end.isImplicit()
                ? new int[]{start.start().pos(), end.end().pos()} : null;
    }

    private static boolean overlaps(final int[] a, final int[] b) {
        // Ranges are half-open, so [0,5) and [5,9) only touch and do not overlap. A null range
        // never overlaps anything.
        return a != null && b != null && a[0] < b[1] && b[0] < a[1];
    }

    /** {@code true} when more than one element carries {@code id}. */
    private static boolean isDuplicateId(final Document doc, final String id) {
        return doc.getElementsByAttributeValue("id", id).size() > 1;
    }

    /** One literal replacement: characters {@code [start, end)} swapped for {@code replacement}. */
    private record Splice(int start, int end, String replacement) {
    }
}
