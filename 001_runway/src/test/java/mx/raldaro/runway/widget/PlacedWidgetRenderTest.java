/*
 * Writes a site template to disk with two elements tagged data-widget as type/instance, and saves
 * settings for one of those instances. WidgetModelBuilder turns the template's anchors into a map
 * of rendered markup, which goes into the model as "widgets". The page is then processed by a
 * SpringTemplateEngine with SiteTemplateResolver and WidgetWiring. The output shows each fragment
 * in place of its anchor's content. A stub cipher without a key and a stub gallery widget, which
 * prints its title setting and instance id, keep the check to plain text.
 */
package mx.raldaro.runway.widget;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.SitePluginConfigService;
import mx.raldaro.runway.spi.ContentWidget;
import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.RenderFragment;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.model.WidgetView;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.web.SiteTemplateResolver;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.SpringTemplateEngine;

/** A ContentWidget placed by a site template's anchor renders into it with the instance's saved settings. */
class PlacedWidgetRenderTest {

    @TempDir
    Path root;

    /** No secret key configured. */
    private final SecretCipher noKey = new SecretCipher() {
        // isAvailable is false and encrypt throws, so saving succeeds only when no setting needs
        // encrypting, as with the plain string setting below.
        @Override public boolean isAvailable() { return false; }
        @Override public String encrypt(String plaintext) { throw new IllegalStateException(); }
        @Override public String decrypt(String value) { return value; }
        @Override public boolean isEncrypted(String value) { return false; }
    };

    private final ContentWidget gallery = new ContentWidget() {
        @Override public String key() { return "gallery"; }
        @Override public RenderFragment render(WidgetView view) {
            // A missing title falls back to "-", which marks an instance that has no saved
            // settings.
            return RenderFragment.of("<ul title=\"" + view.config().getOrDefault("title", "-") + "\" data-instance=\""
                    + view.instanceId() + "\"></ul>");
        }
    };

    @Test
    void aPlacedWidgetRendersWithItsInstanceSettings() throws Exception {
        StorageProperties props = new StorageProperties();
        props.setExternal(root);
        StorageLayout layout = StorageLayout.from(props);
        Path templates = Files.createDirectories(layout.siteDir("s1").resolve("templates"));
        // Anchor main names instance home-1, which gets saved settings. Anchor side names instance
        // side, which has none.
        Files.writeString(templates.resolve("home.html"), """
                <html><body><h1 id="t">x</h1>\
                <div id="main" data-widget="gallery/home-1">placeholder</div>\
                <div id="side" data-widget="gallery/side">placeholder</div></body></html>""");
        // The author's own decoupled logic still applies beside the widget rules.
        Files.writeString(templates.resolve("home.th.xml"),
                "<?xml version=\"1.0\"?>\n<thlogic><attr sel=\"#t\" th:text=\"${title}\"/></thlogic>");

        // The SitePluginConfigService gets an event listener that does nothing, so saving triggers
        // no further work.
        WidgetInstanceConfigService settings = new WidgetInstanceConfigService(layout, noKey, new SitePluginConfigService(layout, noKey, event -> { }));
        // Declares title as a string setting and stores "Summer" for gallery/home-1 on site s1
        // only.
        settings.save("s1", "gallery", "home-1",
                List.of(new PluginSettingDef("title", "string", null, "Title", null)), Map.of("title", "Summer"));
        // The builder gets the layout, the template name home and the site and page views, and
        // returns the markup for each anchor.
        WidgetModelBuilder builder = new WidgetModelBuilder(new ContentWidgetRegistry(List.of(gallery), ContributionGuard.standalone()), layout, settings);
        Map<String, String> widgets = builder.build("s1", "home", null,
                new SiteView("s1", "Site", Locale.ENGLISH, List.of(Locale.ENGLISH), "https://s1.test"),
                new PageMeta("home", "Home", "", List.of(Locale.ENGLISH), Locale.ENGLISH, true, false), Locale.ENGLISH);

        SpringTemplateEngine engine = new SpringTemplateEngine();
        engine.setTemplateResolver(new SiteTemplateResolver(layout));
        // The wiring object is not kept: building it against the engine is all that is needed for
        // anchors to be filled at render time.
        new WidgetWiring(engine);
        Context model = new Context(Locale.ENGLISH);
        model.setVariable("widgets", widgets);
        model.setVariable("title", "Welcome");
        // The spec names site s1 and the template path __site__/s1/home for SiteTemplateResolver.
        String html = engine.process(SiteTemplateResolver.renderSpec("s1", "__site__/s1/home"), model);

        // The h1 text shows the home.th.xml logic still ran. main shows the saved title and side
        // shows the fallback, and both placeholders are gone.
        assertThat(html)
                .contains("<h1 id=\"t\">Welcome</h1>")
                .contains("<div id=\"main\" data-widget=\"gallery/home-1\"><ul title=\"Summer\" data-instance=\"home-1\"></ul></div>")
                .contains("<div id=\"side\" data-widget=\"gallery/side\"><ul title=\"-\" data-instance=\"side\"></ul></div>");
    }
}
