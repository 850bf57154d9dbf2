package mx.raldaro.runway.web;

import java.util.Locale;
import java.util.Map;

import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.expression.ThymeleafEvaluationContext;

/**
 * Renders one site template: the template name is turned into a render spec
 * by {@link SiteTemplateResolver#renderSpec}, and the model map becomes the
 * context variables.
 */
@Service
public class PageRenderer {

    private final TemplateEngine engine;

    public PageRenderer(TemplateEngine engine) {
        this.engine = engine;
    }

    public String render(String siteId, String templateName, Locale locale,
                         Map<String, Object> model) {
        Context context = new Context(locale);
        // The model goes in first. The evaluation context is set after it, so a model key of the
        // same name cannot replace it.
        model.forEach(context::setVariable);
        // The evaluation context is backed by an empty application context,
        // so templates cannot reach application beans.
        context.setVariable("thymeleaf::EvaluationContext",
                new ThymeleafEvaluationContext(NO_BEANS, DefaultConversionService.getSharedInstance()));
        return engine.process(SiteTemplateResolver.renderSpec(siteId, templateName), context);
    }

    /**
     * One empty context is shared by every render and built once when the class loads.
     */
    private static final GenericApplicationContext NO_BEANS =
            emptyContext();

    private static GenericApplicationContext emptyContext() {
        var context = new GenericApplicationContext();
        // A context must be refreshed before it can serve bean lookups.
        context.refresh();
        return context;
    }
}
