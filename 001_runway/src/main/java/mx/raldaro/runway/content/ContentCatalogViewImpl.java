package mx.raldaro.runway.content;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.Sites;
import mx.raldaro.runway.storage.PathSafety;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The {@link ContentCatalogView} handle the kernel publishes for plugins. Every
 * method resolves the site from its id first; an unknown site yields an empty
 * answer. The catalogue is looked up through an {@link ObjectProvider} on each call.
 */
@Component
public class ContentCatalogViewImpl implements ContentCatalogView {

    private final ObjectProvider<ContentCatalog> catalogProvider;
    private final Sites sites;
    private final PageStore pages;

    @Autowired
    public ContentCatalogViewImpl(ObjectProvider<ContentCatalog> catalog, Sites sites, PageStore pages) {
        this.catalogProvider = Objects.requireNonNull(catalog, "catalog");
        this.sites = Objects.requireNonNull(sites, "sites");
        this.pages = Objects.requireNonNull(pages, "pages");
    }

    /** Collaborators as concrete instances. */
    public ContentCatalogViewImpl(ContentCatalog catalog, Sites sites, PageStore pages) {
        // Only getObject is overridden, which is the only method catalog() calls.
        this(new ObjectProvider<ContentCatalog>() {
            @Override
            public ContentCatalog getObject() {
                return catalog;
            }
        }, sites, pages);
    }

    /**
     * The catalogue is resolved per call rather than held.
     */
    private ContentCatalog catalog() {
        return catalogProvider.getObject();
    }

    @Override
    public List<CatalogEntry> entries(String siteId) {
        // An unknown site yields an empty list.
        return sites.find(siteId).map(catalog()::entries).orElse(List.of());
    }

    @Override
    public String indexableText(String siteId, CatalogEntry entry, Locale locale) {
        // The null checks run first, so a null argument throws even for an unknown site.
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(locale, "locale");
        Optional<SiteView> site = sites.find(siteId);
        if (site.isEmpty()) return "";
        // Route to the source the entry names, under that source's contribution guard.
        return catalog().indexableText(site.get(), new RoutableContent(entry.sourceKey(), entry.ref()), locale);
    }

    @Override
    public Optional<String> pageAt(String siteId, String path, Locale locale) {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(locale, "locale");
        if (sites.find(siteId).isEmpty()) return Optional.empty();
        // The slug of a published page served at this path in this locale. The
        // natural (slug) order breaks ties, so the answer does not depend on the
        // store's iteration order. None matches -> empty.
        return pages.findAll(siteId).stream()
                .filter(Page::published)
                .filter(page -> path.equals(page.pathFor(locale)))
                .map(Page::slug)
                .min(Comparator.naturalOrder());
    }

    @Override
    public boolean servablePath(String siteId, String path) {
        Objects.requireNonNull(path, "path");
        // An unknown site answers false without consulting the catalogue.
        return sites.find(siteId).isPresent() && catalog().servablePath(path);
    }

    @Override
    public void refresh(String siteId) {
        // Unlike the queries, refresh throws on a bad id. A valid id that matches no site is still
        // evicted, and gains an epoch entry.
        if (siteId == null || !PathSafety.isSafeId(siteId)) {
            throw new IllegalArgumentException("unsafe site id: " + siteId);
        }
        catalog().evict(siteId);
    }
}
