/*
 * Scans every listable property source at construction and warns once for each storage key outside
 * the bound set, with plugin keys getting their own message. scan normalizes each property name,
 * so the same key set both in a file and as an environment variable is reported once, in sorted
 * order.
 */
package mx.raldaro.runway.storage;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

/**
 * Startup check for {@code runway.storage.*} keys that are no longer read. Only
 * {@code external}, {@code sites} and {@code backups} are bound (see {@link StorageProperties});
 * the plugins root moved to {@value StorageConfig#PLUGINS_ROOT_PROPERTY}. Any other key under
 * {@code runway.storage} is ignored by the binder, so a deployment still setting one would
 * silently store its data somewhere else: each is logged once, at startup, as a warning.
 */
public final class RetiredStorageKeys {

    private static final Logger log = LoggerFactory.getLogger(RetiredStorageKeys.class);

    private static final String PREFIX = "runway.storage.";

    /** The keys {@link StorageProperties} binds, in canonical (lower-case, dashed) form. */
    private static final Set<String> BOUND = Set.of("external", "sites", "backups");

    public RetiredStorageKeys(Environment environment) {
        for (String key : scan(environment)) {
            // Any key whose first segment starts with plugins, such as
            // runway.storage.plugins.root, gets the message that names the replacement property.
            if (key.startsWith(PREFIX + "plugins")) {
                log.warn("{} is no longer read: the plugins folder is set with {} (default <external>/plugins)",
                        key, StorageConfig.PLUGINS_ROOT_PROPERTY);
            } else {
                log.warn("{} is no longer read and is ignored; runway.storage supports only external, sites and"
                        + " backups", key);
            }
        }
    }

    private static Set<String> scan(Environment environment) {
        Set<String> keys = new TreeSet<>();
        // Without a ConfigurableEnvironment the sources cannot be listed, so nothing is reported.
        if (!(environment instanceof ConfigurableEnvironment configurable)) {
            return keys;
        }
        for (PropertySource<?> source : configurable.getPropertySources()) {
            // Sources that cannot enumerate their names are skipped, so keys that only they supply
            // are never warned about.
            if (!(source instanceof EnumerablePropertySource<?> enumerable)) {
                continue;
            }
            for (String name : enumerable.getPropertyNames()) {
                // Environment variables arrive as RUNWAY_STORAGE_X; relaxed binding reads them
                // as runway.storage.x.
                String key = name.toLowerCase(Locale.ROOT).replace('_', '.');
                if (!key.startsWith(PREFIX)) {
                    continue;
                }
                String leaf = key.substring(PREFIX.length());
                int dot = leaf.indexOf('.');
                // Only the first segment decides, with dashes dropped. RUNWAY_STORAGE_SITES_ROOT
                // becomes sites and is bound, while runway.storage.max-size becomes maxsize and is
                // reported.
                String first = (dot < 0 ? leaf : leaf.substring(0, dot)).replace("-", "");
                if (!BOUND.contains(first)) {
                    // The reported key is the lower-cased, dotted form, not the name as written in
                    // the source.
                    keys.add(PREFIX + leaf);
                }
            }
        }
        return keys;
    }
}
