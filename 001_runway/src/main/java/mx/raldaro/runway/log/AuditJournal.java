package mx.raldaro.runway.log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared logic of the audit journals: one format, one parser. Lines are TSV as
 * {@code <iso-offset-ts>\t<actor>\t<action>\t<detail>} (anything after the third tab is
 * the whole detail, tabs included). Legacy {@code yyyy-MM-dd HH:mm:ss} local stamps are
 * still parsed, resolved in a zone supplied by the caller.
 *
 * <p>Reading is bounded: newest day-file first, each file read from its end (a capped
 * tail window, oldest fragment dropped), a per-request byte budget, and a line scan budget.
 */
public final class AuditJournal {

    private static final Logger log = LoggerFactory.getLogger(AuditJournal.class);

    /** What every current line carries: ms precision + offset. */
    static final DateTimeFormatter WRITE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /** The pre-offset format, kept readable. */
    private static final DateTimeFormatter LEGACY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** Read/scan budgets for one query pass. */
    public record Limits(long maxBytesPerFile, long maxTotalBytes, long maxLinesScanned) {
        /**
         * 4 MiB per file, 32 MiB per query and 250,000 lines, so at most 8 full windows are read
         * before the byte budget stops the scan.
         */
        public static final Limits DEFAULT = new Limits(4 * 1024 * 1024, 32 * 1024 * 1024, 250_000);
    }

    private AuditJournal() {
    }

    /** Current-generation timestamp text for {@code when} in {@code zone} (has offset). */
    static String formatTime(Instant when, ZoneId zone) {
        return WRITE_TIME.format(when.atZone(zone));
    }

