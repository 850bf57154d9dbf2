/*
 * Turns raw audit filter parameters into a bounded Filter, whose dates become an AuditQuery. The
 * AuditPage returned for that query is rendered either as model attributes for the shared audit
 * table or as a CSV attachment. Both outputs format times and translate actions the same way,
 * through rows and label. Paging, export and reset links are rebuilt from the normalized Filter,
 * so they carry the cleaned values and not the raw request.
 */
package mx.raldaro.runway.console;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.log.AuditPage;
import mx.raldaro.runway.log.AuditQuery;

import org.springframework.context.MessageSource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Shapes audit-log {@link AuditPage pages} for the console tables: the
 * server-rendered table body, the filter form state, and the CSV export.
 */
final class AuditView {

    /** Screen page size. */
    static final int PAGE_SIZE = 100;

    /** Ceiling on rows per export. */
    static final int MAX_EXPORT_ROWS = 10_000;

    /** Ceiling on the page param; larger values are capped. */
    private static final int MAX_PAGE = 10_000;

    /** Ceiling on free-text filter length. */
    private static final int MAX_FILTER_LENGTH = 100;

    /** Rendered label when the entry's zone offset is known. */
    private static final DateTimeFormatter SHOWN_WITH_OFFSET =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss xxx");

    /** Rendered label for rows written without a known offset; no zone is claimed. */
    private static final DateTimeFormatter SHOWN_LEGACY =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** CSV `time` column: a complete ISO-8601 date-time with its offset. */
    private static final DateTimeFormatter CSV_TIME = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    /** One audit row, pre-formatted for the table partial; {@code sortKey} is the
     * ISO time, {@code label} is the translated action. */
    record Row(String time, String sortKey, String actor, String action, String label, String detail) {}

    /** The normalized filter form state. */
    record Filter(String from, String to, String actor, String action, int page) {

        /**
         * Parses the canonical date strings again; an empty string becomes null, which means no
         * bound on that side.
         */
        AuditQuery query() {
            return new AuditQuery(date(from), date(to), actor, action);
        }
    }

    private AuditView() {
    }

    /** Bounds and parses the raw request params into a canonical {@link Filter}.
     * A malformed date is dropped rather than rejected, degrading to "no bound on
     * that side". */
    static Filter filter(String from, String to, String actor, String action, Integer page) {
        LocalDate fromDay = date(from);
        LocalDate toDay = date(to);
        // A from later than to is swapped, so the query still covers the days between the two
        // dates.
        if (fromDay != null && toDay != null && toDay.isBefore(fromDay)) {
            // Normalize a reversed range rather than rendering an empty table.
            LocalDate swap = fromDay;
            fromDay = toDay;
            toDay = swap;
        }
        // Null becomes 0 and other values are clamped to 0..MAX_PAGE: -5 gives 0 and 20000 gives
        // 10000.
        int p = page == null ? 0 : Math.max(0, Math.min(MAX_PAGE, page));
        // Dates are echoed in ISO form, or as empty when missing or unparseable, so the form shows
        // the bounds that were actually applied.
        return new Filter(fromDay == null ? "" : fromDay.toString(),
                toDay == null ? "" : toDay.toString(),
                clip(actor), clip(action), p);
    }

