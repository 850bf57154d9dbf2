package mx.raldaro.runway.console;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.content.ContentCatalog;
import mx.raldaro.runway.content.ContentSourceRegistry;
import mx.raldaro.runway.editorial.EditorialService;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageAuthoringValidator;
import mx.raldaro.runway.page.PageRouting;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.page.PageWriteService;
import mx.raldaro.runway.page.RenderModelBuilder;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.quality.ImageAltCheck;
import mx.raldaro.runway.quality.PageQualityCheckRegistry;
import mx.raldaro.runway.quality.PageQualityService;
import mx.raldaro.runway.quality.QualityGate;
import mx.raldaro.runway.quality.TitlePresenceCheck;
import mx.raldaro.runway.site.EditorialLevel;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.storage.YamlStore;
import mx.raldaro.runway.web.DraftRenderer;
import mx.raldaro.runway.web.PageRenderer;
import mx.raldaro.runway.web.SiteTemplateResolver;
import mx.raldaro.runway.web.TemplateCacheService;
import mx.raldaro.runway.widget.WidgetModelBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.thymeleaf.spring6.SpringTemplateEngine;

/** The editor's save of a published page on an enforcing site, as TenantPageEditorController makes it. */
class PageEditorBlockedSaveTest {

    private static final Locale EN = Locale.ENGLISH;
    private static final Locale ES = Locale.forLanguageTag("es");
    private static final String LIVE = "<html><head><title>t</title></head><body><main><h1>Live</h1></main></body></html>";

    @TempDir
    Path root;

    @Test
    void blockedSaveNamesItsFindingsAndWritesNothing() {
        StorageProperties props = new StorageProperties();
        props.setExternal(root);
        StorageLayout layout = StorageLayout.from(props);
        YamlStore yaml = new YamlStore();
        SiteStore sites = new SiteStore(layout, yaml);
        Site site = new Site("s1", "S1", List.of("s1.test"), EN, List.of(EN, ES), null, null, false, null,
                EditorialLevel.ENFORCED);
        sites.save(site);
        PageStore pages = new PageStore(layout, yaml);
        SpringTemplateEngine engine = new SpringTemplateEngine();
        engine.setTemplateResolver(new SiteTemplateResolver(layout));
        TemplateCacheService templateCache = new TemplateCacheService(engine);
        PageWriteService writer = new PageWriteService(layout, yaml, pages, templateCache,
                new PageAuthoringValidator(sites, pages));
        DraftRenderer renderer = new DraftRenderer(new RenderModelBuilder(),
                new WidgetModelBuilder(null, layout, null), new PageRouting(pages),
                new ContentCatalog(new ContentSourceRegistry(List.of())), new PageRenderer(engine), templateCache,
                new SiteResolver(sites, new PlatformSettingsStore(layout, yaml)));
        QualityGate gate = new QualityGate(writer, renderer, new PageQualityService(
                new PageQualityCheckRegistry(List.of(new TitlePresenceCheck(), new ImageAltCheck()))));
        EditorialService editorial = new EditorialService(pages, writer, gate, null);

        writer.create("s1", new Page("about", null, Map.of(), List.of(EN, ES), Map.of("en", "About"), Map.of(), "",
                "_master", true), LIVE, null);
        writer.setDraft("s1", "about", false);

        PageForm form = new PageForm();
        form.setPath("  ");
        form.setLocales(List.of("en", "es"));
        form.setTitle(new java.util.HashMap<>(Map.of("en", " ", "es", "")));
        form.setHtml("<html><body><main><h1>New</h1><img src=\"a.png\"></main></body></html>");
        Page candidate = form.toPage("about", false);

        EditorialService.SaveResult result = editorial.save(site, candidate, form.getHtml(), form.getThxml(), true, null);

        assertThat(result.outcome()).isEqualTo(EditorialService.Outcome.BLOCKED);
        assertThat(result.blocking()).extracting(Finding::code).contains("title.missing", "img.alt-missing");
        assertThat(writer.readBody("s1", "about")).contains(LIVE);
        // The blocked editor is re-rendered from the candidate: every locale still has a path.
        assertThat(candidate.pathFor(ES)).isEqualTo("/about");
        assertThat(TenantPageEditorController.urlsNotLocalized(candidate, site)).isTrue();
    }
}
