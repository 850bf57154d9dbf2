package mx.raldaro.runway.web;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import mx.raldaro.runway.content.ContentCatalog;
import mx.raldaro.runway.content.ContentRouter;
import mx.raldaro.runway.content.RoutableContent;
import mx.raldaro.runway.page.LocaleNegotiator;
import mx.raldaro.runway.page.LocaleUrls;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageRouting;
import mx.raldaro.runway.page.PageValidator;
import mx.raldaro.runway.page.PageValidatorService;
import mx.raldaro.runway.page.RenderModelBuilder;
import mx.raldaro.runway.page.Routable;
import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteViews;
import mx.raldaro.runway.spi.model.ContentBody;
import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.widget.WidgetModelBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Serves site pages by resolved path: {@code GET /**} resolves a kernel
 * {@link Page} or a {@link ContentRouter}-matched content item, picks the
 * locale (explicit locale prefix, {@code ?lang} override, else cookie and
 * Accept-Language negotiation with a 302 to the chosen locale), and renders
 * the master layout + body template through {@link PageRenderer}. The
 * {@code urls} model key carries the combined page and content URL map.
 *
 * <p>Cache discipline: a normal 200 carries an ETag plus the public-pages
 * Cache-Control (or the per-page / per-content override); 304s carry the
 * validator and re-stamp Cache-Control. Renders whose widgets depend on the
 * query string use {@link #QUERY_RENDER_CACHE_CONTROL} without an ETag, and
 * degraded renders are served with {@code Cache-Control: no-store}.
 */
@Controller
public class PageController {

    private static final Logger log = LoggerFactory.getLogger(PageController.class);

    /**
     * Cache-Control for renders whose widgets have anchors and the request
     * carries a query string: the body depends on the query, so such
     * responses get no page ETag.
     */
    static final String QUERY_RENDER_CACHE_CONTROL = "private, no-cache";

    private final SiteResolver siteResolver;
    private final PageRouting routing;
    private final ContentRouter contentRouter;
    private final ContentCatalog contentCatalog;
    private final RenderModelBuilder modelBuilder;
    private final WidgetModelBuilder widgetModelBuilder;
    private final PageValidatorService pageValidator;
    private final PageRenderer renderer;
    private final ErrorPages errorPages;
    private final RunwayHttpCacheProperties httpCache;
    private final PublicPageNonce publicNonce;

    public PageController(SiteResolver siteResolver,
                          PageRouting routing,
                          ContentRouter contentRouter,
                          ContentCatalog contentCatalog,
                          RenderModelBuilder modelBuilder,
                          WidgetModelBuilder widgetModelBuilder,
                          PageValidatorService pageValidator,
                          PageRenderer renderer,
                          ErrorPages errorPages,
                          RunwayHttpCacheProperties httpCache) {
        // With no nonce, publishNonce() does nothing.
        this(siteResolver, routing, contentRouter, contentCatalog, modelBuilder,
                widgetModelBuilder, pageValidator, renderer, errorPages, httpCache, null);
    }

    @Autowired
    public PageController(SiteResolver siteResolver,
                          PageRouting routing,
                          ContentRouter contentRouter,
                          ContentCatalog contentCatalog,
                          RenderModelBuilder modelBuilder,
                          WidgetModelBuilder widgetModelBuilder,
                          PageValidatorService pageValidator,
                          PageRenderer renderer,
                          ErrorPages errorPages,
                          RunwayHttpCacheProperties httpCache,
                          PublicPageNonce publicNonce) {
        this.publicNonce = publicNonce;
        this.siteResolver = siteResolver;
        this.routing = routing;
        this.contentRouter = contentRouter;
        this.contentCatalog = contentCatalog;
        this.modelBuilder = modelBuilder;
        this.widgetModelBuilder = widgetModelBuilder;
        this.pageValidator = pageValidator;
        this.renderer = renderer;
        this.errorPages = errorPages;
        this.httpCache = httpCache;
    }

    @GetMapping("/**")
    @ResponseBody
    public ResponseEntity<String> serve(HttpServletRequest request) {
        // With no resolved site, there is nothing to render with, so the response is an English
        // 404 with a null site.
        Site site = siteResolver.current().orElse(null);
        String path = request.getRequestURI();

        if (site == null) {
            return errorPages.render(null, Locale.ENGLISH, HttpStatus.NOT_FOUND);
        }
        Locale siteDefault = site.defaultLocale();

        try {
            // Reserved paths answer 404 here and are never rendered as pages.
            if (RequestPaths.eitherMatches(request, PageController::isReserved)) {
                return errorPages.render(site, siteDefault, HttpStatus.NOT_FOUND);
            }

            LocaleUrls.Prefix prefix = LocaleUrls.parse(path, site);
            // With no locale prefix, lookups use the site default locale.
            Locale lookupLocale = prefix.present() ? prefix.locale() : siteDefault;

            // Resolution order: kernel pages first, content routes second.
            Optional<Page> found = routing.find(site, prefix.restPath(), lookupLocale);
            if (found.isPresent()) {
                Page page = found.get();
                return dispatch(request, site, prefix, page,
                        locale -> render(request, site, page, locale));
            }

            // Content routes are consulted only when a virtual source exists.
            if (contentRouter.hasVirtualSources()) {
                SiteView siteView = SiteViews.toView(site);
                Optional<ContentRouter.ContentMatch> match =
                        contentRouter.resolve(siteView, prefix.restPath(), lookupLocale);
                if (match.isPresent()) {
                    RoutableContent content = match.get().content();
                    return dispatch(request, site, prefix, content,
                            locale -> renderVirtual(request, site, siteView, match.get(), locale));
                }
            }

            // Gone paths answer 410.
            if (routing.isGone(site, prefix.restPath(), lookupLocale)) {
                return errorPages.render(site, lookupLocale, HttpStatus.GONE);
            }

            // Canonical redirect wins over bare 404.
            Optional<String> canonical = routing.canonicalPathFor(site, prefix.restPath(), lookupLocale);
            if (canonical.isPresent()) {
                // The locale prefix is kept on the canonical target, e.g. prefix de with canonical
                // /about gives /de/about.
                String target = prefix.present()
                        ? "/" + prefix.locale().getLanguage() + canonical.get()
                        : canonical.get();
                // The query string is forwarded unchanged, including any lang parameter.
                return redirect(HttpStatus.MOVED_PERMANENTLY, withQuery(target, request, false), null);
            }

            return errorPages.render(site, lookupLocale, HttpStatus.NOT_FOUND);
        } catch (RuntimeException ex) {
            // Any runtime failure becomes a 500 in the site default locale, and a nonce published
            // before the failure is withdrawn.
            log.error("serving '{}' for site '{}' failed", path, site.id(), ex);
            PublicPageNonce.withdraw(request);
            return errorPages.render(site, siteDefault, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Locale negotiation shared by kernel pages and content routes: the
     * {@code ?lang} override redirects (302) to the chosen locale's URL and
     * sets the preference cookie, falling back to the site default when the
     * target does not serve that locale; an explicit prefix of the default
     * locale redirects (301) to the unprefixed URL; any other prefix renders
     * that locale, or 404 when the target does not serve it; otherwise
     * cookie → Accept-Language negotiation, 302 to the negotiated locale when
     * it is not the default.
     */
    private ResponseEntity<String> dispatch(HttpServletRequest request, Site site,
                                            LocaleUrls.Prefix prefix, Routable target,
                                            Function<Locale, ResponseEntity<String>> renderIn) {
        Locale siteDefault = site.defaultLocale();

        // ?lang=XX — 302 with the preference cookie set and ?lang stripped.
        String langParam = request.getParameter("lang");
        if (langParam != null) {
            Locale chosen = LocaleNegotiator.supported(langParam, site);
            // Falls back to the site default when the site does not support the requested lang or
            // the target lacks it, e.g. ?lang=xx redirects to the default URL.
            Locale targetLocale = chosen != null && target.hasLocale(chosen, siteDefault)
                    ? chosen : siteDefault;
            String location = LocaleUrls.urlFor(target, targetLocale, siteDefault);
            // Uses 302 because the result depends on the parameter. The cookie makes later
            // negotiation pick the same locale.
            return redirect(HttpStatus.FOUND,
                    withQuery(location, request, true),
                    preferenceCookie(site.id(), targetLocale.getLanguage()));
        }

        if (prefix.present()) {
            Locale loc = prefix.locale();
            // The default locale is only ever served unprefixed, so /en/... redirects permanently
            // when en is the default.
            if (loc.equals(siteDefault)) {
                return redirect(HttpStatus.MOVED_PERMANENTLY,
                        withQuery(LocaleUrls.urlFor(target, siteDefault, siteDefault), request, false), null);
            }
            if (!target.hasLocale(loc, siteDefault)) {
                // A prefixed locale the target lacks is a 404, rendered in the site default.
                return errorPages.render(site, siteDefault, HttpStatus.NOT_FOUND);
            }
            return renderIn.apply(loc);
        }

        // Without the header, getLocales() yields the server default locale. Checking the header
        // keeps that locale from being treated as a client preference.
        List<Locale> accepted = request.getHeader(HttpHeaders.ACCEPT_LANGUAGE) == null
                ? List.of()
                : Collections.list(request.getLocales());
        Locale resolved = LocaleNegotiator.negotiate(site, target,
                cookieLocale(request, site.id()), accepted);
        // Only the default locale renders in place. Any other negotiated locale redirects to its
        // prefixed URL.
        if (resolved.equals(siteDefault)) {
            return renderIn.apply(resolved);
        }
        return redirect(HttpStatus.FOUND,
                withQuery(LocaleUrls.urlFor(target, resolved, siteDefault), request, false), null);
    }

    /** {@link #render} for a ContentRouter match: the body comes from the
     *  content router, the rest of the model mirrors the kernel path. A
     *  missing body or a degraded render is served with no-store. */
    private ResponseEntity<String> renderVirtual(HttpServletRequest request, Site site,
                                                 SiteView siteView,
                                                 ContentRouter.ContentMatch match,
                                                 Locale locale) {
        RoutableContent content = match.content();
        // A per-content Cache-Control wins over the public-pages default.
        String cacheControl = content.cacheControl() != null
                ? content.cacheControl() : httpCache.publicPagesOrDefault();

        Map<String, String> query = queryParams(request);
        PageValidator validator = pageValidator.computeVirtual(site, content, locale,
                request.getQueryString());
        // The nonce is published before the 304 check, so it is also published for 304 answers.
        publishNonce(request, validator);
        // Query-dependent renders never answer 304, even when the request's validator matches.
        boolean queryDependent = !query.isEmpty()
                && widgetModelBuilder.hasAnchors(site.id(), null, content.masterTemplate());
        if (!queryDependent && !ContributionGuard.isDegraded(request)
                && validator.isNotModified(request)) {
            return ResponseEntity.status(HttpStatus.NOT_MODIFIED)
                    .eTag(validator.etag())
                    .header(HttpHeaders.CACHE_CONTROL, cacheControl)
                    .build();
        }

        // A null base URL is passed on as "".
        String baseUrl = siteView.baseUrl() == null ? "" : siteView.baseUrl();
        String masterName = "__site__/" + site.id() + "/" + content.masterTemplate();
        Map<String, Object> model = modelBuilder.build(
                siteView, content, locale, masterName, request.getRequestURI(), baseUrl);

        Optional<ContentBody> fetched = contentRouter.body(match, siteView, locale);
        // A missing body renders as empty, and the response is later sent with no-store.
        ContentBody body = fetched.orElse(ContentBody.empty());
        Map<String, Object> contentModel = new HashMap<>();
        contentModel.put("id", content.ref().id());
        contentModel.put("sourceKey", content.sourceKey());
        contentModel.put("title", content.titleFor(locale));
        contentModel.put("description", content.descriptionFor(locale));
        contentModel.put("bodyHtml", body.bodyHtml());
        contentModel.put("attributes", body.attributes());
        // String form of the update timestamp; empty when unknown.
        contentModel.put("updatedAt", content.ref().updatedAt() == null
                ? "" : content.ref().updatedAt().toString());
        // Map.copyOf throws on null values, so every value above must be non-null; a throw here
        // becomes a 500 in serve().
        model.put("content", Map.copyOf(contentModel));

        model.put("widgets", widgetModelBuilder.buildForMaster(site.id(), content.masterTemplate(),
                siteView, (PageMeta) model.get("page"), locale, query, request.getRequestURI()));

        // One URL map covering both kernel pages and content.
        Map<String, String> urls = new HashMap<>(routing.urlMap(site, locale));
        // Content URLs are added second, so they replace page URLs with the same key.
        urls.putAll(contentCatalog.urlMap(siteView, locale));
        model.put("urls", urls);

        // The head context must be set before rendering.
        request.setAttribute("runway.head.context",
                modelBuilder.headContext(siteView, content, locale, baseUrl, false,
                        RequestOrigin.trusted(baseUrl, request)));
        String html = renderer.render(site.id(), content.ref().bodyTemplate(), locale, model);

        // A fetched body on a non-degraded render gets the normal validators;
        // otherwise the render is not cached and the public nonce is withdrawn.
        if (!fetched.isEmpty() && !ContributionGuard.isDegraded(request)) {
            return validated(html, validator, cacheControl, queryDependent);
        }
        PublicPageNonce.withdraw(request);
        return ResponseEntity.ok()
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .body(html);
    }

    private ResponseEntity<String> render(HttpServletRequest request, Site site, Page page, Locale locale) {
        String cacheControl = page.cacheControl() != null
                ? page.cacheControl() : httpCache.publicPagesOrDefault();
        Map<String, String> query = queryParams(request);

        // The validator covers the raw query string, so different queries give different ETags.
        PageValidator validator = pageValidator.compute(site, page, locale, request.getQueryString());
        publishNonce(request, validator);
        // Anchored widgets with a query string: the body depends on the
        // query, so the page loses its ETag and 304 eligibility.
        boolean queryDependent = !query.isEmpty()
                && widgetModelBuilder.hasAnchors(site.id(), page.slug(), page.template());
        if (!queryDependent && !ContributionGuard.isDegraded(request)
                && validator.isNotModified(request)) {
            return ResponseEntity.status(HttpStatus.NOT_MODIFIED)
                    .eTag(validator.etag())
                    .header(HttpHeaders.CACHE_CONTROL, cacheControl)
                    .build();
        }

        SiteView siteView = SiteViews.toView(site);
        String baseUrl = siteView.baseUrl() == null ? "" : siteView.baseUrl();
        String masterName = "__site__/" + site.id() + "/" + page.template();
        Map<String, Object> model = modelBuilder.build(
                siteView, page, locale, masterName, request.getRequestURI(), baseUrl);
        model.put("widgets", widgetModelBuilder.build(site.id(), page.slug(), page.template(),
                siteView, (PageMeta) model.get("page"), locale, query, request.getRequestURI()));
        Map<String, String> urls = new HashMap<>(routing.urlMap(site, locale));
        urls.putAll(contentCatalog.urlMap(siteView, locale));
        model.put("urls", urls);
        request.setAttribute("runway.head.context",
                modelBuilder.headContext(siteView, page, locale, baseUrl, false,
                        RequestOrigin.trusted(baseUrl, request)));
        // The body template is named by slug, while the master template is named by
        // page.template().
        String html = renderer.render(site.id(), "__site__/" + site.id() + "/" + page.slug(), locale, model);

        // Render first, then decide cacheability: a degraded render is served
        // with no-store and withdraws the public nonce; a normal render gets
        // the validators.
        if (ContributionGuard.isDegraded(request)) {
            PublicPageNonce.withdraw(request);
            return ResponseEntity.ok()
                    .header(HttpHeaders.CACHE_CONTROL, "no-store")
                    .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                    .body(html);
        }
        return validated(html, validator, cacheControl, queryDependent);
    }

    private static ResponseEntity<String> validated(String html, PageValidator validator,
                                                    String cacheControl, boolean queryDependent) {
        ResponseEntity.BodyBuilder ok = ResponseEntity.ok()
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8));
        // No ETag here, because it would stand for a body that changes with the query.
        if (queryDependent) {
            return ok.header(HttpHeaders.CACHE_CONTROL, QUERY_RENDER_CACHE_CONTROL).body(html);
        }
        return ok.eTag(validator.etag()).header(HttpHeaders.CACHE_CONTROL, cacheControl).body(html);
    }

    /** Publish the render's ETag through the public nonce (no-op when
     *  absent). */
    private void publishNonce(HttpServletRequest request, PageValidator validator) {
        if (publicNonce != null) {
            publicNonce.publish(request, validator.etag());
        }
    }

    /** Flat query-string → value map (first value per name) for the widget
     *  render context; empty when there is no query string. */
    private static Map<String, String> queryParams(HttpServletRequest request) {
        Map<String, String> q = new HashMap<>();
        request.getParameterMap().forEach((k, v) -> {
            // Only the first value per name is kept, e.g. ?a=1&a=2 gives a=1. Names with no value
            // are skipped.
            if (v != null && v.length > 0 && v[0] != null) {
                q.put(k, v[0]);
            }
        });
        return q;
    }

    /**
     * Append the incoming query string to a redirect target.
     * {@code dropLang} strips a consumed {@code ?lang} parameter before
     * forwarding.
     */
    private static String withQuery(String location, HttpServletRequest request, boolean dropLang) {
        String query = request.getQueryString();
        if (query == null || query.isBlank()) {
            return location;
        }
        // Strip CR/LF: the result goes straight into the Location header.
        query = query.replaceAll("[\\r\\n]", "");
        if (dropLang) {
            // Example: lang=de&x=1&language=en becomes x=1&language=en. Only an exact lang name is
            // removed.
            query = Arrays.stream(query.split("&"))
                    .filter(part -> !part.equals("lang") && !part.startsWith("lang="))
                    .collect(Collectors.joining("&"));
            if (query.isBlank()) {
                return location;
            }
        }
        // Uses & when the location already carries a query, e.g. /p?x=1 plus y=2 gives /p?x=1&y=2.
        return location + (location.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    private static ResponseEntity<String> redirect(HttpStatus status, String location,
                                                   ResponseCookie cookie) {
        ResponseEntity.BodyBuilder builder = ResponseEntity.status(status).header(HttpHeaders.LOCATION, location);
        if (cookie != null) {
            builder = builder.header(HttpHeaders.SET_COOKIE, cookie.toString());
        }
        return builder.build();
    }

    private static ResponseCookie preferenceCookie(String siteId, String languageCode) {
        // No max-age is set, so this is a session cookie. It applies to the whole site and is
        // hidden from scripts.
        return ResponseCookie.from(LocaleNegotiator.preferenceCookieName(siteId), languageCode)
                .path("/")
                .httpOnly(true)
                .sameSite("Lax")
                .build();
    }

    private static String cookieLocale(HttpServletRequest request, String siteId) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        String name = LocaleNegotiator.preferenceCookieName(siteId);
        for (Cookie cookie : cookies) {
            if (name.equals(cookie.getName())) {
                // The first cookie with the matching name wins.
                return cookie.getValue();
            }
        }
        return null;
    }

    /** Paths the catch-all yields to other handlers. */
    private static boolean isReserved(String path) {
        return ReservedPaths.atRequestTime(path);
    }
}
