package mx.raldaro.runway.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.crypto.AesGcmSecretCipher;
import mx.raldaro.runway.plugin.PlaceholderText;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.SettingType;
import mx.raldaro.runway.security.RunwaySecurityProperties;
import mx.raldaro.runway.storage.Yaml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

/**
 * Loads the console-managed kernel settings stored in {@code platform.yml}
 * under the external storage directory into a {@code platform-settings}
 * property source, seated just before the shipped application defaults (or
 * last), so sources set on the host take precedence.
 *
 * Runs as an {@link ApplicationContextInitializer} so the values are in the
 * environment before any bean reads it; ordered last.
 */
public class KernelSettingsInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

    /** Name of the property source holding the console-managed values. */
    public static final String SOURCE = "platform-settings";

    private static final Logger log = LoggerFactory.getLogger(KernelSettingsInitializer.class);
    private static final String EXTERNAL_PROPERTY = "runway.storage.external";

    @Override
    public int getOrder() {
        // Lowest precedence, so this runs after the other initializers have shaped the property
        // sources.
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        ConfigurableEnvironment env = context.getEnvironment();
        // A relative "external" resolves against the working directory.
        Path file = Path.of(env.getProperty(EXTERNAL_PROPERTY, "external"), "platform.yml");
        Map<String, Object> values = load(file, env);
        // With no values, no platform-settings source is added, and HostSettings then scans down
        // to the shipped defaults.
        if (values.isEmpty()) return;
        install(env.getPropertySources(), new MapPropertySource(SOURCE, values));
        log.info("loaded {} console-managed kernel setting(s) from {}", values.size(), file);
    }

    /**
     * Seats the source directly before the shipped application defaults, or
     * last when there are none.
     */
    static void install(MutablePropertySources sources, PropertySource<?> source) {
        // The position sets precedence. Host sources above this one override console values, and
        // the shipped defaults below it are overridden by them.
        for (PropertySource<?> existing : sources) {
            if (HostSettings.isShippedDefaults(existing)) {
                sources.addBefore(existing.getName(), source);
                return;
            }
        }
        sources.addLast(source);
    }

    /**
     * Values stored under {@code settings} in the given file, keyed by kernel
     * setting key. Only keys declared in {@link KernelSettings} are returned;
     * list values are joined as CSV, encrypted secrets are decrypted, and
     * values containing {@code ${} are kept as literal text.
     */
    static Map<String, Object> load(Path file, ConfigurableEnvironment env) {
        // A missing file, or a path that is not a regular file, loads nothing without a warning.
        if (!Files.isRegularFile(file)) return Map.of();
        Map<?, ?> root;
        try (InputStream in = Files.newInputStream(file)) {
            root = Yaml.read(in, Map.class);
        } catch (IOException | RuntimeException e) {
            // fail-soft: a malformed settings file must never block boot
            log.warn("could not read {} — console-managed kernel settings not loaded: {}", file, e.toString());
            return Map.of();
        }
        // A file without a "settings" map loads nothing.
        if (root == null || !(root.get("settings") instanceof Map<?, ?> stored)) return Map.of();
        Map<String, PluginSettingDef> declared = KernelSettings.all();
        Map<String, Object> out = new LinkedHashMap<>();
        // Built lazily on the first SECRET key, so files without secrets never need
        // runway.security.secret-key.
        AesGcmSecretCipher cipher = null;
        for (Map.Entry<?, ?> entry : stored.entrySet()) {
            String key = String.valueOf(entry.getKey());
            PluginSettingDef def = declared.get(key);
            if (def == null) {
                log.warn("{}: ignoring settings key '{}': not a console-managed kernel setting", file, key);
                continue;
            }
            Object value = entry.getValue();
            // an empty value is skipped, leaving the shipped default in effect
            if (value == null) continue;
            // a list value is joined as a CSV string
            String text = value instanceof List<?> list
                    ? String.join(",", list.stream().map(String::valueOf).toList())
                    : String.valueOf(value);
            if (SettingType.of(def.type()) == SettingType.SECRET) {
                // the file may carry ENC(...) ciphertext; a value that cannot be
                // opened is skipped rather than loaded as ciphertext
                if (cipher == null) {
                    RunwaySecurityProperties security = new RunwaySecurityProperties();
                    // Only sources already in the environment can supply the key. Values from this
                    // file are not installed yet.
                    security.setSecretKey(env.getProperty("runway.security.secret-key"));
                    cipher = new AesGcmSecretCipher(security);
                }
                // A secret stored in plain text is loaded as is.
                if (cipher.isEncrypted(text)) {
                    if (!cipher.isAvailable()) {
                        log.warn("{}: '{}' is stored encrypted and runway.security.secret-key is not usable (unset, or itself in the ENC(...) form); not loaded", file, key);
                        continue;
                    }
                    try {
                        text = cipher.decrypt(text);
                    } catch (RuntimeException unreadable) {
                        log.warn("{}: '{}' cannot be decrypted (wrong runway.security.secret-key or corrupted value); not loaded", file, key);
                        continue;
                    }
                }
            }
            // Checked after decryption, so a decrypted secret is covered too.
            if (text.contains("${")) {
                log.warn("{}: '{}' contains '${' — kept as literal text, the '${' is never resolved", file, key);
                text = literal(text);
            }
            out.put(key, text);
        }
        return out;
    }

    static String literal(String text) {
        return PlaceholderText.literal(text);
    }
}
