package mx.raldaro.runway.log;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;

/**
 * The app-level activity journal: operator actions that are not tied to a single site.
 *
 * <p>Storage is a per-day rotated TSV at {@code <external>/activity/activity-<date>.log}
 * with timezone-explicit timestamps, parsed by {@link AuditJournal}. Retention prunes on
 * startup and on the first write of each new day.
 */
@Service
@EnableConfigurationProperties(AppActivityLogProperties.class)
public class AppActivityLog {

    private static final Logger log = LoggerFactory.getLogger(AppActivityLog.class);

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * One zone is used for both the timestamp offset and the file's day, so a line always lands in
     * the file of its stamp's day.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final String DIR = "activity";
    private static final String PREFIX = "activity";
    private static final char SEP = '\t';
    /** Read at most this much of a file when serving the tail (bounded work). */
    private static final long MAX_TAIL_BYTES = 512 * 1024;

    private final StorageLayout layout;
    private final AppActivityLogProperties props;
    private final Object writeLock = new Object();
    /**
     * Null until the first write. The startup prune does not set it, so the first write after
     * start prunes again.
     */
    private volatile LocalDate lastPrune;

    public AppActivityLog(StorageLayout layout, AppActivityLogProperties props) {
        this.layout = layout;
        this.props = props;
    }

    @PostConstruct
    void pruneOnStartup() {
        if (props.isEnabled()) {
            prune(LocalDate.now(ZONE));
        }
    }

    /**
     * Records one operator action. Write failures are logged, not thrown. {@code action} is
     * a short {@code domain.verb} token (e.g. {@code login.success}); control characters in
     * all fields are replaced by spaces.
     */
    public void record(String actor, String action, String detail) {
        if (!props.isEnabled()) {
            return;
        }
        Instant now = Instant.now();
        // The line is built outside the lock; only file I/O and pruning are serialized.
        String line = AuditJournal.formatTime(now, ZONE) + SEP + clean(actor) + SEP + clean(action) + SEP + clean(detail) + '\n';
        String date = DAY.format(now.atZone(ZONE));
        synchronized (writeLock) {
            try {
                Path dir = layout.external().resolve(DIR);
                Files.createDirectories(dir);
                // CREATE plus APPEND makes the first write of a day open that day's file and later
                // writes add to it.
                Files.writeString(dir.resolve(PREFIX + "-" + date + ".log"), line,
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException | RuntimeException e) {
                log.warn("could not record app activity '{}' by '{}': {}", action, actor, e.toString());
            }
            // Runs even after a failed write. It uses a fresh clock reading, which may already be
            // the next day near midnight.
            pruneIfDue(LocalDate.now(ZONE));
        }
    }

    /** One filtered, paged window over the retained journal, newest first. */
    public AuditPage query(AuditQuery query, int offset, int limit) {
        return AuditJournal.query(layout.external().resolve(DIR), PREFIX, query, offset, limit,
                AuditJournal.Limits.DEFAULT, ZONE);
    }

    /** The last {@code maxLines} raw journal lines, oldest first, from the newest few day files. */
    public List<String> tail(int maxLines) {
        Path dir = layout.external().resolve(DIR);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        List<String> collected = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            // Names share the prefix and end in yyyy-MM-dd, so name order is date order.
            List<Path> dayFiles = files
                    .filter(p -> p.getFileName().toString().startsWith(PREFIX + "-"))
                    .filter(p -> p.getFileName().toString().endsWith(".log"))
                    .sorted()
                    .toList();
            // Newest lines live in the newest files; read back at most a few files.
            for (int i = dayFiles.size() - 1; i >= 0 && collected.size() < maxLines && i >= dayFiles.size() - 3; i--) {
                // Prepending older files keeps the result oldest first.
                collected.addAll(0, readTailLines(dayFiles.get(i)));
            }
        } catch (IOException | RuntimeException e) {
            log.warn("could not tail the app activity log: {}", e.toString());
        }
        int from = Math.max(0, collected.size() - maxLines);
        // The copy is unmodifiable and detached from the working list.
        return List.copyOf(collected.subList(from, collected.size()));
    }

    /** Bounded tail read of one file: a file larger than the cap is read only from its end. */
    static List<String> readTailLines(Path file) throws IOException {
        long size = Files.size(file);
        if (size <= MAX_TAIL_BYTES) {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        }
        try (SeekableByteChannel channel = Files.newByteChannel(file, StandardOpenOption.READ)) {
            // Example: a 600,000-byte file is read from byte 75,712 to its end.
            channel.position(size - MAX_TAIL_BYTES);
            ByteBuffer buffer = ByteBuffer.allocate((int) MAX_TAIL_BYTES);
            // A single read may fill only part of the buffer; loop until it is full or the channel
            // yields nothing.
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                // drain
            }
            String text = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
            int firstNewline = text.indexOf('\n'); // drop the partial leading line
            if (firstNewline >= 0) {
                text = text.substring(firstNewline + 1);
            }
            return text.lines().toList();
        }
    }

    /** Once per day (first write of the day); the startup prune covers longer gaps. */
    private void pruneIfDue(LocalDate today) {
        if (today.equals(lastPrune)) {
            return;
        }
        // Set before pruning, so a prune that fails is not retried until the next day.
        lastPrune = today;
        prune(today);
    }

    void prune(LocalDate today) {
        Path dir = layout.external().resolve(DIR);
        if (!Files.isDirectory(dir)) {
            return;
        }
        // Retention is at least one day. With 7, the cutoff is today minus 7, and the 8 day files
        // from the cutoff through today are kept.
        LocalDate cutoff = today.minusDays(Math.max(1, props.getRetentionDays()));
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                // Only the trailing date is checked, not the prefix, so any dated .log file in
                // this directory falls under retention. Undated names return null and are kept.
                LocalDate fileDate = dateOf(file.getFileName().toString());
                if (fileDate != null && fileDate.isBefore(cutoff)) {
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException | RuntimeException e) {
            log.warn("app activity log prune failed: {}", e.toString());
        }
    }

    static LocalDate dateOf(String filename) {
        // activity-yyyy-MM-dd.log -> the ten characters before '.log'
        if (!filename.endsWith(".log") || filename.length() < 14) {
            return null;
        }
        String date = filename.substring(filename.length() - 14, filename.length() - 4);
        try {
            return LocalDate.parse(date, DAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Scrub control characters (CR/LF/TAB/NUL) so a crafted value can't forge columns/lines. */
    static String clean(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each character is replaced one for one, so the length is unchanged.
            out.append(c == '\r' || c == '\n' || c == '\t' || c == '\0' ? ' ' : c);
        }
        return out.toString();
    }
}
