package mx.raldaro.runway.web;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import mx.raldaro.runway.seo.SeoConfigService;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.storage.SiteFileStore;

import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Serves the active site's static assets under {@code /static/}, resolved through
 * {@link SiteFileStore#resolveServable}.
 *
 * <p>Content-type detection is left to Spring's {@link MediaTypeFactory} so that common
 * formats receive their MIME type rather than a blanket {@code application/octet-stream}.
 */
@Controller
public class SiteStaticController {

    /**
     * A relative root: every request path is resolved and normalized against it, and the result
     * must still start with it to be served.
     */
    private static final Path STATIC_ROOT = Path.of("static");

    /**
     * A path served for download rather than rendered in the browser. The distinction is made on
     * the request path under {@code static/} based on this prefix, not on the file's extension.
     */
    private static final String DOC_PREFIX = "doc";

    private final SiteResolver siteResolver;
    private final SiteFileStore files;
    private final List<SiteStaticGuard> guards;
    private final RunwayHttpCacheProperties httpCache;
    private final SeoConfigService seo;

    public SiteStaticController(SiteResolver siteResolver, SiteFileStore files,
            List<SiteStaticGuard> guards, RunwayHttpCacheProperties httpCache, SeoConfigService seo) {
        this.siteResolver = siteResolver;
        this.files = files;
        // Copied once at construction, so later changes to the injected list do not change which
        // guards are consulted.
        this.guards = List.copyOf(guards);
        this.httpCache = httpCache;
        this.seo = seo;
    }

    /** The file under {@code static/} as bytes. {@code *resource} captures the rest of the path. */
    @GetMapping("/static/{*resource}")
    @ResponseBody
    public ResponseEntity<Resource> serve(@PathVariable String resource) {
        Site site = siteResolver.current().orElse(null);
        if (site == null) {
            return notFound();
        }

        // A capture that is empty or only "/" yields null and is answered as not found.
        String rel = relUnderStatic(resource);
        if (rel == null) {
            return notFound();
        }

        // normalize() collapses ".." segments. "a/../../x" becomes "../x", which falls outside
        // STATIC_ROOT and gets a 404. "a/.." resolves to the root itself, which the equals check
        // refuses.
        Path resolved = STATIC_ROOT.resolve(rel).normalize();
        if (!resolved.startsWith(STATIC_ROOT) || resolved.equals(STATIC_ROOT)) {
            return notFound();
        }

        // The normalized path relative to static/, e.g. "static/doc/a.pdf" becomes "doc/a.pdf".
        // The hidden check, the guards, the document test and the content type all work on this
        // form.
        String staticRelPath = STATIC_ROOT.relativize(resolved).toString();
        // Hidden paths are refused before any guard or file lookup.
        if (SiteStaticController.isHidden(staticRelPath)) {
            return notFound();
        }
        // Any guard may withhold a path; with no guards nothing is withheld.
        for (SiteStaticGuard guard : guards) {
            if (guard.isWithheld(site.id(), staticRelPath)) {
                return notFound();
            }
        }

        // The store receives the path including its "static/" prefix, not the form the guards saw.
        Optional<Path> file = files.resolveServable(site.id(), resolved.toString());
        if (file.isEmpty()) {
            return notFound();
        }
        Path path = file.get();

        // Decided on the normalized path, so "img/../doc/a.pdf" is served as a document.
        boolean document = isDocument(staticRelPath);
        // Documents use the assets cache policy; other files the per-path policy.
        ResponseEntity.BodyBuilder builder = ResponseEntity.ok()
                .header(HttpHeaders.CACHE_CONTROL,
                        document ? httpCache.assetsOrDefault() : httpCache.cacheControlFor(staticRelPath));
        if (document) {
            // Keep an uploaded document out of a search index when the site's SEO settings ask for it.
            if (seo.get(site.id()).documentsNoindex()) {
                builder.header("X-Robots-Tag", "noindex");
            }
            builder.header("X-Content-Type-Options", "nosniff")
                   .header(HttpHeaders.CONTENT_DISPOSITION,
                           "attachment; filename=\"" + downloadName(path) + "\"")
                   .contentType(MediaType.APPLICATION_OCTET_STREAM);
        } else {
            // The type comes from the request path's extension. An unknown extension falls back to
            // application/octet-stream.
            MediaType type = MediaTypeFactory.getMediaType(staticRelPath)
                    .orElse(MediaType.APPLICATION_OCTET_STREAM);
            builder.contentType(type);
            // An active content type executes in this origin when navigated to directly.
            if (isScriptableDocument(staticRelPath)) {
                builder.header("Content-Security-Policy", "sandbox");
            }
        }
        return builder.body(new PathResource(path));
    }

    /**
     * Whether the file is of a type that can run script when opened directly; such files are
     * served with a sandboxing content security policy.
     */
    static boolean isScriptableDocument(String staticRelPath) {
        String name = staticRelPath.toLowerCase(Locale.ROOT);
        // Case-insensitive suffix match, so "LOGO.SVG" is sandboxed like "logo.svg".
        return SCRIPTABLE_DOCUMENTS.stream().anyMatch(name::endsWith);
    }

    private static final List<String> SCRIPTABLE_DOCUMENTS =
            List.of(".svg", ".svgz", ".xml", ".xsl", ".xslt", ".xhtml", ".xht", ".html", ".htm");

    /**
     * A path with any segment beginning with {@code .}. Such a folder or file is the residue of a
     * tool, a repository or an operating system, and is not served. {@code .well-known} is exempt
     * because it is the RFC 8615 base for ACME, security.txt and the rest.
     */
    static boolean isHidden(String staticRelPath) {
        // Backslashes are treated as separators too, so a segment such as ".git" is caught
        // whichever separator the path uses.
        for (String part : staticRelPath.replace('\\', '/').split("/")) {
            // Only the exact segment ".well-known" is exempt; ".well-known2" is still hidden.
            if (part.startsWith(".") && !part.equals(".well-known")) {
                return true;
            }
        }
        return false;
    }

    /** The {@code doc} folder itself or anything beneath it; a sibling such as {@code documents/} does not match. */
    private static boolean isDocument(String staticRelPath) {
        // "doc" and "doc/x.pdf" match; "docs/x.pdf" and "documents/x.pdf" do not.
        return staticRelPath.equals(DOC_PREFIX) || staticRelPath.startsWith(DOC_PREFIX + '/');
    }

    /**
     * The {@code Content-Disposition} filename for a document: the file's own name with control
     * characters, quotes and backslashes removed. A name that was all unsafe characters degrades
     * to {@code download} rather than to an empty parameter.
     */
    private static String downloadName(Path path) {
        String name = path.getFileName().toString();
        StringBuilder safe = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // CR and LF are below 0x20, so no character here can end the header line early.
            if (c < 0x20 || c == 0x7f || c == '"' || c == '\\') {
                continue; // controls include CR/LF; the rest would leave the quoted string
            }
            safe.append(c);
        }
        // For example, "\"\"" filters to empty and is sent as filename="download".
        return safe.isEmpty() ? "download" : safe.toString();
    }

    /** The path under {@code static/}, or null when there is nothing to serve. */
    private static String relUnderStatic(String captured) {
        if (captured == null) {
            return null;
        }
        // {*resource} captures with a leading "/", so one is stripped. "//x" keeps "/x", an
        // absolute path that resolve() returns unchanged and the startsWith check then refuses.
        String rel = captured.startsWith("/") ? captured.substring(1) : captured;
        return rel.isBlank() ? null : rel;
    }

    private static ResponseEntity<Resource> notFound() {
        return ResponseEntity.notFound().build();
    }
}
