/*
 * Keeps each site's audit and access journals as day files without making callers wait on disk.
 * audit and access format a line, stamp it with its day in one zone, and offer it to a bounded
 * queue. A single writer thread started in start drains that queue in batches, groups the lines by
 * target file, appends them, and prunes a site on its first write of the day. Two counters shared
 * with readers, submitted and handled, let queryAudit and tail wait briefly until earlier lines
 * are on disk. stop must set the stopping flag for the writer to end, and the writer ends only
 * once the queue has run empty.
 */
package mx.raldaro.runway.log;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Each site's own journals: its audit log (who did what, in the {@link AuditJournal} format) and its
 * access log ({@code ts\tip\tmethod\tpath\tstatus}, the IP anonymized unless the site's
 * {@code log.yml} turns that off).
 *
 * <p>Storage is a per-day rotated file per journal at {@code sites/<id>/logs/<kind>-<date>.log}.
 * Lines are handed to one background writer through a bounded queue, so a request never waits on
 * the disk; when the queue is full the line is dropped and counted ({@link #droppedCount()}).
 * Reads first wait briefly for the lines already queued, so an action shows in the console right
 * after it is recorded. Retention follows the site's {@code log.yml}, capped by
 * {@code runway.logs.max-retention-days}; it prunes on startup and on the first write of each day
 * per site. Nothing is written while {@code runway.logs.enabled} is false.
 */
@Service
public class SiteLogService {

    private static final Logger log = LoggerFactory.getLogger(SiteLogService.class);

    /**
     * Zero-padded, so within one prefix file names sort in date order.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /** One zone for both the timestamp offset and the file's day, as in {@link AppActivityLog}. */
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final String DIR = "logs";
    /**
     * Separates the fields of both journals.
     */
    private static final char SEP = '\t';
    /** Lines waiting for the writer; a line offered beyond this is dropped. */
    static final int QUEUE_CAPACITY = 10_000;
    /** The longest a read waits for queued lines to reach the disk. */
    private static final long FLUSH_WAIT_MILLIS = 2_000;
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    /**
     * Excludes '%', so a scoped address never reaches InetAddress.
     */
    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9A-Fa-f:.]+");

    private final StorageLayout layout;
    private final SiteLogConfigService configs;
    private final LogProperties props;
    /**
     * Offered to without blocking, so a full queue costs the caller nothing but a dropped line.
     */
    private final BlockingQueue<Line> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final AtomicLong dropped = new AtomicLong();
    /**
     * Counts only accepted lines, so a flush target can always be reached by handled.
     */
    private final AtomicLong submitted = new AtomicLong();
    /** Lines taken off the queue and handled (written or failed); guarded by itself. */
    private final long[] handled = {0};
    /** The day each site was last pruned by a write; the startup prune does not set it. */
    private final Map<String, LocalDate> lastPrune = new ConcurrentHashMap<>();
    /**
     * Volatile so the writer thread sees the flag set by the shutdown thread.
     */
    private volatile boolean stopping;
    /**
     * Stays null if start never ran, which stop checks.
     */
    private Thread writer;

    /** One queued line, already formatted, with the day file it belongs to. */
    private record Line(String siteId, LogKind kind, String date, String text) {
    }

    public SiteLogService(StorageLayout layout, SiteLogConfigService configs, LogProperties props) {
        this.layout = layout;
        this.configs = configs;
        this.props = props;
    }

    /** The zone of the stamps and of the day files. */
    public static ZoneId zone() {
        return ZONE;
    }

    @PostConstruct
    void start() {
        // A daemon thread, so it never keeps the JVM alive on its own.
        writer = Thread.ofPlatform().daemon().name("runway-site-log-writer").unstarted(this::drain);
        writer.start();
    }

    /** Writes what is still queued, then lets the writer end. */
    @PreDestroy
    void stop() {
        // The writer returns only after a poll comes back empty with this flag set, so lines
        // queued before it are written first.
        stopping = true;
        if (writer == null) {
            return;
        }
        try {
            // Waits at most 4 seconds (twice FLUSH_WAIT_MILLIS); after that, shutdown continues
            // without the writer.
            writer.join(FLUSH_WAIT_MILLIS * 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Records one action in the site's audit log. {@code action} is a short {@code domain.verb}
     * token; control characters in all fields become spaces, and a null field is empty.
     */
    public void audit(String siteId, String actor, String action, String detail) {
        // When disabled or with no site, nothing is queued and both counters stay unchanged.
        if (!props.isEnabled() || siteId == null) {
            return;
        }
        // One Instant feeds both the printed stamp and the day file, so a line just before
        // midnight lands in the file of its own stamp's day.
        Instant now = Instant.now();
        enqueue(siteId, LogKind.AUDIT, now,
                AuditJournal.formatTime(now, ZONE) + SEP + AppActivityLog.clean(actor) + SEP
                        + AppActivityLog.clean(action) + SEP + AppActivityLog.clean(detail));
    }

    /** Records one request in the site's access log, the IP anonymized when the site asks for it. */
    public void access(String siteId, String ip, String method, String uri, int status) {
        if (!props.isEnabled() || siteId == null) {
            return;
        }
        Instant now = Instant.now();
        // The site's config is consulted on every request, so a change to anonymization applies
        // from the next line.
        String client = configs.get(siteId).anonymize() ? anonymize(ip) : ip;
        // Exactly four tabs: SiteInsightsService ignores any other shape.
        enqueue(siteId, LogKind.ACCESS, now, AuditJournal.formatTime(now, ZONE) + SEP
                + AppActivityLog.clean(client) + SEP + AppActivityLog.clean(method) + SEP
                + AppActivityLog.clean(uri) + SEP + status);
    }

    /** Lines dropped because the writer fell behind, since startup. */
    public long droppedCount() {
        return dropped.get();
    }

    /** One filtered, paged window over the site's retained audit log, newest first. */
    public AuditPage queryAudit(String siteId, AuditQuery query, int offset, int limit) {
        // Waits up to 2 seconds for earlier lines, so a just-recorded action is likely in the
        // result.
        flush();
        return AuditJournal.query(dir(siteId), LogKind.AUDIT.prefix(), query, offset, limit,
                AuditJournal.Limits.DEFAULT, ZONE);
    }

    /** The last {@code maxLines} raw lines of one journal, oldest first, from its newest few day files. */
    public List<String> tail(String siteId, LogKind kind, int maxLines) {
        // Same bounded wait as queryAudit.
        flush();
        // Null bounds list every day file, oldest first.
        List<Path> files = dayFiles(siteId, kind, null, null);
        List<String> collected = new ArrayList<>();
        try {
            // Newest lines live in the newest files; read back at most a few files.
            for (int i = files.size() - 1; i >= 0 && collected.size() < maxLines && i >= files.size() - 3; i--) {
                // Prepending older files keeps the result oldest first.
                collected.addAll(0, AppActivityLog.readTailLines(files.get(i)));
            }
        } catch (IOException | RuntimeException e) {
            log.warn("could not tail the {} log of site '{}': {}", kind.prefix(), siteId, e.toString());
        }
        // A negative maxLines counts as 0 and gives an empty list. With 250 lines collected and
        // maxLines 100, from is 150 and the last 100 lines are kept.
        int from = Math.max(0, collected.size() - Math.max(0, maxLines));
        return List.copyOf(collected.subList(from, collected.size()));
    }

    /**
     * The existing day files of one journal whose day lies in {@code [from, to]} (a null bound is
     * open), oldest first.
     */
    public List<Path> dayFiles(String siteId, LogKind kind, LocalDate from, LocalDate to) {
        Path dir = dir(siteId);
        // A site that never logged has no folder, and the result is empty.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        String head = kind.prefix() + "-";
        try (Stream<Path> files = Files.list(dir)) {
            // Names share the prefix and end in yyyy-MM-dd, so name order is date order.
            return files
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        if (!name.startsWith(head)) {
                            return false;
                        }
                        LocalDate day = AppActivityLog.dateOf(name);
                        // Both bounds are inclusive, so from and to set to the same day select
                        // only that day's file.
                        return day != null && (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to));
                    })
                    .sorted()
                    .toList();
        } catch (IOException | RuntimeException e) {
            log.warn("could not list the {} log of site '{}': {}", kind.prefix(), siteId, e.toString());
            return List.of();
        }
    }

    private Path dir(String siteId) {
        return layout.siteDir(siteId).resolve(DIR);
    }

    private void enqueue(String siteId, LogKind kind, Instant now, String text) {
        // The day string is fixed at enqueue time in ZONE, and '\n' is appended here so each text
        // occupies exactly one line.
        if (queue.offer(new Line(siteId, kind, DAY.format(now.atZone(ZONE)), text + '\n'))) {
            submitted.incrementAndGet();
        } else {
            // The line is lost, not retried; only this counter records it.
            dropped.incrementAndGet();
        }
    }

    /** Waits, boundedly, until every line queued before this call has been handled. */
    private void flush() {
        // A snapshot, so lines queued after this call never lengthen the wait.
        long target = submitted.get();
        long deadline = System.currentTimeMillis() + FLUSH_WAIT_MILLIS;
        synchronized (handled) {
            // A loop guards against spurious wakeups, and the remaining time is recomputed on each
            // pass. At the deadline the method returns quietly and the read may miss the newest
            // lines.
            while (handled[0] < target) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return;
                }
                try {
                    handled.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and stops waiting.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The writer thread: prunes once, then writes queued lines in batches until stopped. */
    private void drain() {
        // Runs on the writer thread, so startup is not held up by file deletion. Queued lines wait
        // until it finishes.
        if (props.isEnabled()) {
            pruneAll(LocalDate.now(ZONE));
        }
        List<Line> batch = new ArrayList<>();
        while (true) {
            try {
                // The 250 ms timeout bounds how long an idle writer takes to notice stopping.
                Line first = queue.poll(250, TimeUnit.MILLISECONDS);
                if (first == null) {
                    if (stopping) {
                        return;
                    }
                    continue;
                }
                batch.add(first);
                // Up to 1023 more lines, so a batch holds at most 1024.
                queue.drainTo(batch, 1023);
                write(batch);
            } catch (InterruptedException e) {
                // Only stop() ends the writer; an interrupt alone does not lose queued lines.
                Thread.interrupted();
            } catch (RuntimeException e) {
                // A failed batch is logged, and the finally block still counts its lines as
                // handled.
                log.warn("site log writer: {}", e.toString());
            } finally {
                synchronized (handled) {
                    // Every line taken off the queue counts, written or not, so a flush never
                    // waits on a line that failed. notifyAll wakes all waiting readers.
                    handled[0] += batch.size();
                    handled.notifyAll();
                }
                // Cleared only after counting, so the same list serves the next batch.
                batch.clear();
            }
        }
    }

    /** Appends a batch, one file open per day file, in queue order. */
    private void write(List<Line> batch) {
        // LinkedHashMap keeps files in the order their first line was queued, and each file's text
        // keeps queue order.
        Map<String, StringBuilder> byFile = new LinkedHashMap<>();
        Map<String, Line> firstOf = new LinkedHashMap<>();
        for (Line line : batch) {
            // For example "s1/audit-<day>": one append per site, journal and day, even when a
            // batch spans midnight.
            String key = line.siteId() + '/' + line.kind().prefix() + '-' + line.date();
            byFile.computeIfAbsent(key, k -> new StringBuilder()).append(line.text());
            firstOf.putIfAbsent(key, line);
        }
        for (Map.Entry<String, StringBuilder> entry : byFile.entrySet()) {
            Line line = firstOf.get(entry.getKey());
            try {
                Path siteDir = layout.siteDir(line.siteId());
                // A deleted site (or one mid-swap in a restore) gets no folder recreated by its logs.
                if (!Files.isDirectory(siteDir)) {
                    // This continue also skips the prune below for that file.
                    continue;
                }
                Path dir = siteDir.resolve(DIR);
                // Creates only the logs folder; the site folder itself must already exist.
                Files.createDirectories(dir);
                // CREATE with APPEND starts a day's file on its first line and appends after that.
                Files.writeString(dir.resolve(line.kind().prefix() + "-" + line.date() + ".log"), entry.getValue(),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException | RuntimeException e) {
                log.warn("could not write the {} log of site '{}': {}", line.kind().prefix(), line.siteId(), e.toString());
            }
            // Reached after a failed write too, since the catch falls through to it.
            pruneIfDue(line.siteId(), LocalDate.now(ZONE));
        }
    }

    /** Once per site and day (its first write of the day); the startup prune covers longer gaps. */
    private void pruneIfDue(String siteId, LocalDate today) {
        // put returns the previous day, so only the first write of a new day prunes. The startup
        // prune leaves the map empty, which makes the first write after startup prune again.
        if (today.equals(lastPrune.put(siteId, today))) {
            return;
        }
        prune(siteId, today);
    }

    private void pruneAll(LocalDate today) {
        Path sites = layout.sites();
        if (!Files.isDirectory(sites)) {
            return;
        }
        try (Stream<Path> dirs = Files.list(sites)) {
            for (Path dir : dirs.toList()) {
                if (Files.isDirectory(dir.resolve(DIR))) {
                    // The folder name is taken as the site id.
                    prune(dir.getFileName().toString(), today);
                }
            }
        } catch (IOException | RuntimeException e) {
            log.warn("site log prune failed: {}", e.toString());
        }
    }

    /**
     * Deletes the site's day files older than its retention. With 7 days the cutoff is today minus
     * 7, and the files from the cutoff through today are kept.
     */
    void prune(String siteId, LocalDate today) {
        try {
            Path dir = dir(siteId);
            if (!Files.isDirectory(dir)) {
                return;
            }
            // The site's retention, with the global maximum passed in as its cap.
            int days = configs.get(siteId).effectiveRetentionDays(props.getMaxRetentionDays());
            LocalDate cutoff = today.minusDays(days);
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.toList()) {
                    LocalDate fileDate = AppActivityLog.dateOf(file.getFileName().toString());
                    // Applies to access and audit files alike. A file whose name yields no date is
                    // never deleted.
                    if (fileDate != null && fileDate.isBefore(cutoff)) {
                        // Tolerates a file that is already gone.
                        Files.deleteIfExists(file);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            log.warn("log prune of site '{}' failed: {}", siteId, e.toString());
        }
    }

    /**
     * The address with its host part zeroed: IPv4 keeps its /24 ({@code 203.0.113.0}), IPv6 its
     * /48. Anything that is not an address literal becomes {@code -}, never logged as given.
     */
    static String anonymize(String ip) {
        if (ip == null || ip.isBlank()) {
            return "-";
        }
        // Surrounding whitespace is ignored before matching.
        String value = ip.strip();
        if (IPV4.matcher(value).matches()) {
            return value.substring(0, value.lastIndexOf('.')) + ".0";
        }
        // Only a literal of hex digits, colons and dots reaches InetAddress, which then parses it
        // without any name lookup.
        if (value.indexOf(':') < 0 || !IPV6_CHARS.matcher(value).matches()) {
            // A value without a colon, such as a host name, is not an IPv6 literal and is never
            // resolved.
            return "-";
        }
        try {
            byte[] bytes = InetAddress.getByName(value).getAddress();
            int keep = bytes.length == 4 ? 3 : 6;
            for (int i = keep; i < bytes.length; i++) {
                bytes[i] = 0;
            }
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (IOException | RuntimeException e) {
            // Any literal that cannot be parsed is logged as "-".
            return "-";
        }
    }
}
