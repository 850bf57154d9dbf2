package mx.raldaro.runway.log;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Ticker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Read-only analysis of a site's own access logs: the most-visited pages and the most-requested missing paths
 * over a period. It scans the site's access log day files and stays within the site's retention.
 *
 * <p>A page view is a successful GET for an HTML-like page; the heuristic is in {@link #isPageLike(String)}.
 */
@Service
public class SiteInsightsService {

    private static final Logger log = LoggerFactory.getLogger(SiteInsightsService.class);

    /** Periods the view offers, by number of days. */
    public static final List<Integer> PERIODS = List.of(7, 30);

    public static final int DEFAULT_PERIOD = 7;

    /** Rows returned per table. */
    public static final int TOP_N = 50;

    /** A path is truncated to this length before it is used as a tally key. */
    public static final int MAX_KEY_CHARS = 512;

    /** Lines longer than this are skipped, not stored. */
    static final int MAX_LINE_BYTES = 8 * 1024;

    /** Cap on lines read per report; reaching it is reported as {@code lineCapReached}. */
    static final long DEFAULT_MAX_LINES = 2_000_000L;

    /** Distinct paths kept per tally. Beyond this the least-visited entries are dropped, and the report is
     *  marked approximate. */
    static final int DEFAULT_MAX_DISTINCT = 5_000;

    /** How long a computed report is reused. */
    static final Duration DEFAULT_TTL = Duration.ofSeconds(60);

    /** Paths that are request machinery rather than navigation: the site's own control endpoints, the app,
     *  actuator, icons and well-known probes. */
    private static final List<String> EXCLUDED_PREFIXES = List.of(
            "/__", "/app/", "/actuator", "/favicon", "/apple-touch-icon", "/.well-known/");

    private final SiteLogService logs;
    private final SiteLogConfigService configs;
    private final LogProperties props;
    private final Clock clock;
    private final long maxLines;
    private final int maxDistinct;
    private final Cache<CacheKey, Report> cache;

    @Autowired
    public SiteInsightsService(SiteLogService logs, SiteLogConfigService configs, LogProperties props) {
        this(logs, configs, props, Clock.system(SiteLogService.zone()),
                DEFAULT_MAX_LINES, DEFAULT_MAX_DISTINCT, DEFAULT_TTL, Ticker.systemTicker());
    }

    SiteInsightsService(SiteLogService logs, SiteLogConfigService configs, LogProperties props, Clock clock,
                        long maxLines, int maxDistinct, Duration ttl, Ticker ticker) {
        this.logs = logs;
        this.configs = configs;
        this.props = props;
        this.clock = clock;
        // At least one line and two distinct paths. With a capacity of 1, every new path would
        // evict the only entry, so no path could ever build up a count.
        this.maxLines = Math.max(1, maxLines);
        this.maxDistinct = Math.max(2, maxDistinct);
        // Expiry follows the given ticker, not wall time. At most 256 reports are held across all
        // sites and windows.
        this.cache = Caffeine.newBuilder().maximumSize(256).expireAfterWrite(ttl).ticker(ticker).build();
    }

    /** One ranked path. {@code lastSeen} is the raw timestamp text of the most recent hit. */
    public record PathCount(String path, long count, String lastSeen) {
    }

    /** A computed view. */
    public record Report(int days, LocalDate from, LocalDate to,
                         int filesScanned, long linesScanned,
                         long pageViews, long notFound,
                         List<PathCount> topPages, List<PathCount> topNotFound,
                         boolean lineCapReached, boolean approximate, boolean loggingEnabled) {
    }

    /**
     * A period as requested and the window it actually covers. The two differ when the requested length is
     * longer than the site retains.
     */
    public record Period(int requested, int effective) {
    }

    /** Includes the resolved file names, so a changed set of day files yields a fresh report. */
    private record CacheKey(String siteId, int days, LocalDate from, List<String> files) {
    }

    /**
     * Keeps a period the view offers; anything else, including null, becomes {@link #DEFAULT_PERIOD}.
     */
    public static int normalizePeriod(Integer requested) {
        return requested != null && PERIODS.contains(requested) ? requested : DEFAULT_PERIOD;
    }

    /** The site's retention in days, capped by the operator maximum. */
    public int retentionDays(String siteId) {
        return configs.get(siteId).effectiveRetentionDays(props.getMaxRetentionDays());
    }

    /** The periods worth offering for this site, deduplicated by their effective window. */
    public List<Period> periods(String siteId) {
        int retention = retentionDays(siteId);
        List<Period> out = new ArrayList<>();
        for (int requested : PERIODS) {
            int effective = Math.min(requested, retention);
            // Keeps the first period that reaches each effective window. With a retention of 20
            // the result is (7,7) and (30,20). With a retention of 5 only (7,5) remains.
            if (out.stream().noneMatch(p -> p.effective() == effective)) {
                out.add(new Period(requested, effective));
            }
        }
        return List.copyOf(out);
    }

    /**
     * Tallies the site's access logs over the requested period, shortened to the site's retention.
     * Results are cached per site, window and file list.
     */
    public Report report(String siteId, int requestedDays) {
        // Requesting 30 days with a retention of 10 gives 10. The result is always at least 1,
        // because retention is at least 1.
        int days = Math.min(normalizePeriod(requestedDays), retentionDays(siteId));
        LocalDate to = LocalDate.now(clock);
        // The window is inclusive of both ends. For 7 days ending on the 10th, it runs from the
        // 4th.
        LocalDate from = to.minusDays(days - 1L);

        // When logging is disabled, an empty report is returned uncached with loggingEnabled
        // false.
        if (!props.isEnabled()) {
            return new Report(days, from, to, 0, 0, 0, 0, List.of(), List.of(), false, false, false);
        }

        List<Path> files = logs.dayFiles(siteId, LogKind.ACCESS, from, to);
        // Only names are in the key, so growth of an existing day file is picked up only after the
        // TTL expires.
        List<String> names = files.stream().map(p -> p.getFileName().toString()).toList();
        return cache.get(new CacheKey(siteId, days, from, names), key -> compute(days, from, to, files));
    }

    private Report compute(int days, LocalDate from, LocalDate to, List<Path> files) {
        Tally pages = new Tally(maxDistinct);
        Tally notFound = new Tally(maxDistinct);
        // A one-element array, because the sink lambda cannot assign to a local.
        long[] lines = {0};
        boolean capped = false;
        int scanned = 0;

        for (Path file : files) {
            // Counts every file opened, including an unreadable one and the one where the cap
            // stopped the scan.
            scanned++;
            boolean more = scan(file, line -> {
                // The check comes before the increment, so linesScanned never exceeds maxLines.
                // The cap is flagged only if a further line exists after the limit.
                if (lines[0] >= maxLines) {
                    return false;
                }
                lines[0]++;
                classify(line, pages, notFound);
                return true;
            });
            if (!more) {
                capped = true;
                break;
            }
        }

        // Totals come from Tally.total, which pruning never lowers. Only the ranked rows can be
        // approximate.
        return new Report(days, from, to, scanned, lines[0], pages.total, notFound.total,
                pages.top(TOP_N), notFound.top(TOP_N),
                capped, pages.pruned || notFound.pruned, true);
    }

    /**
     * Counts one tab-separated access line: timestamp, an unused field, method, path and status.
     */
    static void classify(String line, Tally pages, Tally notFound) {
        int t1 = line.indexOf('\t');
        int t2 = t1 < 0 ? -1 : line.indexOf('\t', t1 + 1);
        int t3 = t2 < 0 ? -1 : line.indexOf('\t', t2 + 1);
        int t4 = t3 < 0 ? -1 : line.indexOf('\t', t3 + 1);
        // Exactly four tabs: anything less is not an access line, anything more cannot be placed.
        if (t4 < 0 || line.indexOf('\t', t4 + 1) >= 0) {
            return;
        }

        String timestamp = line.substring(0, t1);
        String method = line.substring(t2 + 1, t3);
        String path = line.substring(t3 + 1, t4);
        // The scan splits on '\n' alone, so a CRLF file leaves '\r' after the status; strip
        // removes it before parsing.
        String statusText = line.substring(t4 + 1).strip();

        // The query string is not removed. "/a?x=1" is a different key from "/a", and its text
        // after the last dot feeds the extension test.
        if (!"GET".equals(method) || path.isEmpty() || path.charAt(0) != '/' || isExcluded(path)) {
            return;
        }

        int status;
        try {
            status = Integer.parseInt(statusText);
        } catch (NumberFormatException e) {
            return;
        }

        // A 404 is tallied whether or not the path is page-like, so missing assets are ranked too.
        if (status == 404) {
            notFound.add(capKey(path), timestamp);
        } else if (status >= 200 && status < 300 && isPageLike(path)) {
            pages.add(capKey(path), timestamp);
        }
    }

    static boolean isExcluded(String path) {
        for (String prefix : EXCLUDED_PREFIXES) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether {@code path} is something a visitor would have been navigating to rather than something the page
     * fetched. A leaf with no extension, or an HTML extension, counts; anything under {@code /static/} does not,
     * and neither does anything with another extension - stylesheets, scripts, images, fonts, {@code .map}, {@code .webmanifest}.
     */
    static boolean isPageLike(String path) {
        if (path.startsWith("/static/")) {
            return false;
        }
        // A trailing slash leaves an empty leaf with no dot, so "/docs/" counts as a page.
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        if (dot < 0) {
            return true;
        }
        // Locale.ROOT keeps "HTML" lowercasing to "html" under every default locale, including
        // Turkish.
        String ext = last.substring(dot + 1).toLowerCase(Locale.ROOT);
        return ext.equals("html") || ext.equals("htm");
    }

    /** Bounds a key without cutting a surrogate pair in half. */
    static String capKey(String path) {
        if (path.length() <= MAX_KEY_CHARS) {
            return path;
        }
        int end = MAX_KEY_CHARS;
        // With a high surrogate at index 511, the cut moves to 511 so the pair is not split. Paths
        // sharing their first 512 chars merge into one key.
        if (Character.isHighSurrogate(path.charAt(end - 1))) {
            end--;
        }
        return path.substring(0, end) + "…";
    }

    /** Streams {@code file} line by line. A line over {@link #MAX_LINE_BYTES} is skipped without being stored.
     *  The sink returns {@code false} to stop the whole scan (line cap). Returns whether the scan finished;
     *  an unreadable file is logged and counts as finished. */
    static boolean scan(Path file, LineSink sink) {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            byte[] line = new byte[MAX_LINE_BYTES];
            int length = 0;
            boolean overflow = false;
            int read;
            while ((read = in.read(buffer)) > 0) {
                for (int i = 0; i < read; i++) {
                    byte b = buffer[i];
                    if (b == '\n') {
                        // Empty lines and overlong lines are never passed to the sink.
                        if (!overflow && length > 0) {
                            // Decoding only whole lines keeps a multibyte character that straddles
                            // two reads intact.
                            if (!sink.accept(new String(line, 0, length, StandardCharsets.UTF_8))) {
                                return false;
                            }
                        }
                        length = 0;
                        overflow = false;
                    } else if (!overflow) {
                        if (length < line.length) {
                            line[length++] = b;
                        } else {
                            overflow = true;
                        }
                    }
                }
            }
            // Bytes after the last newline are never passed to the sink, so an unterminated final
            // line is not counted.
            return true;
        } catch (IOException | RuntimeException e) {
            log.warn("site insights skipped unreadable log {}: {}", file.getFileName(), e.toString());
            return true;
        }
    }

    @FunctionalInterface
    interface LineSink {
        boolean accept(String line);
    }

    /**
     * A bounded tally of counts per path. Over {@code capacity} the least-visited half is dropped, so memory
     * stays fixed and the popular paths survive. The true totals are kept separately and never pruned.
     */
    static final class Tally {

        private static final class Entry {
            long count;
            String lastSeen = "";
        }

        private final int capacity;
        private final Map<String, Entry> entries = new HashMap<>();
        long total;
        boolean pruned;

        Tally(int capacity) {
            this.capacity = capacity;
        }

        void add(String key, String timestamp) {
            total++;
            Entry entry = entries.get(key);
            if (entry == null) {
                // Only a new key can trigger a prune; hits on known keys never do.
                if (entries.size() >= capacity) {
                    prune();
                }
                entry = new Entry();
                entries.put(key, entry);
            }
            entry.count++;
            // String comparison, so this matches time order only for fixed-width timestamps. Any
            // non-empty timestamp replaces the initial "".
            if (timestamp.compareTo(entry.lastSeen) > 0) {
                entry.lastSeen = timestamp;
            }
        }

        int size() {
            return entries.size();
        }

        /** Drops the least-visited half, least recently seen first among equal counts. */
        private void prune() {
            List<Map.Entry<String, Entry>> ordered = new ArrayList<>(entries.entrySet());
            // Lowest counts first, and among equal counts the oldest lastSeen is dropped first.
            ordered.sort(Comparator.comparingLong((Map.Entry<String, Entry> e) -> e.getValue().count)
                    .thenComparing(e -> e.getValue().lastSeen));
            // At capacity 5000, 2500 entries go. A dropped path that returns restarts at 1, so
            // once pruned, counts are lower bounds.
            int drop = Math.max(1, ordered.size() / 2);
            for (int i = 0; i < drop; i++) {
                entries.remove(ordered.get(i).getKey());
            }
            pruned = true;
        }

        /** Ranked by count desc, then most recent first, then path: a total order, so the page is reproducible. */
        List<PathCount> top(int n) {
            return entries.entrySet().stream()
                    .sorted(Comparator
                            .comparingLong((Map.Entry<String, Entry> e) -> e.getValue().count).reversed()
                            .thenComparing((Map.Entry<String, Entry> e) -> e.getValue().lastSeen,
                                    Comparator.reverseOrder())
                            .thenComparing(Map.Entry::getKey))
                    .limit(n)
                    .map(e -> new PathCount(e.getKey(), e.getValue().count, e.getValue().lastSeen))
                    .toList();
        }
    }
}
