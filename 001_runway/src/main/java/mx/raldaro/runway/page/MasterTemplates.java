package mx.raldaro.runway.page;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.stereotype.Component;

/**
 * Discovers a site's master-page layouts: the {@code _name.html} files directly under the site's {@code templates/}
 * directory ({@code _master.html}, {@code _admin.html}, {@code _landing.html}, …). Read-only; never caches.
 */
@Component
public class MasterTemplates {

    private static final String TEMPLATES_DIR = "templates";

    private static final String HTML = ".html";

    /** Error pages ({@code _<digits>}) are never offered as masters. */
    private static final Pattern ERROR_PAGE = Pattern.compile("_\\d+");

    private final StorageLayout layout;

    /** @param layout the storage seam, resolving a site's {@code templates/} directory */
    public MasterTemplates(final StorageLayout layout) {
        this.layout = layout;
    }

    /**
     * The master names published for {@code siteId}: every {@code _name.html} directly under its {@code templates/}
     * that is a valid master name, without the extension. Empty if the site id is unsafe or its dir is absent.
     *
     * @param siteId the tenancy id
     * @return the master names, sorted
     */
    public List<String> list(final String siteId) {
        // An unsafe id yields an empty list instead of an exception, so no path is ever built from
        // it.
        if (!PathSafety.isSafeId(siteId)) {
            return List.of();
        }
        final Path templates = layout.siteDir(siteId).resolve(TEMPLATES_DIR);
        // A missing templates directory means no masters; checking first avoids the exception
        // Files.list throws for an absent directory.
        if (!Files.isDirectory(templates)) {
            return List.of();
        }
        // Files.list keeps a directory handle open until the stream is closed, and it lists direct
        // children only, never subdirectories.
        try (Stream<Path> entries = Files.list(templates)) {
            // For example, "_master.html" gives "_master", "_404.html" gives "_404" and is then
            // dropped, and "about.html" is dropped for lacking the underscore. Sorting makes the
            // order independent of the file system's listing order.
            return entries
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(HTML))
                    .map(name -> name.substring(0, name.length() - HTML.length()))
                    .filter(MasterTemplates::isMasterName)
                    .sorted()
                    .toList();
        } catch (IOException exception) {
            throw new UncheckedIOException("listing masters for " + siteId, exception);
        }
    }

    /**
     * The raw HTML source of one published master. {@link Optional#empty} if the site id or master name is invalid
     * or the file does not exist.
     *
     * @param siteId the tenancy id
     * @param name   the master name (the file is {@code <name>.html})
     * @return the master HTML, or empty
     */
    public Optional<String> readHtml(final String siteId, final String name) {
        // The name is validated before it becomes part of a file name.
        if (!PathSafety.isSafeId(siteId) || !isMasterName(name)) {
            return Optional.empty();
        }
        final Path file = PathSafety.resolveConfined(
                layout.siteDir(siteId).resolve(TEMPLATES_DIR), name + HTML);
        try {
            // A directory that happens to be named "_x.html" reads as empty, not as an I/O error.
            return Files.isRegularFile(file)
                    ? Optional.of(Files.readString(file, StandardCharsets.UTF_8))
                    : Optional.empty();
        } catch (IOException exception) {
            throw new UncheckedIOException("reading master " + siteId + "/" + name, exception);
        }
    }

    /** {@code true} iff {@code name} is a master token {@code _<safe-id>} that is not an error page. */
    public static boolean isMasterName(final String name) {
        // The length check rejects a bare "_". ERROR_PAGE must match the whole name, so "_404" is
        // excluded while "_404a" passes if it is a safe id.
        return name != null && name.length() > 1 && name.charAt(0) == '_'
                && PathSafety.isSafeId(name.substring(1))
                // an `_<digits>` file is an error page, never a master
                && !ERROR_PAGE.matcher(name).matches();
    }
}
