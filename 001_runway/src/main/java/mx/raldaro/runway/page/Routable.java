package mx.raldaro.runway.page;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.spi.model.PageMeta;

/**
 * Anything addressable within a site with locale fallback, so content types
 * can be routed and rendered generically.
 */
public interface Routable {

    /** Path for the exact locale. */
    String pathFor(Locale locale);

    boolean hasLocale(Locale locale, Locale siteDefault);

    Locale primaryLocale(Locale siteDefault);

    String titleFor(Locale locale);

    String descriptionFor(Locale locale);

    List<Locale> locales();

    String canonical();

    boolean noindex();

    String activeNav();

    Map<String, String> params();

    String cacheControl();

    String masterTemplate();

    /**
     * RenderModelBuilder calls this with the request locale and the site's default locale, for
     * both the template model and the head context.
     */
    PageMeta meta(Locale locale, Locale siteDefault);
}