    private static LocalDate date(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Surrounding whitespace is stripped first, and only the ISO yyyy-MM-dd form parses.
            return LocalDate.parse(value.strip());
        } catch (DateTimeParseException e) {
            return null;  // degrade gracefully; see filter(...) javadoc
        }
    }

    private static String clip(String value) {
        if (value == null) {
            return "";
        }
        String s = value.strip();
        // Stripping happens before the cut, so a long value keeps its first 100 characters after
        // trimming.
        return s.length() > MAX_FILTER_LENGTH ? s.substring(0, MAX_FILTER_LENGTH) : s;
    }

    /** Places the audit-table view data plus the filter echo and derived
     * next/prev/export/reset urls onto {@code model}. */
    static void populate(Model model, AuditPage page, Filter filter, String basePath,
                         String csvPath, String titleKey, String tableKey,
                         MessageSource messages, Locale locale) {
        model.addAttribute("auditTitleKey", titleKey);
        model.addAttribute("auditTableKey", tableKey);
        model.addAttribute("auditRows", rows(page.rows(), messages, locale));
        model.addAttribute("auditFilter", filter);
        // Filter pages are zero-based, and the displayed number adds one.
        model.addAttribute("auditPageNumber", filter.page() + 1);
        model.addAttribute("auditPrevUrl", filter.page() > 0
                ? url(basePath, filter, filter.page() - 1) : null);
        // "More rows exist" on the NEXT page, not a total.
        model.addAttribute("auditNextUrl", page.hasMore()
                ? url(basePath, filter, filter.page() + 1) : null);
        // Page -1 leaves out the page parameter, so the export link carries only the filters.
        model.addAttribute("auditCsvUrl", url(csvPath, filter, -1));
        model.addAttribute("auditResetUrl", basePath);
        model.addAttribute("auditTruncated", page.truncated());
        model.addAttribute("auditScanned", page.scanned());
        model.addAttribute("auditPageSize", PAGE_SIZE);
        model.addAttribute("auditMaxExport", MAX_EXPORT_ROWS);
    }

    static List<Row> rows(List<mx.raldaro.runway.log.AuditEntry> entries,
                          MessageSource messages, Locale locale) {
        List<Row> rows = new ArrayList<>(entries.size());
        for (mx.raldaro.runway.log.AuditEntry e : entries) {
            // Label a row's time with its own offset when it was captured with one;
            // the sort key always carries the full offset.
            String shown = (e.offsetKnown() ? SHOWN_WITH_OFFSET : SHOWN_LEGACY).format(e.time());
            // The sortKey and the CSV time column use the same full ISO offset format, whatever
            // label is shown.
            rows.add(new Row(shown, CSV_TIME.format(e.time()), e.actor(), e.action(),
                    label(e.action(), messages, locale), e.detail()));
        }
        return rows;
    }

    /** The action's i18n label, looked up by the part before any {@code :}
     * qualifier, falling back to the raw action itself. */
    static String label(String action, MessageSource messages, Locale locale) {
        if (action == null || action.isBlank()) {
            return "";
        }
        int colon = action.indexOf(':');
        // Because the test is colon > 0, a leading colon keeps the whole action. "login:failed"
        // looks up op.audit.action.login, and the raw action is the default text.
        String base = colon > 0 ? action.substring(0, colon) : action;
        return messages.getMessage("op.audit.action." + base, null, action, locale);
    }

    private static String url(String path, Filter filter, int page) {
        UriComponentsBuilder b = UriComponentsBuilder.fromPath(path);
        if (!filter.from().isEmpty()) {
            // Dates are already ISO strings with nothing that needs escaping, so they are added
            // literally.
            b.queryParam("from", filter.from());
        }
        if (!filter.to().isEmpty()) {
            b.queryParam("to", filter.to());
        }
        if (!filter.actor().isEmpty()) {
            // Free-text values are added as template variables and expanded after encode(), so
            // characters such as & or = in an actor are percent-encoded as data instead of
            // splitting the query.
            b.queryParam("actor", "{actor}");
        }
        if (!filter.action().isEmpty()) {
            b.queryParam("action", "{action}");
        }
        if (page > 0) {
            b.queryParam("page", page);
        }
        return b.encode()
                .buildAndExpand(Map.of("actor", filter.actor(), "action", filter.action()))
                .toUriString();
    }

    /** Renders the page's rows as a BOM-prefixed, RFC 4180-escaped CSV download.
     * Both the translated {@code action} label and the raw value are exported. */
    static ResponseEntity<byte[]> csv(AuditPage page, String filename,
                                      MessageSource messages, Locale locale) {
        // Pre-sizes the buffer at roughly 96 characters per row; the builder grows if rows are
        // longer.
        StringBuilder out = new StringBuilder(64 + page.rows().size() * 96);
        out.append('\ufeff');  // BOM, for Excel
        appendRow(out, "time", "actor", "action", "label", "detail");
        for (mx.raldaro.runway.log.AuditEntry e : page.rows()) {
            appendRow(out, CSV_TIME.format(e.time()), e.actor(), e.action(),
                    label(e.action(), messages, locale), e.detail());
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(new MediaType("text", "csv", StandardCharsets.UTF_8));
        headers.setContentDisposition(ContentDisposition.attachment().filename(filename).build());
        headers.setCacheControl("no-store");
        if (page.hasMore() || page.truncated()) {
            // Flags an export that does not cover the whole result set.
            headers.add("X-Runway-Audit-Incomplete", "true");
        }
        // The body is the whole text as UTF-8 bytes, BOM included, which matches the charset
        // declared in the content type.
        return ResponseEntity.ok()
                .headers(headers)
                .body(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** RFC 4180 field escaping plus a formula guard (CSV injection). */
    private static void appendRow(StringBuilder out, String... cells) {
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            // Every cell is quoted, and inner quotes are doubled after the formula guard: a"b
            // becomes "a""b" and =1 becomes "'=1".
            out.append('"').append(csvSafe(cells[i]).replace("\"", "\"\"")).append('"');
        }
        out.append("\r\n");
    }

    /** Prefixes {@code '} to any cell whose first character a spreadsheet would
     * evaluate as a formula ({@code =}, {@code +}, {@code -}, {@code @}, tab,
     * carriage return); a null or empty cell becomes empty. */
    static String csvSafe(String cell) {
        if (cell == null || cell.isEmpty()) {
            return "";
        }
        char first = cell.charAt(0);
        // Only the first character is checked, so a detail such as "-5" is exported as "'-5" and
        // read as text.
        if (first == '=' || first == '+' || first == '-' || first == '@'
                || first == '\t' || first == '\r') {
            return "'" + cell;
        }
        return cell;
    }
}