    /**
     * Parses one journal line. Returns empty for blank or unparseable lines. Legacy
     * (no-offset) timestamps resolve against {@code legacyZone}.
     */
    public static Optional<AuditEntry> parse(String line, ZoneId legacyZone) {
        if (line == null || line.isBlank()) {
            return Optional.empty();
        }
        // Limit 4 keeps any further tabs inside detail. Missing fields become "" through field.
        String[] parts = line.split("\t", 4);
        String rawTime = parts[0].strip();
        OffsetDateTime time;
        boolean offsetKnown;
        try {
            // The offset form is tried first; only its failure falls back to the legacy form.
            time = OffsetDateTime.parse(rawTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            offsetKnown = true;
        } catch (DateTimeParseException notOffset) {
            try {
                // Legacy stamps carry no offset: resolve them in the given zone.
                LocalDateTime local = LocalDateTime.parse(rawTime, LEGACY_TIME);
                // java.time resolves a DST gap by shifting forward and an overlap to the earlier
                // offset.
                time = local.atZone(legacyZone).toOffsetDateTime();
                offsetKnown = false;
            } catch (DateTimeParseException notLegacy) {
                return Optional.empty();
            }
        }
        return Optional.of(new AuditEntry(time, offsetKnown,
                field(parts, 1), field(parts, 2), field(parts, 3)));
    }

    private static String field(String[] parts, int index) {
        return index < parts.length ? parts[index] : "";
    }

    /**
     * Queries {@code <dir>/<prefix>-yyyy-MM-dd.log} files, newest first. One matching entry
     * past the requested page proves another page exists (no total count is computed).
     */
    public static AuditPage query(Path dir, String prefix, AuditQuery query, int offset, int limit,
                                  Limits limits, ZoneId legacyZone) {
        // A negative offset becomes 0 and a limit below 1 becomes 1.
        int skip = Math.max(0, offset);
        int want = Math.max(1, limit);
        if (dir == null || !Files.isDirectory(dir)) {
            return AuditPage.empty(skip);
        }
        List<Path> dayFiles = dayFilesNewestFirst(dir, prefix, query);
        // Capacity is capped so a huge limit does not preallocate.
        List<AuditEntry> rows = new ArrayList<>(Math.min(want, 512));
        int matched = 0;
        long scanned = 0;
        long bytes = 0;
        boolean truncated = false;
        boolean hasMore = false;
        scan:
        for (Path file : dayFiles) {
            long remaining = limits.maxTotalBytes() - bytes;
            if (remaining <= 0) {
                truncated = true;
                break;
            }
            Chunk chunk;
            try {
                // Read from the end — a file that exceeds the window is read ending at EOF
                // (bounded work) and its oldest partial line is dropped.
                chunk = readNewestEnd(file, Math.min(limits.maxBytesPerFile(), remaining));
            } catch (IOException | RuntimeException e) {
                log.warn("could not read audit journal file {}: {}", file, e.toString());
                // An unreadable file is skipped and sets truncated, since its lines went unscanned.
                truncated = true;
                continue;
            }
            bytes += chunk.bytesRead();
            // Appends are chronological, so walk each file from its last line back.
            List<String> lines = chunk.lines();
            for (int i = lines.size() - 1; i >= 0; i--) {
                // Checked before counting, so exactly maxLinesScanned lines are examined at most.
                if (scanned >= limits.maxLinesScanned()) {
                    truncated = true;
                    break scan;
                }
                scanned++;
                Optional<AuditEntry> parsed = parse(lines.get(i), legacyZone);
                // Unparseable lines use the scan budget but never count as matches.
                if (parsed.isEmpty() || !query.matches(parsed.get())) {
                    continue;
                }
                // Example: skip 20, want 10. Matches 0–19 are skipped, 20–29 fill rows, and match
                // 30 only proves hasMore.
                if (matched >= skip + want) {
                    hasMore = true;
                    break scan;
                }
                if (matched >= skip) {
                    rows.add(parsed.get());
                }
                matched++;
            }
            if (chunk.clipped()) {
                // The file was not read from its start — older lines and days remain
                // unscanned; flag it rather than silently ending.
                truncated = true;
                break;
            }
        }
        // Both flags false means the covered files were read in full.
        return new AuditPage(rows, skip, hasMore, truncated, scanned);
    }

    /** Matching day files, newest first, limited to the query's date range. */
    private static List<Path> dayFilesNewestFirst(Path dir, String prefix, AuditQuery query) {
        String head = prefix + "-";
        try (Stream<Path> files = Files.list(dir)) {
            return files
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        if (!name.startsWith(head) || !name.endsWith(".log")) {
                            return false;
                        }
                        LocalDate day = dayOf(name.substring(head.length(), name.length() - 4));
                        return day != null && query.coversDay(day);
                    })
                    .sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                    .toList();
        } catch (IOException | RuntimeException e) {
            log.warn("could not list audit journal {}: {}", dir, e.toString());
            return List.of();
        }
    }

    private static LocalDate dayOf(String date) {
        try {
            return LocalDate.parse(date, DAY);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** A bounded tail read of one file: the window's lines plus whether the file was clipped. */
    private record Chunk(List<String> lines, long bytesRead, boolean clipped) {
    }

    /** Reads the newest {@code cap} bytes of the file ending at EOF; drops the partial first line. */
    private static Chunk readNewestEnd(Path file, long cap) throws IOException {
        long size = Files.size(file);
        if (size <= cap) {
            return new Chunk(Files.readAllLines(file, StandardCharsets.UTF_8), size, false);
        }
        // Clamped to a valid array size. Since size > cap ≥ window here, the seek position is
        // never negative.
        int window = (int) Math.max(0, Math.min(cap, Integer.MAX_VALUE - 16));
        try (SeekableByteChannel channel = Files.newByteChannel(file, StandardOpenOption.READ)) {
            channel.position(size - window);
            ByteBuffer buffer = ByteBuffer.allocate(window);
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                // drain
            }
            String text = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
            int firstNewline = text.indexOf('\n'); // the window starts mid-line
            // With no newline the whole window belongs to one line, so the chunk is empty.
            text = firstNewline >= 0 ? text.substring(firstNewline + 1) : "";
            // bytesRead reports the window size, which is what the total budget is charged.
            return new Chunk(text.lines().toList(), window, true);
        }
    }
}
