package mx.raldaro.runway.content;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.i18n.SiteAwareMessageSource;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageChangedEvent;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.plugin.SitePluginConfigChangedEvent;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.spi.ContentSource;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.ContentBody;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.web.DraftRenderer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * The site's pages, exposed as a {@link ContentSource}: every published {@link Page}
 * becomes a {@link ContentRef}, backed by the files in the site's {@code templates}
 * directory.
 */
@Component
public class PagesContentSource implements ContentSource {

    /** The source key. */
    public static final String KEY = "pages";

    private static final String TEMPLATES = "templates";

    /** The id of a page's body region; matched with Jsoup as {@code #content}. */
    static final String CONTENT_SLOT_ID = "content";

    private static final Logger log = LoggerFactory.getLogger(PagesContentSource.class);

    /**
     * Matches a safe page/template name (slug or declared template): no leading dot or
     * dash, then letters, digits and {@code _ - .}.
     */
    private static final Pattern TEMPLATE_NAME =
            Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._-]*");

    private final PageStore pages;
    private final StorageLayout layout;
    private final SiteStore sites;
    private final ObjectProvider<DraftRenderer> renderer;
    private final ObjectProvider<SiteAwareMessageSource> messages;

    /** {@code site/slug/locale} already warned about, so a broken page logs once. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /**
     * Rendered search text per {@code siteId|slug|locale}, together with the fingerprint
     * of the files that produced it. The fingerprint is checked on every read;
     * {@link #MAX_AGE_MILLIS} adds an age-based eviction for changes it does not cover.
     */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    private record Cached(String fingerprint, String text, long atMillis) {}

    /** Maximum age of a cached entry. */
    static final long MAX_AGE_MILLIS = 10 * 60 * 1000L;

    /** Cache size at which the whole cache is cleared. */
    static final int MAX_CACHED = 50_000;

    public PagesContentSource(PageStore pages, StorageLayout layout) {
        this(pages, layout, null, null, null);
    }

    /**
     * The source renders through the site's own rendering path and message bundles. The
     * rendering dependencies may be {@code null}, in which case the raw templates are
     * indexed instead.
     */
    @Autowired
    public PagesContentSource(PageStore pages, StorageLayout layout, SiteStore sites,
            ObjectProvider<DraftRenderer> renderer, ObjectProvider<SiteAwareMessageSource> messages) {
        this.pages = pages;
        this.layout = layout;
        this.sites = sites;
        this.renderer = renderer;
        this.messages = messages;
    }

    @Override
    public String key() {
        return KEY;
    }

    @Override
    public List<ContentRef> enumerate(SiteView site) {
        List<ContentRef> refs = new ArrayList<>();
        for (Page page : pages.findAll(site.id())) {
            if (page.published()) {
                refs.add(toRef(site.id(), page));
            }
        }
        return refs;
    }

    @Override
    public ContentBody body(SiteView site, String id, Locale locale) {
        // Pages expose no body through this source.
        return ContentBody.empty();
    }

    @Override
    public Capabilities capabilities() {
        // The full-text index consumes `indexableText`; advertise that.
        return Capabilities.of("content.indexable-text");
    }

    /**
     * Text for the full-text index.
     *
     * <p>A published page is rendered through the site's pipeline and message bundles, and
     * its {@code #content} region is returned. The template file is indexed instead when
     * the page is not published, there is no rendering pipeline, or the page cannot be
     * rendered.
     *
     * <p>Rendered text is cached together with a fingerprint of the page's files and the
     * site's bundles, checked on every read. Entries are also evicted by change events
     * and after {@link #MAX_AGE_MILLIS}.
     */
    @Override
    public String indexableText(SiteView site, String id, Locale locale) {
        // Ids that fail the safety check are rejected before any lookup or path is built, so
        // fileText only ever sees ids that passed this check.
        if (!PathSafety.isSafeId(id)) {
            return "";
        }
        Optional<Page> page = pages.find(site.id(), id).filter(Page::published);
        // On this path nothing is cached; the template file is read again on every call.
        if (page.isEmpty() || renderer == null || sites == null) {
            // Nothing to render here: index what is stored.
            return fileText(site.id(), id);
        }
        // The key holds the full language tag, so en-US and en-GB are cached separately; evict
        // relies on the leading "siteId|".
        String key = site.id() + '|' + id + '|' + locale.toLanguageTag();
        // The fingerprint is built even on a cache hit, so every read costs a few file stat calls.
        String fingerprint = fingerprint(site.id(), page.get());
        Cached hit = cache.get(key);
        long now = System.currentTimeMillis();
        // A hit needs both the same file state and an age under MAX_AGE_MILLIS; an entry stored at
        // t=0 is stale from t=600000 ms.
        if (hit != null && hit.fingerprint().equals(fingerprint)
                && now - hit.atMillis() < MAX_AGE_MILLIS) {
            return hit.text();
        }
        // The fallback text is cached too, so a failed render is retried only after the
        // fingerprint changes, the entry expires or an event evicts it.
        String rendered = rendered(site.id(), page.get(), locale);
        // A page that cannot be rendered falls back to its source, so it is
        // still found, just without its translated strings.
        String text = rendered != null ? contentSlot(rendered) : fileText(site.id(), id);
        // A crude bound: at 50000 entries everything is dropped rather than evicting single
        // entries.
        if (cache.size() >= MAX_CACHED) {
            cache.clear();
        }
        cache.put(key, new Cached(fingerprint, text, now));
        return text;
    }

    /** The stored source of a page, read straight from its template file. */
    private String fileText(String siteId, String id) {
        // A missing file or a read error gives "", so indexing never fails on storage.
        Path file = layout.siteDir(siteId).resolve(TEMPLATES).resolve(id + ".html");
        if (!Files.isRegularFile(file)) {
            return "";
        }
        try {
            return contentSlot(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Renders the page through its site's own pipeline and message bundles, or
     * {@code null} when it cannot be rendered — the caller then indexes the source
     * instead.
     */
    private String rendered(String siteId, Page page, Locale locale) {
        // The renderer and sites are non-null here because indexableText checks them, but the bean
        // may still be absent.
        DraftRenderer draft = renderer.getIfAvailable();
        Optional<Site> site = sites.find(siteId);
        if (draft == null || site.isEmpty()) {
            return null;
        }
        String id = page.slug();
        try {
            return draft.renderForIndex(site.get(), page, locale);
        } catch (RuntimeException ex) {
            // Warn once per page and locale instead of on every index run.
            if (warned.add(siteId + '/' + id + '/' + locale.toLanguageTag())) {
                log.warn("search: page '{}' of site '{}' could not be rendered in {}; indexing its"
                                + " template text instead (strings from the site's bundles are missing"
                                + " from the index)",
                        id, siteId, locale.toLanguageTag(), ex);
            }
            return null;
        }
    }

    /**
     * A token that ties a rendered value to the file state it came from: the modification
     * times of the page's and its template's files, and the site's bundle fingerprint.
     */
    private String fingerprint(String siteId, Page page) {
        // Up to six comma-terminated slots, three suffixes for the slug and three for the
        // template, then the bundle part; for example "1000,0,2000,1000,0,2000,<bundle>". A
        // missing file gives 0 and an unreadable one "?".
        StringBuilder b = new StringBuilder(96);
        Path templates = layout.siteDir(siteId).resolve(TEMPLATES);
        for (String name : new String[] {page.slug(), page.template()}) {
            // Names that are not safe are left out of the fingerprint.
            if (name == null || !TEMPLATE_NAME.matcher(name).matches() || name.contains("..")) {
                continue;
            }
            for (String suffix : new String[] {".meta.yml", ".html", ".th.xml"}) {
                try {
                    Path file = templates.resolve(name + suffix);
                    b.append(Files.isRegularFile(file) ? Files.getLastModifiedTime(file).toMillis() : 0)
                            .append(',');
                } catch (IOException ex) {
                    b.append("?,");
                }
            }
        }
        // The bundle state is appended last. A failing lookup always gives "?", so a lasting
        // failure does not change the fingerprint.
        SiteAwareMessageSource bundles = messages == null ? null : messages.getIfAvailable();
        if (bundles != null) {
            try {
                b.append(bundles.bundleState(siteId).fingerprint());
            } catch (RuntimeException ex) {
                b.append('?');
            }
        }
        return b.toString();
    }

    /**
     * The trailing '|' keeps site "a" from evicting entries of site "ab".
     */
    private void evict(String siteId) {
        String prefix = siteId + '|';
        cache.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /**
     * All four listeners share this order, so they run ahead of listeners with a lower precedence
     * on the same events.
     */
    @EventListener
    @Order(KernelEventOrder.DERIVED)
    public void onPageChanged(PageChangedEvent event) {
        evict(event.siteId());
    }

    @EventListener
    @Order(KernelEventOrder.DERIVED)
    public void onContentChanged(ContentChangedEvent event) {
        evict(event.siteId());
    }

    @EventListener
    @Order(KernelEventOrder.DERIVED)
    public void onSiteChanged(SiteChangedEvent event) {
        evict(event.siteId());
    }

    /** A plugin config change of a site evicts that site; one without a site evicts nothing. */
    @EventListener
    @Order(KernelEventOrder.DERIVED)
    public void onSitePluginConfigChanged(SitePluginConfigChangedEvent event) {
        // A change without a site leaves the cache alone; those entries age out through
        // MAX_AGE_MILLIS.
        if (event.siteId() != null) {
            evict(event.siteId());
        }
    }

    /** Elements whose content is not searchable prose and is removed before indexing. */
    private static final String NOT_PROSE =
            "script, style, template, noscript, form, button, input, select, textarea";

    /**
     * The HTML of the document's {@code #content} region, or of its body when there is no
     * region, with {@link #NOT_PROSE} elements removed. An empty region gives {@code ""};
     * an empty body without a region gives the input unchanged.
     */
    static String contentSlot(String html) {
        // Jsoup wraps any fragment in html/body, so doc.body() is never null here.
        Document doc = Jsoup.parse(html);
        Element slot = doc.getElementById(CONTENT_SLOT_ID);
        Element scope = slot != null ? slot : doc.body();
        // When there is no #content and the body is empty (for example a head-only document), the
        // input comes back raw with NOT_PROSE left in.
        if (scope.childNodeSize() == 0) {
            return slot != null ? "" : html;
        }
        // Removal happens inside the scope only, before serialising.
        scope.select(NOT_PROSE).remove();
        return scope.html();
    }

    @Override
    public Optional<ContentRef> resolve(SiteView site, String path, Locale locale) {
        return pages.findByPath(site.id(), path, locale)
                .filter(Page::published)
                .map(page -> toRef(site.id(), page));
    }

    /** Translates a {@link Page} into the generic reference it serves under. */
    private ContentRef toRef(String siteId, Page page) {
        // The template reference is "__site__/<siteId>/<slug>"; updatedAt touches the file system
        // for every ref.
        return new ContentRef(page.slug(), page.path(), page.localizedPaths(), page.locales(),
                page.title(), page.description(), page.activeNav(), "__site__/" + siteId + '/' + page.slug(),
                page.published(), updatedAt(siteId, page), page.noindex(),
                page.canonical(), page.cacheControl(), page.params(),
                page.author(), page.publishedAt());
    }

    /**
     * The newest modification time among the page's own files, or {@code null} when
     * none of them exists or can be read. I/O problems degrade to {@code null} rather
     * than failing enumeration.
     */
    private Instant updatedAt(String siteId, Page page) {
        // Only the slug's files count here. The declared template is left out, unlike in
        // fingerprint.
        Path templates = layout.siteDir(siteId).resolve(TEMPLATES);
        long newest = 0L;
        for (String suffix : new String[] { ".meta.yml", ".html", ".th.xml" }) {
            Path file = templates.resolve(page.slug() + suffix);
            try {
                if (Files.isRegularFile(file)) {
                    long mtime = Files.getLastModifiedTime(file).toMillis();
                    if (mtime > newest) {
                        newest = mtime;
                    }
                }
            } catch (IOException ex) {
                // An unreadable file is simply left out.
            }
        }
        // An mtime of exactly 0 is indistinguishable from "no file" and also gives null.
        return newest == 0L ? null : Instant.ofEpochMilli(newest);
    }
}
