package mx.raldaro.runway.storage;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Storage wiring: binds {@code runway.storage.*} as one typed {@link StorageProperties}
 * object, and registers {@link StorageLayout} (the derived paths), the
 * {@link YamlStore} and {@link RetiredStorageKeys} as beans.
 *
 * <p>Relative paths stay relative in the properties; the layout hands out absolute,
 * normalized paths resolved against the process working directory.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(StorageProperties.class)
public class StorageConfig {

    /** The plugins-root override property. */
    static final String PLUGINS_ROOT_PROPERTY = "runway.plugins.root";

    @Bean
    public StorageLayout storageLayout(StorageProperties properties, Environment environment) {
        // getProperty returns null when the property is unset. StorageLayout treats null or blank
        // as "no override" and falls back to <external>/plugins.
        return StorageLayout.from(properties, environment.getProperty(PLUGINS_ROOT_PROPERTY));
    }

    @Bean
    public YamlStore yamlStore() {
        // YamlStore's per-path locks only serialize writers that share this one instance.
        return new YamlStore();
    }

    /** Registers {@link RetiredStorageKeys} over the application environment. */
    @Bean
    public RetiredStorageKeys retiredStorageKeys(Environment environment) {
        return new RetiredStorageKeys(environment);
    }
}
