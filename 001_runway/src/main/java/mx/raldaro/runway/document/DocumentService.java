package mx.raldaro.runway.document;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.site.SiteStorageCeilings;
import mx.raldaro.runway.storage.SiteFileStore;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StoreCache;
import mx.raldaro.runway.storage.UploadNames;
import mx.raldaro.runway.storage.YamlStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Per-site catalogue of downloadable documents (static/doc/) with disable/enable.
 * Owns the {@code static/doc/} subtree and its {@code doc-state.yml} hide list.
 *
 * <p>A disabled document is not delivered, while its file stays on disk so re-enabling is instant.
 */
@Service
public class DocumentService {

    /** Upload ceiling per document. */
    public static final long MAX_DOC_BYTES = 26214400L;

    private static final String DOC_SUBTREE = "static/doc";
    private static final String STATE_FILE = "doc-state.yml";
    private static final Logger log = LoggerFactory.getLogger(DocumentService.class);

    private final SiteFileStore files;
    private final StorageLayout layout;
    private final YamlStore yaml;
    private final SiteStorageCeilings ceilings;

    /** siteId -> disabled document rel-paths, cached. */
    private final StoreCache<String, Set<String>> disabledCache = new StoreCache<>(256L);

    public DocumentService(final SiteFileStore files, final StorageLayout layout, final YamlStore yaml,
            final SiteStorageCeilings ceilings) {
        this.files = files;
        this.layout = layout;
        this.yaml = yaml;
        this.ceilings = ceilings;
    }

    /**
     * A served document. {@code path} is the rel-path served beneath static/doc/.
     * {@code displaySize} pre-formats bytes for the viewer.
     */
    public record DocumentEntry(String path, long sizeBytes, boolean disabled) {

        public String displaySize() {
            // Binary units with one decimal: 1536 bytes gives "1.5 KB" and 1048576 gives "1.0 MB".
            // Locale.ROOT keeps the decimal point a dot whatever the default locale is.
            if (this.sizeBytes < 1024) {
                return this.sizeBytes + " B";
            }
            if (this.sizeBytes < 1024 * 1024) {
                return String.format(Locale.ROOT, "%.1f KB", this.sizeBytes / 1024.0);
            }
            return String.format(Locale.ROOT, "%.1f MB", this.sizeBytes / (1024.0 * 1024.0));
        }
    }

    /** On-disk envelope of {@code doc-state.yml}. */
    public record DisabledDocs(List<String> paths) {

        public DisabledDocs {
            // A state file without paths yields an empty list. The copy is unmodifiable, so later
            // edits must work on a copy.
            paths = paths == null ? List.of() : List.copyOf(paths);
        }
    }

    public List<DocumentEntry> list(final String siteId) throws IOException {
        final Set<String> disabled = this.disabled(siteId);
        // Each listed name is matched against the hide list exactly as listed, so an entry is
        // flagged only when its name equals a stored path.
        return this.files.list(siteId, DOC_SUBTREE).stream()
                .map(rel -> new DocumentEntry(rel,
                        this.files.size(siteId, DOC_SUBTREE + "/" + rel),
                        disabled.contains(rel)))
                .toList();
    }

    /** Add or replace a document (same name replaces). */
    public void add(final String siteId, final String filename, final byte[] bytes) throws IOException {
        // The hide list is not touched, so replacing a disabled document with the same name keeps
        // it disabled.
        final String rel = DOC_SUBTREE + "/" + UploadNames.safeLeaf(filename);
        this.ceilings.write(siteId, bytes.length,
                () -> this.files.size(siteId, rel),
                () -> this.files.write(siteId, rel, bytes, MAX_DOC_BYTES));
    }

    /**
     * Deletes the document and clears any disable flag for it, so a recreated file of the same name
     * starts enabled.
     */
    public boolean delete(final String siteId, final String path) throws IOException {
        final String rel = safeDocRel(path);
        final boolean removed = this.files.delete(siteId, DOC_SUBTREE + "/" + rel);
        // Runs even when nothing was removed.
        this.ceilings.changed(siteId);
        // The flag is cleared even when no file existed. When the name was not flagged, nothing is
        // written.
        this.setDisabled(siteId, rel, false);
        return removed;
    }

    /**
     * Hides or re-shows a document. Idempotent; the state file is not rewritten when the flag is
     * unchanged.
     */
    public void setDisabled(final String siteId, final String path, final boolean disabled) throws IOException {
        final String rel = safeDocRel(path);
        // Works on a copy, so the cached set is never mutated before the state file is written.
        final Set<String> set = new LinkedHashSet<>(this.disabled(siteId));
        final boolean changed = disabled ? set.add(rel) : set.remove(rel);
        if (changed) {
            // Write first, then invalidate. If the write throws, the cache still reflects the file
            // on disk.
            this.yaml.write(this.stateFile(siteId), new DisabledDocs(List.copyOf(set)));
            this.disabledCache.invalidate(siteId);
        }
    }

    /** Disabled-document decision consulted when serving static/doc/. */
    public boolean isDisabled(final String siteId, final String docRelPath) {
        // Exact string match with no normalisation. A path that differs in case or whitespace is
        // not withheld.
        return this.disabled(siteId).contains(docRelPath);
    }

    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onSiteChanged(final SiteChangedEvent event) {
        // Only a wholesale replacement drops the cache; other site changes keep the cached hide
        // list.
        if (event.isWholesaleReplacement()) {
            this.disabledCache.invalidate(event.siteId());
        }
    }

    private Set<String> disabled(final String siteId) {
        return this.disabledCache.get(siteId, this::loadDisabled);
    }

    private Set<String> loadDisabled(final String siteId) {
        // A missing state file means nothing is disabled.
        try {
            return new LinkedHashSet<>(this.yaml.read(this.stateFile(siteId), DisabledDocs.class)
                    .orElse(new DisabledDocs(List.of())).paths());
        } catch (final IOException | RuntimeException e) {
            log.warn("could not read {} for site '{}': {}", STATE_FILE, siteId, e.toString());
            throw new IllegalStateException("could not read " + STATE_FILE + " for site '" + siteId + "'", e);
        }
    }

    private Path stateFile(final String siteId) {
        return this.layout.siteDir(siteId).resolve(STATE_FILE);
    }

    /** Validates a single-level document path; rejects traversal and absolute paths. */
    private static String safeDocRel(final String path) {
        // A null path becomes "" and is then rejected as empty. Surrounding whitespace is stripped
        // before the checks.
        final String rel = path == null ? "" : path.strip();
        // Any slash is refused, so only names directly under static/doc/ are accepted. ".." is
        // refused anywhere in the name, e.g. "a..b.pdf".
        if (rel.startsWith("/") || rel.contains("/") || rel.contains("..")) {
            throw new IllegalArgumentException("invalid document path: " + path);
        }
        return validate(rel);
    }

    /**
     * Rejects unsafe document names: empty, dot names, control characters, pipes and backslashes.
     */
    private static String validate(final String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("invalid document name");
        }
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            // Below 0x20 covers tabs and line breaks; 0x7F is DEL.
            if (c < 0x20 || c == 0x7F || c == '|' || c == '\\') {
                throw new IllegalArgumentException("invalid character in document name");
            }
        }
        return name;
    }
}
