package mx.raldaro.runway.content;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import mx.raldaro.runway.page.ContentUrls;
import mx.raldaro.runway.page.LocaleUrls;
import mx.raldaro.runway.page.Routable;
import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.SiteView;

/**
 * A page-equivalent contributed by a content source.
 *
 * <p>It pairs a {@link ContentRef} with the {@linkplain #sourceKey() source} that shaped it, and
 * gives it the {@link Routable} behaviour by delegating to its ref.
 *
 * <p>The composite {@link #compositeId()} ({@code <sourceKey>:<rawRefId>}) identifies the item
 * together with its source.
 *
 * @param sourceKey the key of the source that shaped this item
 * @param ref       the content reference
 */
public record RoutableContent(String sourceKey, ContentRef ref) implements Routable {

    /** The param naming the master layout a content ref rides on. */
    public static final String MASTER_PARAM = "master";

    /** The master a {@link ContentRef} falls back to when it declares none. */
    public static final String DEFAULT_MASTER = "_master";

    /**
     * Both parts are required because compositeId and every delegate dereference them.
     */
    public RoutableContent {
        Objects.requireNonNull(sourceKey, "sourceKey");
        Objects.requireNonNull(ref, "ref");
    }

    /** The {@code <sourceKey>:<rawRefId>} id of this item. */
    public String compositeId() {
        // For example, source "pages" and id "about" give "pages:about".
        return sourceKey + ':' + ref.id();
    }

    @Override
    public String pathFor(Locale locale) {
        // The Routable behaviour comes wholly from the ref; only masterTemplate, meta and
        // toCatalogEntry add anything.
        return ref.pathFor(locale);
    }

    @Override
    public boolean hasLocale(Locale locale, Locale siteDefault) {
        return ref.hasLocale(locale, siteDefault);
    }

    @Override
    public Locale primaryLocale(Locale siteDefault) {
        return ref.primaryLocale(siteDefault);
    }

    @Override
    public String titleFor(Locale locale) {
        return ref.titleFor(locale);
    }

    @Override
    public String descriptionFor(Locale locale) {
        return ref.descriptionFor(locale);
    }

    @Override
    public List<Locale> locales() {
        return ref.locales();
    }

    @Override
    public String canonical() {
        return ref.canonical();
    }

    @Override
    public boolean noindex() {
        return ref.noindex();
    }

    @Override
    public String activeNav() {
        return ref.activeNav();
    }

    @Override
    public Map<String, String> params() {
        return ref.params();
    }

    @Override
    public String cacheControl() {
        return ref.cacheControl();
    }

    /**
     * The {@link #MASTER_PARAM master} a content item rides on, or {@link #DEFAULT_MASTER} when it
     * declares none or a blank one.
     */
    @Override
    public String masterTemplate() {
        // A missing, empty or whitespace-only master all fall back to "_master".
        String master = ref.params().get(MASTER_PARAM);
        return master != null && !master.isBlank() ? master : DEFAULT_MASTER;
    }

    /**
     * The {@link CatalogEntry} for this item: a URL for every locale it is available in, plus
     * its x-default URL.
     */
    public CatalogEntry toCatalogEntry(SiteView site) {
        Locale siteDefault = site.defaultLocale();
        // The ref's canonical override, possibly null, is attached to every localized URL alike.
        String override = ref.canonical();
        List<LocalizedUrl> urls = ContentUrls.availableLocales(this, site).stream()
                .map(locale -> new LocalizedUrl(locale,
                        LocaleUrls.urlFor(this, locale, siteDefault), override))
                .toList();
        return new CatalogEntry(sourceKey, ref, urls,
                ContentUrls.xDefault(this, site, ""));
    }

    @Override
    public PageMeta meta(Locale locale, Locale siteDefault) {
        // The meta id is the composite id, not the raw ref id, so items from different sources do
        // not collide.
        return new PageMeta(compositeId(), ref.titleFor(locale),
                ref.descriptionFor(locale), ref.locales(), ref.primaryLocale(siteDefault),
                ref.published(), ref.noindex(), sourceKey, ref.provenance());
    }
}
