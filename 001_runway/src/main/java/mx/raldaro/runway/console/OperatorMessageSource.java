package mx.raldaro.runway.console;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mx.raldaro.runway.i18n.I18nProperties;
import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.PluginRuntime;
import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Component;

/**
 * The operator shell's message source: an external override bundle, the
 * {@code classpath:i18n/operator-messages} bundle, then the bundles of loaded
 * plugins that ship an {@code i18n/} directory. Unresolved codes render as the
 * code itself.
 */
@Component
@EnableConfigurationProperties(I18nProperties.class)
public class OperatorMessageSource extends ReloadableResourceBundleMessageSource {

    private static final Logger log = LoggerFactory.getLogger(OperatorMessageSource.class);

    public OperatorMessageSource(StorageLayout layout, I18nProperties properties,
                                 ObjectProvider<PluginRuntime> pluginRuntime) {
        // Order matters because the first bundle that resolves a code wins. External overrides
        // beat the classpath bundle, and plugin bundles can't override either.
        List<String> basenames = new ArrayList<>();
        // An operator-owned bundle under the external storage directory is
        // consulted first, ahead of the bundled classpath messages.
        basenames.add("file:" + layout.external().resolve("i18n").resolve("operator-messages"));
        basenames.add("classpath:i18n/operator-messages");
        appendPluginBundles(basenames, pluginRuntime);
        setBasenames(basenames.toArray(String[]::new));
        setDefaultEncoding("UTF-8");
        // A negative configured value is treated as 0.
        setCacheMillis(Math.max(0, properties.getCacheSeconds()) * 1000L);
        // A missing locale falls to the base bundle rather than to the JVM's locale.
        setFallbackToSystemLocale(false);
        setUseCodeAsDefaultMessage(true);
    }

    /**
     * Appends a {@code messages} bundle for each loaded plugin that ships an
     * {@code i18n/} directory, after the bundles added before it.
     */
    private static void appendPluginBundles(List<String> basenames, ObjectProvider<PluginRuntime> pluginRuntime) {
        // With no PluginRuntime bean, an empty runtime is used and no plugin bundles are added.
        // The plugin list is read once, at construction.
        PluginRuntime runtime = pluginRuntime.getIfAvailable(
                () -> PluginRuntime.empty(OperatorMessageSource.class.getClassLoader()));
        int added = 0;
        for (LoadedPlugin plugin : runtime.loaded()) {
            Path i18nDir = plugin.installDir().resolve("i18n");
            if (Files.isDirectory(i18nDir)) {
                basenames.add("file:" + i18nDir.resolve("messages"));
                added++;
            }
        }
        if (added > 0) {
            log.info("appended {} plugin i18n bundle(s) to the operator message source", added);
        }
    }
}
