package mx.raldaro.runway.page;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.AtomicFiles;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.web.TemplateCacheService;

import org.springframework.stereotype.Component;

/**
 * Editor-owned template fragments and error pages in a site's template
 * directory. A fragment is an HTML snippet named with a leading underscore
 * ({@code _hero} is stored as {@code _hero.html}); its optional
 * {@code .th.xml} logic is a sibling file.
 *
 * <p>Every file name is resolved confined to the templates directory, writes
 * go through {@link AtomicFiles}, and every mutation evicts the site's
 * template cache.
 */
@Component
public class FragmentTemplates {

    private static final String TEMPLATES_DIR = "templates";
    private static final String HTML = ".html";
    private static final String THXML = ".th.xml";
    private static final String META = ".meta.yml";

    /** Any numeric error-page name; such names are never fragments. */
    private static final Pattern ERROR_PAGE = Pattern.compile("_\\d+");
    /** The managed error pages: {@code _4xx} and {@code _5xx}. */
    private static final Pattern MANAGED_ERROR_PAGE = Pattern.compile("_[45]\\d\\d");

    private final StorageLayout layout;
    private final TemplateCacheService templateCache;
    public FragmentTemplates(StorageLayout layout,
                             TemplateCacheService templateCache) {
        this.layout = Objects.requireNonNull(layout, "layout");
        this.templateCache = Objects.requireNonNull(templateCache, "templateCache");
    }

    /** A fragment as the editor library lists it — never its content. */
    public record FragmentInfo(String name, boolean hasLogic, long size, long modified) {}

