/*
 * Checks a site's own message bundles end to end: SiteMessagesStore writes and merges them, and
 * SiteAwareMessageSource resolves them. getMessage works against the site bound to the resolver,
 * while message() names the site directly without any binding. Cached bundles must be evicted
 * after a merge before new text is seen. Each test starts from a site whose default is English,
 * with Spanish as a second locale, over a temp storage root.
 */
package mx.raldaro.runway.i18n;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.plugin.PluginRuntime;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteLifecycleService;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteStatus;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.storage.YamlStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/** A site's own message bundles, as the Messages editor writes them and pages resolve them. */
class SiteMessagesTest {

    private static final Locale EN = Locale.ENGLISH;
    private static final Locale ES = Locale.forLanguageTag("es");

    @TempDir
    Path root;

    private StorageLayout layout;
    private SiteStore sites;
    private SiteResolver resolver;
    private SiteMessagesStore store;
    private SiteAwareMessageSource messages;
    private Site site;

    @BeforeEach
    void setUp() throws Exception {
        StorageProperties storage = new StorageProperties();
        storage.setExternal(root);
        layout = StorageLayout.from(storage);
        YamlStore yaml = new YamlStore();
        sites = new SiteStore(layout, yaml);
        site = new Site("s1", "S1", List.of("s1.test"), EN, List.of(EN, ES), null, SiteStatus.ACTIVE);
        sites.save(site);
        resolver = new SiteResolver(sites, new PlatformSettingsStore(layout, yaml));
        store = new SiteMessagesStore(layout);
        // The provider comes from an empty bean factory, so no PluginRuntime is available to the
        // message source.
        messages = new SiteAwareMessageSource(layout, resolver,
                new DefaultListableBeanFactory().getBeanProvider(PluginRuntime.class));
        // The Spanish farewell is blank on purpose: the store does not keep it, so lookups fall
        // back to English.
        store.save("s1", site.locales(), Map.of(
                "greeting", Map.of("en", "Hello {0}", "es", "Hola {0}"),
                "farewell", Map.of("en", "Bye", "es", "")));
    }

    @Test
    void siteMessageResolvesForItsLocaleWithTheDefaultAsFallback() throws Exception {
        // getMessage has no site argument and resolves against the bound site; clear() in finally
        // keeps the binding from leaking to other tests on the thread.
        resolver.bind(site);
        try {
            assertThat(messages.getMessage("greeting", new Object[] {"Ana"}, ES)).isEqualTo("Hola Ana");
            // A blank cell is not stored: Spanish falls back to the default locale's text.
            assertThat(messages.getMessage("farewell", null, ES)).isEqualTo("Bye");
            // French is not one of the site's locales, so the default locale's text is used.
            assertThat(messages.getMessage("greeting", new Object[] {"Ana"}, Locale.FRENCH)).isEqualTo("Hello Ana");

            // Adds a Spanish farewell and removes the greeting key named in the set.
            store.merge("s1", site.locales(), Map.of("es", Map.of("farewell", "Adiós")), Set.of("greeting"));
            // Without eviction the cached bundle would still answer with the old text.
            messages.evictSite("s1");

            assertThat(messages.getMessage("farewell", null, ES)).isEqualTo("Adiós");
            // The removed key now resolves to the given default message.
            assertThat(messages.getMessage("greeting", null, "??", EN)).isEqualTo("??");
        } finally {
            resolver.clear();
        }
    }

    @Test
    void defaultLocaleChangeKeepsEveryVisitorsText() {
        // Makes Spanish the default with English second; the no-op listener drops the lifecycle
        // event.
        new SiteLifecycleService(sites, layout, event -> { }, store).updateConfig("s1", "S1", ES, List.of(ES, EN));

        assertThat(messages.message("s1", "greeting", ES, null, "Ana")).isEqualTo("Hola Ana");
        assertThat(messages.message("s1", "greeting", EN, null, "Ana")).isEqualTo("Hello Ana");
        // Spanish had no text of its own: it keeps the old default's as its fallback.
        assertThat(messages.message("s1", "farewell", ES, null)).isEqualTo("Bye");
        // An unknown key returns the given fallback text.
        assertThat(messages.message("s1", "missing", ES, "fallback")).isEqualTo("fallback");
        // load returns key to locale-to-text, and the greeting keeps its text in both locales
        // after the switch.
        assertThat(store.load("s1", List.of(ES, EN))).containsEntry("greeting", Map.of("es", "Hola {0}", "en", "Hello {0}"));
    }
}
