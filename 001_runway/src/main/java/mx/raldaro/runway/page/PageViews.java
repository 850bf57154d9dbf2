package mx.raldaro.runway.page;

import java.util.Locale;
import java.util.Objects;

import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.Provenance;

/**
 * Converts persisted {@link Page} catalogue entries into {@link PageMeta} view objects.
 *
 * <p>Utility class — no instances, no state.
 */
public final class PageViews {

    private PageViews() {
    }

    /**
     * Domain {@link Page} → {@link PageMeta} view, localised to {@code locale}: the resolved title and description
     * plus the page's {@code locales} list.
     *
     * @param page        domain page; must not be {@code null}
     * @param locale      locale for the localised title/description; must not be {@code null}
     * @param siteDefault site default locale, used to resolve the page's primary locale
     * @return the page-meta view
     */
    public static PageMeta toView(Page page, Locale locale, Locale siteDefault) {
        // siteDefault is not checked here; what null does rests on primaryLocale().
        Objects.requireNonNull(page, "page");
        Objects.requireNonNull(locale, "locale");
        // Arguments are positional and must follow PageMeta's constructor order. The title and
        // description resolve for the requested locale, while the primary locale resolves against
        // the site default.
        return new PageMeta(page.slug(),
                page.titleFor(locale),
                page.descriptionFor(locale),
                page.locales(),
                // The page's primary locale, resolved against the site default.
                page.primaryLocale(siteDefault),
                page.published(),
                page.noindex(),
                null,
                // The persisted author and publish instant; the third field is left null here.
                new Provenance(page.author(), page.publishedAt(), null),
                page.nosnippet());
    }
}