    /**
     * The fragments present for the site, sorted by name. Lists files;
     * parses nothing. Names come back with the leading underscore
     * ({@code _hero}).
     */
    public List<FragmentInfo> list(String siteId) {
        // An unsafe or unknown site lists as empty instead of throwing. The mutating paths go
        // through templatesDir, which throws.
        if (!PathSafety.isSafeId(siteId)) return List.of();
        Path templates = layout.siteDir(siteId).resolve(TEMPLATES_DIR);
        if (!Files.isDirectory(templates)) return List.of();
        try (Stream<Path> entries = Files.list(templates)) {
            // Only *.html entries count, with the suffix stripped, so _hero.html becomes _hero.
            // Logic files and templates without a leading underscore drop out here or at the name
            // filter.
            List<String> names = entries
                    .map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(HTML))
                    .map(n -> n.substring(0, n.length() - HTML.length()))
                    .filter(FragmentTemplates::isFragmentName)
                    .sorted()
                    .toList();
            List<FragmentInfo> out = new ArrayList<>(names.size());
            // describe never throws, so one unreadable file shows size and modified 0 instead of
            // failing the whole list.
            for (String name : names) out.add(describe(templates, name));
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException("listing fragments for " + siteId, e);
        }
    }

    /**
     * The HTML for the named fragment (e.g. {@code _hero}), or empty when
     * it is not present or the name is not a valid fragment name.
     */
    public Optional<String> readHtml(String siteId, String name) {
        return read(siteId, name, HTML);
    }

    /** The {@code .th.xml} logic paired with the fragment, if any. Logic is optional. */
    public Optional<String> readLogic(String siteId, String name) {
        return read(siteId, name, THXML);
    }

    /** Whether a fragment of this name already exists. Does not parse the HTML. */
    public boolean exists(String siteId, String name) {
        // A directory named _x.html does not count; only a regular file does.
        if (!PathSafety.isSafeId(siteId) || !isFragmentName(name)) return false;
        return Files.isRegularFile(resolve(templatesDir(siteId), name + HTML));
    }

    /**
     * Save or replace a fragment's HTML plus optional {@code .th.xml}
     * logic; blank logic removes the logic file. Use {@link #create} where
     * a name that is already present must not be taken over. Evicts the
     * template cache for the site.
     */
    public void save(String siteId, String name, String html, String thxml) {
        requireFragmentName(name);
        write(siteId, name, html, thxml);
    }

    /**
     * No name check here. save and saveErrorPage each validate the name against their own pattern
     * before calling this.
     */
    private void write(String siteId, String name, String html, String thxml) {
        Objects.requireNonNull(html, "html");
        Path templates = templatesDir(siteId);
        try {
            // The first save for a site may find no templates directory yet.
            Files.createDirectories(templates);
            // The HTML is replaced before the logic file is touched. Eviction happens only after
            // both steps complete.
            AtomicFiles.write(resolve(templates, name + HTML),
                    html.getBytes(StandardCharsets.UTF_8));
            Path logic = resolve(templates, name + THXML);
            // Null or whitespace-only logic deletes any existing .th.xml, so saving without logic
            // strips it rather than keeping the old file.
            if (thxml == null || thxml.isBlank()) {
                Files.deleteIfExists(logic);
            } else {
                AtomicFiles.write(logic, thxml.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("writing fragment " + siteId + "/" + name, e);
        }
        templateCache.evictSite(siteId);
    }

    /**
     * Create a fragment that must not already exist. Editing an occupied
     * name is {@link #save}.
     *
     * @throws FragmentException when the name is taken or not a valid
     *         fragment name
     */
    public void create(String siteId, String name, String html, String thxml) {
        // Validated first, so an invalid name reports unsafe-name rather than reading as absent.
        requireFragmentName(name);
        if (exists(siteId, name)) {
            throw new FragmentException("already-exists",
                    "a fragment already exists: " + name);
        }
        save(siteId, name, html, thxml);
    }

    /**
     * Remove a fragment and its logic file. True when the HTML was present.
     * Not reference-checked. Evicts the template cache for the site.
     */
    public boolean delete(String siteId, String name) {
        if (!PathSafety.isSafeId(siteId) || !isFragmentName(name)) return false;
        return remove(siteId, name);
    }

    private boolean remove(String siteId, String name) {
        Path templates = templatesDir(siteId);
        boolean removed;
        try {
            // The result reflects only the HTML file. A stray logic file is still removed when the
            // HTML is absent.
            removed = Files.deleteIfExists(resolve(templates, name + HTML));
            Files.deleteIfExists(resolve(templates, name + THXML));
        } catch (IOException e) {
            throw new UncheckedIOException("deleting fragment " + siteId + "/" + name, e);
        }
        // Evicts even when nothing was deleted.
        templateCache.evictSite(siteId);
        return removed;
    }

    /**
     * Drop every cached parse for the site so the next render re-reads
     * the templates. The whole site is evicted regardless of {@code name}.
     */
    public void reload(String siteId, String name) {
        if (!PathSafety.isSafeId(siteId)) return;
        templateCache.evictSite(siteId);
    }

    /** The managed error pages ({@code _4xx}/{@code _5xx}) present for the site, sorted. */
    public List<FragmentInfo> errorPages(String siteId) {
        if (!PathSafety.isSafeId(siteId)) return List.of();
        Path templates = layout.siteDir(siteId).resolve(TEMPLATES_DIR);
        if (!Files.isDirectory(templates)) return List.of();
        try (Stream<Path> entries = Files.list(templates)) {
            return entries
                    .map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(HTML))
                    .map(n -> n.substring(0, n.length() - HTML.length()))
                    .filter(FragmentTemplates::isErrorPageName)
                    .sorted()
                    .map(name -> describe(templates, name))
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException("listing error pages for " + siteId, e);
        }
    }

    /** Whether a managed error page of this name already exists. Parses nothing. */
    public boolean errorPageExists(String siteId, String name) {
        return PathSafety.isSafeId(siteId) && isErrorPageName(name)
                && Files.isRegularFile(resolve(templatesDir(siteId), name + HTML));
    }

    /** The HTML for a managed error page, or empty when unset. */
    public Optional<String> readErrorPageHtml(String siteId, String name) {
        // Error pages bypass read(), whose fragment-name check rejects every numeric name.
        return isErrorPageName(name) ? readFile(siteId, name, HTML) : Optional.empty();
    }

    /** The {@code .th.xml} logic paired with the error page, if any. */
    public Optional<String> readErrorPageLogic(String siteId, String name) {
        return isErrorPageName(name) ? readFile(siteId, name, THXML) : Optional.empty();
    }

    /** Save a managed error page's HTML plus optional logic. Evicts the cache. */
    public void saveErrorPage(String siteId, String name, String html, String thxml) {
        if (!isErrorPageName(name)) {
            throw new FragmentException("unsafe-name",
                    "not an error page name: " + name);
        }
        write(siteId, name, html, thxml);
    }

    /**
     * Create an error page that must not already exist.
     *
     * @throws FragmentException when the name is taken, or not a managed error page
     */
    public void createErrorPage(String siteId, String name, String html, String thxml) {
        // errorPageExists is false for an invalid name, so that case falls through to
        // saveErrorPage, which throws unsafe-name.
        if (errorPageExists(siteId, name)) {
            throw new FragmentException("already-exists",
                    "an error page already exists: " + name);
        }
        saveErrorPage(siteId, name, html, thxml);
    }

    /** Remove a managed error page. True when it was present. Evicts the cache. */
    public boolean deleteErrorPage(String siteId, String name) {
        if (!PathSafety.isSafeId(siteId) || !isErrorPageName(name)) return false;
        return remove(siteId, name);
    }

    public static boolean isErrorPageName(String name) {
        // Matches _400 through _599 only.
        return name != null && MANAGED_ERROR_PAGE.matcher(name).matches();
    }

    // ---- internals -------------------------------------------------------

    private FragmentInfo describe(Path templates, String name) {
        Path html = resolve(templates, name + HTML);
        // hasLogic counts only a regular .th.xml file.
        boolean hasLogic = Files.isRegularFile(resolve(templates, name + THXML));
        long size = 0, modified = 0;
        try {
            size = Files.size(html);
            modified = Files.getLastModifiedTime(html).toMillis();
        } catch (IOException ignored) {
            // Listing must not fail on one unreadable file.
        }
        return new FragmentInfo(name, hasLogic, size, modified);
    }

    private Optional<String> read(String siteId, String name, String suffix) {
        if (!isFragmentName(name)) return Optional.empty();
        return readFile(siteId, name, suffix);
    }

    private Optional<String> readFile(String siteId, String name, String suffix) {
        if (!PathSafety.isSafeId(siteId)) return Optional.empty();
        Path file = resolve(templatesDir(siteId), name + suffix);
        try {
            // A missing or non-regular file gives empty. An existing file that cannot be read
            // throws.
            return Files.isRegularFile(file)
                    ? Optional.of(Files.readString(file, StandardCharsets.UTF_8))
                    : Optional.empty();
        } catch (IOException e) {
            throw new UncheckedIOException("reading fragment " + siteId + "/" + name + suffix, e);
        }
    }

    /** The site's templates directory, after the tenancy check. */
    private Path templatesDir(String siteId) {
        // Reading callers check the id before getting here. Only the write path can arrive with an
        // unsafe id, and it fails with unsafe-tenancy.
        if (!PathSafety.isSafeId(siteId)) {
            throw new FragmentException("unsafe-tenancy", "unsafe tenancy id: " + siteId);
        }
        return layout.siteDir(siteId).resolve(TEMPLATES_DIR);
    }

    private static Path resolve(Path templates, String fileName) {
        return PathSafety.resolveConfined(templates, fileName);
    }

    private static void requireFragmentName(String name) {
        if (!isFragmentName(name)) {
            throw new FragmentException("unsafe-name", "not a valid fragment name: " + name);
        }
    }

    /**
     * A fragment name: a leading underscore followed by a safe id, and not
     * a numeric error-page name.
     */
    public static boolean isFragmentName(String name) {
        // Any underscore-plus-digits name is excluded, so _404 is never a fragment. _42 is neither
        // a fragment nor a managed error page, so no method here writes it. A lone "_" fails the
        // length check.
        return name != null
                && name.length() > 1
                && name.charAt(0) == '_'
                && PathSafety.isSafeId(name.substring(1))
                && !ERROR_PAGE.matcher(name).matches();
    }

}
