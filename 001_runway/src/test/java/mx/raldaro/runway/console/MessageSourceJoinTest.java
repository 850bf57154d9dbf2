/*
 * Wires the operator and site message sources into a bare Spring context, next to a Thymeleaf
 * engine that renders template text as given. It checks that the same context answers for two
 * bundles. An operator key resolves when the request path is under /__app. A site key resolves
 * when a site is bound for a request outside it. The Messages SPI bean reaches both bundles as
 * well. The request attributes, the bound site and the locale all live in thread-bound holders, so
 * the test resets them at the end.
 */
package mx.raldaro.runway.console;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.i18n.SiteAwareMessageSource;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteStatus;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.storage.YamlStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templateresolver.StringTemplateResolver;

/** Thymeleaf's #{...} and the plugins' Messages reach the operator and site bundles through the context. */
class MessageSourceJoinTest {

    private static final Locale ES = Locale.forLanguageTag("es");

    @TempDir
    Path root;

    @Test
    void templatesAndPluginsResolveThroughTheContextMessageSource() throws Exception {
        StorageProperties storage = new StorageProperties();
        // The temp directory itself is the external root, so i18n/ below is the operator bundle
        // directory.
        storage.setExternal(root);
        StorageLayout layout = StorageLayout.from(storage);
        YamlStore yaml = new YamlStore();
        SiteStore sites = new SiteStore(layout, yaml);
        // The site lists Spanish among its locales, which is the locale every lookup below uses.
        Site site = new Site("s1", "S1", List.of("s1.test"), Locale.ENGLISH, List.of(Locale.ENGLISH, ES), null,
                SiteStatus.ACTIVE);
        sites.save(site);
        Files.createDirectories(root.resolve("i18n"));
        // The Spanish operator bundle holds a single key.
        Files.writeString(root.resolve("i18n/operator-messages_es.properties"), "op.test.hello=Hola operador\n");
        Files.createDirectories(layout.siteDir("s1").resolve("i18n"));
        // The site's own Spanish bundle lives under its site directory.
        Files.writeString(layout.siteDir("s1").resolve("i18n/messages_es.properties"), "greeting=Hola visitante\n");
        // SiteResolver needs the platform settings store in addition to the site store.
        SiteResolver resolver = new SiteResolver(sites, new PlatformSettingsStore(layout, yaml));

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(StorageLayout.class, () -> layout);
            context.registerBean(SiteResolver.class, () -> resolver);
            // The three message-source classes are registered as configuration, while the layout
            // and the resolver are handed in ready-made.
            context.register(OperatorMessageSource.class, SiteAwareMessageSource.class, OperatorAwareMessageSource.class);
            context.registerBean(SpringTemplateEngine.class, () -> {
                SpringTemplateEngine engine = new SpringTemplateEngine();
                // With a StringTemplateResolver the string passed to process() is the template
                // itself. As a MessageSourceAware bean, the engine receives the context's message
                // source.
                engine.setTemplateResolver(new StringTemplateResolver());
                return engine;
            });
            context.refresh();
            SpringTemplateEngine engine = context.getBean(SpringTemplateEngine.class);

            // A request under /__app is expected to resolve #{...} from the operator bundle.
            RequestContextHolder.setRequestAttributes(
                    new ServletRequestAttributes(new MockHttpServletRequest("GET", "/__app/settings")));
            assertThat(engine.process("<p th:text=\"#{op.test.hello}\"></p>", new Context(ES)))
                    .isEqualTo("<p>Hola operador</p>");

            RequestContextHolder.setRequestAttributes(
                    new ServletRequestAttributes(new MockHttpServletRequest("GET", "/about")));
            // For a request outside /__app, the bound site supplies the bundle for #{greeting}.
            resolver.bind(site);
            assertThat(engine.process("<p th:text=\"#{greeting}\"></p>", new Context(ES)))
                    .isEqualTo("<p>Hola visitante</p>");
            // The site is unbound before the SPI checks, which then rely only on the explicit site
            // id and on the locale holder.
            resolver.clear();

            // Messages is looked up by its SPI type, so one of the registered classes must provide
            // it.
            Messages spi = context.getBean(Messages.class);
            assertThat(spi.site("greeting", ES, "s1", "fallback")).isEqualTo("Hola visitante");
            // console() takes no locale argument, so Spanish is set on the LocaleContextHolder
            // first.
            LocaleContextHolder.setLocale(ES);
            assertThat(spi.console("op.test.hello", "fallback")).isEqualTo("Hola operador");
        } finally {
            // These holders are bound to the thread, and leaving them set could affect later tests
            // on the same thread.
            RequestContextHolder.resetRequestAttributes();
            LocaleContextHolder.resetLocaleContext();
            resolver.clear();
        }
    }
}
