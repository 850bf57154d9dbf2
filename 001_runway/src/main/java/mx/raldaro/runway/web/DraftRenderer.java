package mx.raldaro.runway.web;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.content.ContentCatalog;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageRouting;
import mx.raldaro.runway.page.RenderModelBuilder;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteViews;
import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.widget.WidgetModelBuilder;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Renders a {@link Page} to HTML with the same model the public site builds: the page model, the widget stubs and
 * the {@code urls} cross-link map made of page routes and content catalog items.
 */
@Component
public class DraftRenderer {

    /**
     * The renderer, site resolver and template cache are the same ones the public site uses, so a
     * draft renders through the same machinery.
     */
    private final RenderModelBuilder modelBuilder;
    private final WidgetModelBuilder widgetModelBuilder;
    private final PageRouting routing;
    private final ContentCatalog contentCatalog;
    private final PageRenderer renderer;
    private final TemplateCacheService templateCache;
    private final SiteResolver siteResolver;

    /**
     * @param modelBuilder       builds the page model
     * @param widgetModelBuilder builds the widget stubs for the page
     * @param routing            page slug to URL map for the cross-link map
     * @param contentCatalog     content item URLs for the cross-link map
     * @param renderer           Thymeleaf renderer
     * @param templateCache      the page's cached template is dropped before a preview render
     * @param siteResolver       the rendered site is bound here for the duration of {@link #renderForIndex}
     */
    public DraftRenderer(RenderModelBuilder modelBuilder, WidgetModelBuilder widgetModelBuilder,
                         PageRouting routing, ContentCatalog contentCatalog, PageRenderer renderer,
                         TemplateCacheService templateCache, SiteResolver siteResolver) {
        this.modelBuilder = modelBuilder;
        this.widgetModelBuilder = widgetModelBuilder;
        this.routing = routing;
        this.contentCatalog = contentCatalog;
        this.renderer = renderer;
        this.templateCache = templateCache;
        this.siteResolver = siteResolver;
    }

    /**
     * Renders {@code page} of {@code site} in {@code locale} to HTML. {@code baseUrl} is handed to the model builder
     * as the absolute origin for generated links.
     *
     * <p>The page's entry in the template cache is dropped first ({@code evictPage}), so the render reflects the
     * current file content.</p>
     */
    public String render(Site site, Page page, Locale locale, String baseUrl) {
        return render(site, page, locale, baseUrl, true);
    }

    /**
     * Renders {@code page} with a blank base URL and without dropping any cached template, while {@code site} is
     * bound to the site resolver.
     */
    public String renderForIndex(Site site, Page page, Locale locale) {
        // Bind the rendered site for the duration of the render and restore the caller's binding afterwards.
        Site previous = siteResolver.current().orElse(null);
        // The binding is replaced for the whole render, so code that asks the resolver for the
        // current site sees the rendered site.
        siteResolver.bind(site);
        try {
            // A blank base URL and no eviction: renders for indexing go through the template cache
            // as it stands.
            return render(site, page, locale, "", false);
        } finally {
            if (previous == null) {
                siteResolver.clear();
            } else {
                // Restoring the earlier site, rather than clearing, lets a nested renderForIndex
                // hand the outer caller's binding back.
                siteResolver.bind(previous);
            }
        }
    }

    private String render(Site site, Page page, Locale locale, String baseUrl, boolean evictFirst) {
        // Flags the live request (when there is one) for site-message capture during this render. The previous value
        // is saved on entry and restored on exit, so a nested render leaves the caller's flag as it found it.
        HttpServletRequest servletRequest =
                RequestContextHolder.getRequestAttributes()
                        instanceof ServletRequestAttributes servletAttributes
                        ? servletAttributes.getRequest() : null;
        // The earlier value is kept so the finally block can restore it. Outside a servlet request
        // there is nothing to flag.
        Object priorSinkFlag = servletRequest == null ? null
                : servletRequest.getAttribute("mx.raldaro.runway.render.siteMessages");
        if (servletRequest != null) {
            servletRequest.setAttribute("mx.raldaro.runway.render.siteMessages", Boolean.TRUE);
        }
        try {
            SiteView siteView = SiteViews.toView(site);
            // The page's own master template within the site scope.
            String master = "__site__/" + site.id() + "/" + page.template();
            // The route is the slug under the root; slug "about" gives "/about".
            Map<String, Object> model = modelBuilder.build(siteView, page, locale, master, "/" + page.slug(), baseUrl);

            // This cast assumes the model builder stored a PageMeta under "page"; anything else
            // fails here with a ClassCastException.
            model.put("widgets", widgetModelBuilder.build(site.id(), page.slug(), page.template(),
                    siteView, (PageMeta) model.get("page"), locale, Map.of()));
            // Cross-link map: page routes plus the content catalog's item URLs.
            Map<String, String> urls = new HashMap<>(routing.urlMap(site, locale));
            // Content catalog entries are applied after page routes, so when both use the same key
            // the content item URL wins.
            urls.putAll(contentCatalog.urlMap(siteView, locale));
            model.put("urls", urls);

            // The eviction happens right before the render call and after the model is built, so
            // the template is read fresh for this render.
            if (evictFirst) {
                templateCache.evictPage(site.id(), page.slug());
            }
            // The template rendered is named by the slug, while the master comes from
            // page.template(). Site "s1" and slug "about" give "__site__/s1/about".
            return renderer.render(site.id(), "__site__/" + site.id() + "/" + page.slug(), locale, model);
        } finally {
            if (servletRequest != null) {
                // No flag before this render means the attribute is removed entirely rather than
                // left as null.
                if (priorSinkFlag == null) {
                    servletRequest.removeAttribute("mx.raldaro.runway.render.siteMessages");
                } else {
                    servletRequest.setAttribute("mx.raldaro.runway.render.siteMessages", priorSinkFlag);
                }
            }
        }
    }
}
