/*
 * Supplies Thymeleaf with decoupled logic for a template. It takes the standard sidecar resolution
 * and appends one generated attr rule per widget anchor found in the template source. The template
 * is read here to scan for anchors, and the sidecar is read too when rules must be merged in. The
 * combined text is returned as an in-memory resource.
 */
package mx.raldaro.runway.web;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;

import mx.raldaro.runway.widget.WidgetBinding;
import mx.raldaro.runway.widget.WidgetScanner;

import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateparser.markup.decoupled.IDecoupledTemplateLogicResolver;
import org.thymeleaf.templateparser.markup.decoupled.StandardDecoupledTemplateLogicResolver;
import org.thymeleaf.templateresource.ITemplateResource;
import org.thymeleaf.templateresource.StringTemplateResource;

/**
 * The decoupled template logic of a template: its own {@code .th.xml} sidecar (read as
 * {@link StandardDecoupledTemplateLogicResolver} does), plus one rule for each widget anchor the
 * template places ({@link WidgetScanner}). The rule fills the anchor element {@code #<anchorId>}
 * with the pre-rendered fragment {@code widgets['<anchorId>']} of the render model; an anchor with
 * no entry keeps its placeholder content.
 */
public class WidgetAwareDecoupledLogicResolver implements IDecoupledTemplateLogicResolver {

    private static final String LOGIC_END = "</thlogic>";

    /**
     * Finds the template's own sidecar; its result is returned untouched when the template has no
     * anchors.
     */
    private final StandardDecoupledTemplateLogicResolver standard = new StandardDecoupledTemplateLogicResolver();

    @Override
    public ITemplateResource resolveDecoupledTemplateLogic(IEngineConfiguration configuration,
            String ownerTemplate, String template, Set<String> templateSelectors,
            ITemplateResource resource, TemplateMode templateMode) {
        ITemplateResource sidecar = standard.resolveDecoupledTemplateLogic(
                configuration, ownerTemplate, template, templateSelectors, resource, templateMode);
        // A missing template yields no anchors rather than a read failure.
        List<WidgetBinding> anchors = resource.exists() ? WidgetScanner.scan(read(resource)) : List.of();
        if (anchors.isEmpty()) {
            return sidecar;
        }
        StringBuilder rules = new StringBuilder();
        for (WidgetBinding anchor : anchors) {
            // Anchor ids are slugs ([A-Za-z0-9_-]+), so they need no escaping in the selector or
            // the expression.
            String id = anchor.anchorId();
            // For anchor id "hero" this emits <attr sel="#hero" th:utext="${widgets == null ? null
            // : widgets['hero']} ?: _"/>. The trailing ?: _ is Thymeleaf's no-operation, so a null
            // fragment or a missing widgets model leaves the element's content as it is.
            rules.append("<attr sel=\"#").append(id).append("\" th:utext=\"${widgets == null ? null : widgets['")
                    .append(id).append("']} ?: _\"/>\n");
        }
        String own = sidecar.exists() ? read(sidecar) : "";
        // lastIndexOf puts the rules just before the final closing tag: a sidecar
        // "<thlogic>R</thlogic>" becomes R, then the widget rules, then "</thlogic>".
        int end = own.lastIndexOf(LOGIC_END);
        // The widget rules join the end of the sidecar's own logic block. A sidecar without a
        // logic block holds no rules, so only the widget rules remain.
        String logic = end < 0
                ? "<thlogic>\n" + rules + LOGIC_END
                : own.substring(0, end) + rules + own.substring(end);
        return new StringTemplateResource(logic);
    }

    private static String read(ITemplateResource resource) {
        // Reads the whole resource into memory; an IOException is rethrown unchecked because the
        // resolver method declares no checked exceptions.
        try (Reader reader = resource.reader()) {
            StringWriter out = new StringWriter();
            reader.transferTo(out);
            return out.toString();
        } catch (IOException e) {
            throw new UncheckedIOException("reading " + resource.getDescription(), e);
        }
    }
}
