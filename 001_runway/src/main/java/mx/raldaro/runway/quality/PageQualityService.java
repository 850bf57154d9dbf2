package mx.raldaro.runway.quality;

import java.util.Locale;

import mx.raldaro.runway.page.LocaleUrls;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageViews;
import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.PageView;
import mx.raldaro.runway.spi.model.SiteView;

import org.springframework.stereotype.Service;

/**
 * Runs the quality checks against a page's rendered HTML.
 */
@Service
public class PageQualityService {

    private final PageQualityCheckRegistry registry;

    public PageQualityService(PageQualityCheckRegistry registry) {
        this.registry = registry;
    }

    /** Inspect one of a page's locale versions, given the HTML rendered for it. */
    public QualityReport inspect(SiteView site, Page page, Locale locale, String resolvedHtml) {
        var siteDefault = site.defaultLocale();
        PageMeta meta = PageViews.toView(page, locale, siteDefault);
        // A null base URL yields a site-relative canonical, which is just the locale path from
        // LocaleUrls.
        String canonical = (site.baseUrl() == null ? "" : site.baseUrl())
                + LocaleUrls.urlFor(page, locale, siteDefault);
        // resolvedHtml is passed through as given; checks that parse HTML read it from the view.
        var view = new PageView(site, meta, locale, canonical, resolvedHtml);
        return QualityReport.of(registry.inspect(view));
    }
}
