package mx.raldaro.runway.page;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.FileStamp;

/// Folds the chrome templates of a template directory into one SHA-256 token. Chrome templates are
/// the `.html` and `.th.xml` files that have no `.meta.yml` page of the same name and are not in
/// the preview namespace. The token is cached per directory and recomputed once a [FileStamp] of
/// the folder or of any chrome file is no longer current.
final class ChromeTemplateFold {

    private static final String HTML = ".html";
    private static final String THXML = ".th.xml";
    private static final String META = ".meta.yml";

    /// Files larger than this are folded by size and modification time instead of content.
    private static final long MAX_FOLD_BYTES = 10L * 1024 * 1024;

    /**
     * Bounded to 4096 directories. An evicted entry only costs a recompute on the next request.
     */
    private final Cache<Path, Snapshot> snapshots = Caffeine.newBuilder().maximumSize(4096).build();

    /// Folds the chrome half of [templates] into one hex token.
    String token(Path templates) {
        var cached = snapshots.getIfPresent(templates);
        // Two threads missing at once both compute a snapshot; the later `put` wins.
        if (cached != null && cached.isCurrent()) {
            return cached.token();
        }
        var fresh = take(templates);
        snapshots.put(templates, fresh);
        return fresh.token();
    }

    private static Snapshot take(Path templates) {
        // The folder stamp tracks entries being added or removed. The files stamp covers edits to
        // the chrome files found in this listing.
        FileStamp folder = FileStamp.of(templates);
        // A missing directory folds no files, yielding the digest of empty input rather than an
        // error.
        List<Path> chrome = Files.isDirectory(templates) ? chromeFiles(templates) : List.of();
        FileStamp files = FileStamp.of(chrome.toArray(Path[]::new));
        MessageDigest digest = sha256();
        for (Path file : chrome) {
            // Name and content are each length-prefixed so boundaries can't shift: name `a` with
            // content `bc` folds as `1:a2:bc`, which differs from name `ab` with content `c`
            // folding as `2:ab1:c`.
            byte[] name = file.getFileName().toString().getBytes(StandardCharsets.UTF_8);
            digest.update((name.length + ":").getBytes(StandardCharsets.US_ASCII));
            digest.update(name);
            byte[] content = content(file);
            digest.update((content.length + ":").getBytes(StandardCharsets.US_ASCII));
            digest.update(content);
        }
        return new Snapshot(folder, files, hex(digest.digest()));
    }

    /// The chrome templates, sorted by name: regular `.th.xml` and `.html` files with no declaring
    /// `.meta.yml` and no preview-namespace prefix.
    private static List<Path> chromeFiles(Path templates) {
        List<String> names;
        try (Stream<Path> entries = Files.list(templates)) {
            // Sorted so the token doesn't depend on the order the filesystem lists entries.
            names = entries.map(path -> path.getFileName().toString()).sorted().toList();
        } catch (IOException ex) {
            throw new UncheckedIOException("listing chrome templates in " + templates, ex);
        }
        Set<String> pages = new HashSet<>();
        for (String name : names) {
            if (name.endsWith(META)) {
                // `home.meta.yml` yields base `home`, marking `home.html` and `home.th.xml` as
                // pages rather than chrome.
                pages.add(name.substring(0, name.length() - META.length()));
            }
        }
        List<Path> chrome = new ArrayList<>();
        for (String name : names) {
            // `footer.th.xml` and `footer.html` both yield base `footer`, and both count as chrome
            // unless `footer.meta.yml` exists.
            String base = name.endsWith(THXML)
                    ? name.substring(0, name.length() - THXML.length())
                    : name.endsWith(HTML) ? name.substring(0, name.length() - HTML.length()) : null;
            if (base != null && !pages.contains(base) && !base.startsWith("rw-preview-")) {
                Path file = templates.resolve(name);
                // Skips directories and other non-regular entries whose names happen to end in a
                // template suffix.
                if (Files.isRegularFile(file)) {
                    chrome.add(file);
                }
            }
        }
        return chrome;
    }

    private static byte[] content(Path file) {
        try {
            long size = Files.size(file);
            // Above 10 MiB (10,485,760 bytes) only size and modification time are folded, so a
            // same-size edit that keeps the timestamp goes unnoticed.
            if (size > MAX_FOLD_BYTES) {
                return ("L" + size + ":" + Files.getLastModifiedTime(file).toMillis())
                        .getBytes(StandardCharsets.UTF_8);
            }
            return Files.readAllBytes(file);
        } catch (NoSuchFileException vanished) {
            return new byte[0];
        } catch (IOException ex) {
            throw new UncheckedIOException("hashing chrome template " + file, ex);
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }

    /// A computed token together with the stamps of the folder and the chrome files it was built from.
    private record Snapshot(FileStamp folder, FileStamp files, String token) {

        boolean isCurrent() {
            return folder.isCurrent() && files.isCurrent();
        }
    }
}
