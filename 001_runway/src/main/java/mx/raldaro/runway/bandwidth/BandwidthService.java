/*
 * Keeps per-site traffic counters in memory, bucketed by UTC epoch hour, and derives day reports,
 * 30-day rankings and an over-quota set from them. record adds to the current hour's LongAdders
 * from request threads. A daemon worker wakes every snapshotSeconds to rewrite each site's CSV
 * file, prune old hours once per local day and rebuild the set that isOverQuota reads without
 * locking. start reloads the CSV files, so counts survive restarts, and computes the first set;
 * stop ends the worker and writes a last snapshot.
 */
package mx.raldaro.runway.bandwidth;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.ToLongFunction;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.AtomicFiles;
import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BandwidthService {

    private static final Logger log = LoggerFactory.getLogger(BandwidthService.class);

    /**
     * Hour buckets are epoch seconds divided by this, so bucket 0 began at the Unix epoch in UTC.
     */
    private static final long SECONDS_PER_HOUR = 3600L;
    private static final DateTimeFormatter DAY_LABEL = DateTimeFormatter.ofPattern("MM-dd");
    /**
     * Only the day boundaries in report use this zone; the hour buckets stay in UTC.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private final StorageLayout layout;
    private final BandwidthProperties props;

    /**
     * Per-hour tallies; LongAdder lets many request threads add at once without a lock, and sum()
     * is read by snapshot, report and aggregate.
     */
    private static final class Counters {
        final LongAdder in = new LongAdder();
        final LongAdder out = new LongAdder();
        final LongAdder requests = new LongAdder();
    }

    /**
     * One day of traffic, with human-readable readings ("1.4 MB") and a
     * 0–100 bar height for charts.
     */
    public record BandPoint(String label, long bytesIn, long bytesOut) {
        public String inHuman()  { return Bytes.human(bytesIn); }
        public String outHuman() { return Bytes.human(bytesOut); }
        /** The outbound bar height relative to {@code max}, capped at 100. */
        public long outBar(long max) { return max <= 0 ? 0 : Math.min(100, (bytesOut * 100) / max); }
    }

    /** One site's 30-day totals, human-rendered for the table. */
    public record SiteBandwidth(String siteId, long bytesIn, long bytesOut) {
        public String inHuman()  { return Bytes.human(bytesIn); }
        public String outHuman() { return Bytes.human(bytesOut); }
    }

    /** A windowed view plus the 24h / 7d / 30d rollups. */
    public record BandwidthReport(
            List<BandPoint> daily,
            long in24h,  long out24h,
            long in7d,   long out7d,
            long in30d,  long out30d
    ) {
        /**
         * Largest daily outbound, floored at 1 so a chart of all-zero days still gets a positive
         * max; for example, days of 0 and 0 give 1.
         */
        public long maxDaily() {
        return Math.max(1, daily.stream().mapToLong(BandPoint::bytesOut).max().orElse(1));
    }
        public String in24hHuman()  { return Bytes.human(in24h); }
        public String out24hHuman() { return Bytes.human(out24h); }
        public String out7dHuman()  { return Bytes.human(out7d); }
        public String out30dHuman() { return Bytes.human(out30d); }
    }

    /**
     * siteId to hour bucket to counters; both levels are concurrent maps because record, the
     * worker, report and reload touch them from different threads.
     */
    private final Map<String, Map<Long, Counters>> counters = new ConcurrentHashMap<>();
    private volatile boolean running;
    /**
     * Local date of the last prune; it is null until the first tick, so the first tick always
     * prunes.
     */
    private volatile LocalDate lastPrune;
    /** Sites whose 30-day outbound bytes exceed their quota. Rebuilt every snapshot tick. */
    private volatile Set<String> overQuota = Set.of();
    /**
     * Set only in start, and only when metering is enabled, which is why stop checks it for null.
     */
    private Thread worker;

    /**
     * Maps a site id to its outbound cap in bytes; a cap of 0 or less is treated as unlimited by
     * recomputeOverQuota.
     */
    private final ToLongFunction<String> quotaFor;

    /**
     * Caps come straight from the configured per-site map and default, without the lookup in
     * SiteBandwidthQuotas.
     */
    public BandwidthService(StorageLayout layout, BandwidthProperties props) {
        this(layout, props, props.getQuota()::effectiveFor);
    }

    /**
     * Spring uses this one: quotas are resolved through
     * {@link SiteBandwidthQuotas#bytesFor}.
     */
    @Autowired
    public BandwidthService(StorageLayout layout, BandwidthProperties props,
                            SiteBandwidthQuotas quotas) {
        this(layout, props, quotas::bytesFor);
    }

    private BandwidthService(StorageLayout layout, BandwidthProperties props,
                             ToLongFunction<String> quotaFor) {
        this.layout = layout;
        this.props = props;
        this.quotaFor = quotaFor;
    }

    /** Hot path: invoked once per request by {@link BandwidthFilter}. */
    public void record(String siteId, long bytesIn, long bytesOut) {
        // Disabled metering and null ids record nothing.
        if (!props.isEnabled() || siteId == null) {
            return;
        }
        // The hour is taken at record time, so a request finishing just after the hour turns lands
        // in the next bucket.
        Counters c = counters
                .computeIfAbsent(siteId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(currentHour(), h -> new Counters());
        // Negative inputs are clamped to 0, so a bucket's totals never go down.
        c.in.add(Math.max(0, bytesIn));
        c.out.add(Math.max(0, bytesOut));
        c.requests.increment();
    }

    /**
     * Has this site used more outbound bandwidth over the trailing 30 days than
     * it is allowed? Reads the set rebuilt each snapshot tick, so it is
     * safe to call on every request.
     */
    public boolean isOverQuota(String siteId) {
        // When metering is disabled nothing is ever over quota, whatever the set holds.
        return props.isEnabled() && siteId != null && overQuota.contains(siteId);
    }

    /**
     * Rebuilds the over-quota set from the 30-day totals and publishes it.
     */
    void recomputeOverQuota() {
        Set<String> over = new HashSet<>();
        // Only sites with counters are checked, so a site with no recorded traffic is never over
        // quota.
        for (SiteBandwidth s : aggregate()) {
            // The cap is looked up afresh for each site on every rebuild.
            long cap = quotaFor.applyAsLong(s.siteId());
            // 0 = unlimited; otherwise over once 30-day outbound exceeds the cap.
            if (cap > 0 && s.bytesOut() > cap) {
                // Strictly greater: with a cap of 1000 bytes, 1000 out is allowed and 1001 is
                // over.
                over.add(s.siteId());
            }
        }
        // Built in a local set and published with one volatile write, so readers see either the
        // old set or the whole new one.
        overQuota = over.isEmpty() ? Set.of() : Set.copyOf(over);
    }

    /**
     * Rebuild the over-quota set on demand, so a quota change takes effect
     * without waiting for the next snapshot tick or a restart.
     */
    public void refreshQuotas() {
        recomputeOverQuota();
    }

    @PostConstruct
    void start() {
        // Runs even when metering is disabled, so loaded history is still available to report and
        // aggregate.
        reloadAll();
        recomputeOverQuota();
        if (!props.isEnabled()) {
            return;
        }
        running = true;
        // The worker is the only place the periodic snapshot, prune and rebuild happen; as a
        // daemon it cannot keep the JVM alive.
        worker = new Thread(this::loop, "runway-bandwidth");
        worker.setDaemon(true);
        worker.start();
    }

    @PreDestroy
    void stop() {
        running = false;
        if (worker != null) {
            // The interrupt wakes the worker from its sleep, so it exits without waiting for the
            // next tick.
            worker.interrupt();
            try {
                // Waits up to 5 seconds; if this thread is itself interrupted, the flag is
                // restored and the final snapshot still runs.
                worker.join(TimeUnit.SECONDS.toMillis(5));
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // Persists counts recorded since the last tick.
        snapshotAll();
    }

    public BandwidthReport report(String siteId, int days) {
        // An unknown site yields a report of all-zero days and totals.
        Map<Long, Counters> hours = counters.getOrDefault(siteId, Map.of());
        long nowHour = currentHour();
        LocalDate today = LocalDate.now(ZONE);

        List<BandPoint> daily = new ArrayList<>();
        // Builds the days oldest first and ends with today; days=7 covers today-6 through today,
        // and 0 or less gives an empty list.
        for (int d = days - 1; d >= 0; d--) {
            LocalDate day = today.minusDays(d);
            long in = 0, out = 0;
            for (int h = 0; h < 24; h++) {
                // Turns local midnight into an hour bucket and adds h, so each day sums the 24
                // UTC-hour buckets that start at that midnight.
                long hourEpoch = day.atStartOfDay(ZONE).toEpochSecond() / SECONDS_PER_HOUR + h;
                Counters c = hours.get(hourEpoch);
                if (c != null) {
                    in += c.in.sum();
                    out += c.out.sum();
                }
            }
            daily.add(new BandPoint(DAY_LABEL.format(day), in, out));
        }

        // The rolling windows are inclusive and count the current partial hour: 24 buckets from
        // nowHour-23 to nowHour, 168 for 7 days and 720 for 30 days.
        return new BandwidthReport(
                daily,
                total(hours, nowHour - 23, nowHour, true),
                total(hours, nowHour - 23, nowHour, false),
                total(hours, nowHour - 168 + 1, nowHour, true),
                total(hours, nowHour - 168 + 1, nowHour, false),
                total(hours, nowHour - 720 + 1, nowHour, true),
                total(hours, nowHour - 720 + 1, nowHour, false));
    }

    /**
     * 30-day inbound/outbound bandwidth per site, heaviest-out first.
     */
    public List<SiteBandwidth> aggregate() {
        long nowHour = currentHour();
        // 720 hours is 30 days; with nowHour 480000 the window is 479281 to 480000.
        long from = nowHour - 720 + 1;
        List<SiteBandwidth> out = new ArrayList<>();
        for (Map.Entry<String, Map<Long, Counters>> site : counters.entrySet()) {
            out.add(new SiteBandwidth(
                    site.getKey(),
                    total(site.getValue(), from, nowHour, true),
                    total(site.getValue(), from, nowHour, false)));
        }
        // Heaviest outbound first; sites with nothing in the window still appear, with zeros.
        out.sort(Comparator.comparingLong(SiteBandwidth::bytesOut).reversed());
        return out;
    }

    /**
     * Scans every stored hour of the site instead of indexing the window, so its cost grows with
     * retained history.
     */
    private static long total(Map<Long, Counters> hours, long fromHour, long toHour, boolean in) {
        long sum = 0;
        for (Map.Entry<Long, Counters> e : hours.entrySet()) {
            if (e.getKey() >= fromHour && e.getKey() <= toHour) {
                sum += in ? e.getValue().in.sum() : e.getValue().out.sum();
            }
        }
        return sum;
    }

    private static long currentHour() {
        return Instant.now().getEpochSecond() / SECONDS_PER_HOUR;
    }

    private void loop() {
        while (running) {
            try {
                // Sleeps at least one second even if snapshotSeconds is 0 or negative.
                TimeUnit.SECONDS.sleep(Math.max(1, props.getSnapshotSeconds()));
                // Files are written first, then old hours are dropped, and only then is the
                // over-quota set rebuilt from what remains.
                snapshotAll();
                pruneIfDue();
                recomputeOverQuota();
            } catch (InterruptedException e) {
                // An interrupt from stop ends the loop at once; the running flag alone would only
                // be seen after the sleep.
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException e) {
                // Keep the snapshot loop alive through a single bad tick.
                log.warn("bandwidth snapshot failed: {}", e.toString());
            }
        }
    }

    void snapshotAll() {
        // Cast to long before multiplying; with 90 retention days the cutoff is 2160 hours back.
        long cutoff = currentHour() - (long) props.getRetentionDays() * 24;
        for (Map.Entry<String, Map<Long, Counters>> site : counters.entrySet()) {
            try {
                snapshotSite(site.getKey(), site.getValue(), cutoff);
            } catch (IOException | RuntimeException e) {
                // One site's failure is logged, and the remaining sites are still written.
                log.warn("bandwidth snapshot failed for '{}': {}", site.getKey(), e.toString());
            }
        }
    }

    private void snapshotSite(String siteId, Map<Long, Counters> hours, long cutoff) throws IOException {
        // CSV lines: "<hourEpoch>,<bytesIn>,<bytesOut>,<requests>".
        StringBuilder csv = new StringBuilder();
        // Rows are written in ascending hour order.
        hours.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> {
                    // Hours older than the cutoff are left out of the file but stay in memory
                    // until the daily prune removes them.
                    if (e.getKey() >= cutoff) {
                        Counters c = e.getValue();
                        csv.append(e.getKey()).append(',')
                                .append(c.in.sum()).append(',')
                                .append(c.out.sum()).append(',')
                                .append(c.requests.sum()).append('\n');
                    }
                });
        Path file = statsFile(siteId);
        // Sites whose id the layout rejects are not written.
        if (file == null) {
            return;
        }
        // The whole file is rewritten each tick from the current in-memory rows.
        AtomicFiles.write(file, csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    void reloadAll() {
        // Every subdirectory name under the sites directory is treated as a site id; a missing
        // directory loads nothing.
        Path sites = layout.sites();
        if (!Files.isDirectory(sites)) {
            return;
        }
        try (Stream<Path> dirs = Files.list(sites)) {
            dirs.filter(Files::isDirectory)
                    .forEach(dir -> reloadSite(dir.getFileName().toString()));
        } catch (IOException e) {
            log.warn("bandwidth reload scan failed: {}", e.toString());
        }
    }

    private void reloadSite(String siteId) {
        Path file = statsFile(siteId);
        // No file, or a rejected id, leaves the site with no history.
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        Map<Long, Counters> hours = new ConcurrentHashMap<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] parts = line.split(",");
                // Lines with fewer than three fields are skipped.
                if (parts.length >= 3) {
                    Counters c = new Counters();
                    c.in.add(Long.parseLong(parts[1].trim()));
                    c.out.add(Long.parseLong(parts[2].trim()));
                    // The request count column is optional.
                    if (parts.length >= 4) {
                        c.requests.add(Long.parseLong(parts[3].trim()));
                    }
                    // If an hour appears on more than one line, the last line's values are kept.
                    hours.put(Long.parseLong(parts[0].trim()), c);
                }
            }
            // The map is stored only after every line has parsed, and it replaces any existing
            // entry for the site. One bad number throws, is logged below, and drops that site's
            // whole reload.
            if (!hours.isEmpty()) {
                counters.put(siteId, hours);
            }
        } catch (IOException | RuntimeException e) {
            log.warn("could not reload bandwidth for '{}': {}", siteId, e.toString());
        }
    }

    private void pruneIfDue() {
        LocalDate today = LocalDate.now(ZONE);
        // Prunes at most once per local calendar day.
        if (today.equals(lastPrune)) {
            return;
        }
        lastPrune = today;
        long cutoff = currentHour() - (long) props.getRetentionDays() * 24;
        // Removes hour buckets older than the cutoff, in place, for every site.
        counters.values().forEach(hours -> hours.keySet().removeIf(hour -> hour < cutoff));
    }

    private Path statsFile(String siteId) {
        try {
            // Files live at siteDir/stats/bandwidth.csv; an IllegalArgumentException from siteDir
            // becomes null, which every caller treats as skip.
            return layout.siteDir(siteId).resolve("stats").resolve("bandwidth.csv");
        } catch (IllegalArgumentException unsafe) {
            return null;
        }
    }
}
