package mx.raldaro.runway.web;

import java.nio.file.Path;
import java.util.Map;

import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;

import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.TemplateSpec;
import org.thymeleaf.cache.ICacheEntryValidity;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.FileTemplateResolver;
import org.thymeleaf.templateresource.FileTemplateResource;
import org.thymeleaf.templateresource.ITemplateResource;

/**
 * Resolves a {@code __site__/<siteId>/<name>} template name to {@code <siteDir>/templates/<name>.html}.
 *
 * <p>Templates are read as plain files and their cache entries are stamp-validated, so edits are
 * picked up on the next render.
 */
public class SiteTemplateResolver extends FileTemplateResolver {

    /** Names handled by this resolver. */
    public static final String PREFIX = "__site__/";

    /**
     * The site id whose {@code templates/} directory a site page resolves against.
     * <p/>
     * It is threaded per render, not held per thread: a site page's view is found by name, and a view
     * named by another view's fragment expression is found inside the same request with no spec of its
     * own to carry a site.
     */
    public static final String RENDER_SITE_ATTRIBUTE = "runway.renderSite";

    /**
     * A template named "layouts/base" is read from templates/layouts/base.html.
     */
    private static final String TEMPLATES_DIR = "templates";
    private static final String SUFFIX = ".html";

    private final StorageLayout layout;

    public SiteTemplateResolver(StorageLayout layout) {
        this.layout = layout;
        setName("siteTemplateResolver");
        setTemplateMode(TemplateMode.HTML);
        setUseDecoupledLogic(true);
        setCacheable(true);
        setCharacterEncoding("UTF-8");
        // A missing file makes this resolver decline, so the engine tries the next resolver
        // instead of failing the read.
        setCheckExistence(true);
        // Consulted ahead of resolvers with a higher order.
        setOrder(1);
    }

    /**
     * A {@link TemplateSpec} that renders {@code template} under {@code siteId} without reserving
     * it on the thread. A missing or blank site id is rejected.
     */
    public static TemplateSpec renderSpec(String siteId, String template) {
        if (siteId == null || siteId.isBlank()) {
            throw new IllegalArgumentException("a site render needs its site id");
        }
        // A null template mode leaves the resolver's HTML mode in effect. The site id travels only
        // in the resolution attributes.
        return new TemplateSpec(template, null, (TemplateMode) null, Map.of(RENDER_SITE_ATTRIBUTE, siteId));
    }

    @Override
    protected boolean computeResolvable(IEngineConfiguration configuration, String ownerTemplate,
            String template, Map<String, Object> templateResolutionAttributes) {
        // Names without the __site__/ prefix are left to the other resolvers.
        if (template == null || !template.startsWith(PREFIX)) {
            return false;
        }
        // No resolution attributes means no render-site attribute, and without it nothing resolves.
        if (templateResolutionAttributes == null) {
            return false;
        }
        // Reachable only under the site id named in the attribute, so one site's page cannot
        // resolve another site's templates.
        return templateResolutionAttributes.get(RENDER_SITE_ATTRIBUTE) instanceof String renderSite
                && !renderSite.isEmpty()
                && template.startsWith(PREFIX + renderSite + "/");
    }

    @Override
    protected ITemplateResource computeTemplateResource(IEngineConfiguration configuration,
            String ownerTemplate, String template, String resourceName, String characterEncoding,
            Map<String, Object> templateResolutionAttributes) {
        // resolveFile throws IllegalArgumentException for a name with an empty site id or an empty
        // page name.
        return new FileTemplateResource(resolveFile(template).toString(), characterEncoding);
    }

    @Override
    protected ICacheEntryValidity computeValidity(IEngineConfiguration configuration,
            String ownerTemplate, String template, Map<String, Object> templateResolutionAttributes) {
        // Validity follows the file's stamp, so an edited template is re-read on the next render
        // despite caching.
        return FileStampValidity.forTemplate(resolveFile(template));
    }

    /**
     * Maps {@code __site__/<siteId>/<name>} to the file path, confined to the site's
     * {@code templates/} folder by {@link PathSafety}. A name may contain folders, so
     * {@code templates/layouts/base.html} is rendered as {@code layouts/base}.
     */
    private Path resolveFile(String template) {
        String rest = template.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        // slash <= 0 means an empty site id ("__site__//x"). slash at the end means an empty name
        // ("__site__/s1/").
        if (slash <= 0 || slash == rest.length() - 1) {
            throw new IllegalArgumentException("template name must be __site__/<siteId>/<name>: "
                    + template);
        }
        // The site id is taken from the name itself. computeResolvable has already required it to
        // match the render-site attribute.
        String siteId = rest.substring(0, slash);
        String name = rest.substring(slash + 1);
        Path templatesDir = layout.siteDir(siteId).resolve(TEMPLATES_DIR);
        // "__site__/s1/layouts/base" maps to <siteDir of s1>/templates/layouts/base.html.
        return PathSafety.resolveConfined(templatesDir, name + SUFFIX);
    }
}
