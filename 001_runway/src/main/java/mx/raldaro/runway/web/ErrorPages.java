package mx.raldaro.runway.web;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteContact;
import mx.raldaro.runway.site.SiteContactService;
import mx.raldaro.runway.site.SiteParamsService;
import mx.raldaro.runway.site.SiteViews;
import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Renders the error page a failure should show: the site's own {@code _<status>.html} template when it has one, a
 * static fallback otherwise.
 */
@Component
public class ErrorPages {

    private static final Logger log = LoggerFactory.getLogger(ErrorPages.class);

    private static final String TEMPLATES_DIR = "templates";

    private final StorageLayout layout;
    private final PageRenderer renderer;
    private final SiteParamsService siteParams;
    private final SiteContactService contact;

    /**
     * Without site params and contact services; the model then carries empty params and {@link SiteContact#EMPTY}.
     */
    public ErrorPages(StorageLayout layout, PageRenderer renderer) {
        // Both services stay null. model() checks for that instead of calling them.
        this(layout, renderer, null, null);
    }

    @Autowired
    public ErrorPages(StorageLayout layout, PageRenderer renderer, SiteParamsService siteParams,
                      SiteContactService contact) {
        this.layout = layout;
        this.renderer = renderer;
        this.siteParams = siteParams;
        this.contact = contact;
    }

    /**
     * Renders the {@code _<code>} template of {@code site} when that file exists; otherwise, or when it fails to
     * render, the static fallback page.
     */
    public ResponseEntity<String> render(Site site, Locale locale, HttpStatus status) {
        if (site != null) {
            // Status 404 gives "_404", looked up as templates/_404.html in the site's directory.
            String name = "_" + status.value();
            Path file = layout.siteDir(site.id()).resolve(TEMPLATES_DIR).resolve(name + ".html");
            // A missing file or a directory skips the template and goes straight to the static
            // page.
            if (Files.isRegularFile(file)) {
                try {
                    String master = "__site__/" + site.id() + "/" + name;
                    // The master named in the call is the error template itself; the model's
                    // "master" entry points at the site's _master template instead.
                    return body(status, renderer.render(site.id(), master, locale,
                            model(site, locale, status, siteParams, contact)));
                } catch (RuntimeException e) {
                    // A site's own error page must never be what fails: anything broken here serves the static
                    // page instead.
                    log.error("error page {} for site '{}' failed to render; serving the static fallback",
                            name, site.id(), e);
                }
            }
        }
        // A null site, a missing template or a failed render all end here with the same status.
        return body(status, staticHtml(status));
    }

    /**
     * A light page model: the site, page meta, locale and titles, empty alternates, widgets and urls, site params
     * and contact, and {@code noindex} so the error page is not indexed.
     */
    private static Map<String, Object> model(Site site, Locale locale, HttpStatus status,
                                             SiteParamsService siteParams, SiteContactService contact) {
        SiteView view = SiteViews.toView(site);
        String reason = status.getReasonPhrase();
        Map<String, Object> model = new HashMap<>();
        model.put("site", view);
        // List.of rejects null elements, so locale must not be null here.
        model.put("page", new PageMeta("_" + status.value(), reason, "",
                List.of(locale), locale, true, true));
        model.put("locale", locale);
        model.put("master", "__site__/" + site.id() + "/_master");
        // For 404 this gives "404 Not Found".
        model.put("pageTitle", status.value() + " " + reason);
        model.put("pageDescription", "");
        model.put("canonical", "");
        model.put("xDefault", "");
        model.put("activeNav", "");
        // The year is taken at render time, as a string.
        model.put("year", String.valueOf(Year.now().getValue()));
        // No alternates, language menu, widgets or cross-links on error pages; the keys are present but empty.
        model.put("alternates", List.of());
        model.put("siteLocales", List.of());
        model.put("widgets", Map.of());
        model.put("urls", Map.of());
        model.put("noindex", true);
        // With no params service the template receives an empty map rather than null.
        model.put("params", siteParams == null ? Map.of() : siteParams.get(site.id()));
        model.put("contact", contact == null ? SiteContact.EMPTY : contact.get(site.id()));
        return model;
    }

    /**
     * Site-rendered and static error pages both pass through here, so both get no-store and UTF-8
     * HTML.
     */
    private static ResponseEntity<String> body(HttpStatus status, String html) {
        // Never stored: the next load must re-render, not replay an error out of some cache.
        return ResponseEntity.status(status)
                .cacheControl(CacheControl.noStore())
                .contentType(new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8))
                .body(html);
    }

    /**
     * The self-contained fallback page; it needs no site, model or template.
     */
    private static String staticHtml(HttpStatus status) {
        // The reason phrase is escaped before it is placed in the title and heading.
        String reason = escape(status.getReasonPhrase());
        return "<!DOCTYPE html>\n"
                + "<html lang=\"en\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"robots\" content=\"noindex\">"
                + "<title>" + status.value() + " " + reason + "</title>"
                + "</head><body><h1>" + status.value() + " " + reason + "</h1></body></html>";
    }

    private static String escape(String text) {
        // A null reason phrase becomes an empty string, so the page still shows the status number.
        return text == null ? ""
                : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
