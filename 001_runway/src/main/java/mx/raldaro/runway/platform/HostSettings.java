package mx.raldaro.runway.platform;

import java.util.Optional;

import mx.raldaro.runway.plugin.SettingType;

import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;

/**
 * Detects whether a kernel setting is fixed on the <em>host</em> (an external
 * {@code application.yml}, an environment variable, a {@code -D} system
 * property or a command-line argument) rather than by the console.
 *
 * The property sources are scanned in order; plugin-settings sources are
 * skipped. A source carrying the key before the {@code platform-settings}
 * source or the shipped application defaults is reached marks it as host-set.
 */
@Component
public class HostSettings {

    private final ConfigurableEnvironment environment;

    public HostSettings(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    /** What set this key on the host; empty when nothing on the host does. */
    public Optional<String> origin(String key) {
        // The key is adapted as a dotted name, so relaxed forms such as an environment variable
        // resolve to it.
        ConfigurationPropertyName name = ConfigurationPropertyName.adapt(key, '.');
        // a LIST key may be set on the host in indexed form (key[0], key[1], …)
        boolean list = KernelSettings.find(key)
                .map(def -> SettingType.of(def.type()) == SettingType.LIST)
                .orElse(false);
        // Only index 0 is probed for the indexed form of a list.
        ConfigurationPropertyName firstItem = list ? ConfigurationPropertyName.adapt(key + "[0]", '.') : null;
        // Sources are iterated highest precedence first. Reaching the console or shipped-defaults
        // source means nothing above it carries the key.
        for (PropertySource<?> source : environment.getPropertySources()) {
            if (KernelSettingsInitializer.SOURCE.equals(source.getName())
                    || isShippedDefaults(source)) {
                // the console's own source or the shipped defaults come first: not set on the host
                return Optional.empty();
            }
            // plugin-contributed settings are not host decisions
            if (source.getName().startsWith("plugin-settings:")) {
                continue;
            }
            ConfigurationPropertySource adapted = ConfigurationPropertySource.from(source);
            // from() can return null for a source it cannot adapt, and such a source is passed
            // over.
            if (adapted != null && (adapted.getConfigurationProperty(name) != null
                    || (firstItem != null && adapted.getConfigurationProperty(firstItem) != null))) {
                return Optional.of(describe(source));
            }
        }
        return Optional.empty();
    }

    public boolean setOnHost(String key) {
        return origin(key).isPresent();
    }

    /** True for the {@code application.yml} / {@code application.properties} defaults on the class path. */
    static boolean isShippedDefaults(PropertySource<?> source) {
        String name = source.getName();
        // Matches by source name. Only these exact file names count, so profile-specific files
        // such as application-dev.yml are not treated as shipped defaults.
        return name.contains("class path resource [application.yml]")
                || name.contains("class path resource [application.properties]");
    }

    /** A human label for the host source that set the key. */
    private static String describe(PropertySource<?> source) {
        String name = source.getName();
        // The shipped class-path files stopped the scan earlier, so any application file that
        // reaches here came from outside the jar.
        if (name.contains("application.yml") || name.contains("application.properties")) {
            return "external/application.yml";
        }
        if (name.equals("systemEnvironment")) return "an environment variable";
        if (name.equals("systemProperties")) return "a JVM system property (-D)";
        if (name.equals("commandLineArgs")) return "a command-line argument";
        return name;
    }
}
