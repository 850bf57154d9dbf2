package mx.raldaro.runway.spi.testkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import mx.raldaro.runway.spi.model.SettingsView;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * In-memory {@link PluginSettings}.
 *
 * <p>The fake holds one plugin's view: its declared defaults, per-site stored values, per-site
 * secrets, and installation-scoped application secrets/settings.
 */
public final class FakePluginSettings implements PluginSettings {

    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    /**
     * Replaced as a whole and read once per site() call start; Map.copyOf rejects null keys and
     * values.
     */
    private volatile Map<String, Object> defaults = Map.of();
    private final Map<String, Map<String, Object>> sites = new ConcurrentHashMap<>();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String> appSecrets = new ConcurrentHashMap<>();
    private final Map<String, String> savedApp = new ConcurrentHashMap<>();

    /** The plugin's declared defaults for every site that stores nothing of its own. */
    public FakePluginSettings defaults(Map<String, ?> declaredDefaults) {
        defaults = Map.copyOf(declaredDefaults);
        return this;
    }

    /** Stored per-site values. */
    public FakePluginSettings site(String siteId, Map<String, ?> stored) {
        // Replaces any earlier stored map for the site; the LinkedHashMap copy keeps insertion
        // order and accepts null values.
        sites.put(requireSafe(siteId), new LinkedHashMap<>(stored));
        return this;
    }

    /** Establish a secret for a site. */
    public FakePluginSettings secret(String siteId, String key, String clearValue) {
        secrets.put(requireSafe(siteId) + "|" + key, clearValue);
        return this;
    }

    /** Establish an installation-scoped secret. */
    public FakePluginSettings appSecret(String key, String clearValue) {
        appSecrets.put(key, clearValue);
        return this;
    }

    /** A saved installation-scoped application setting. */
    public FakePluginSettings savedApp(String key, String value) {
        savedApp.put(key, value);
        return this;
    }

    @Override
    public SettingsView site(String siteId) {
        // Defaults first, then the non-null stored overrides.
        Map<String, Object> values = new LinkedHashMap<>(defaults);
        sites.getOrDefault(requireSafe(siteId), Map.of()).forEach((key, value) -> {
            // A blank stored string over a declared default keeps the default.
            boolean blankOverDefault = value instanceof String text
                    && text.isBlank() && defaults.containsKey(key);
            // A null stored value never masks the default.
            if (value != null && !blankOverDefault) {
                values.put(key, value);
            }
        });
        return new SettingsView(values);
    }

    @Override
    public Optional<String> secret(String siteId, String key) {
        String value = secrets.get(requireSafe(siteId) + "|" + key);
        // Blank secrets count as absent, so Optional.of never holds whitespace.
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    @Override
    public Optional<String> appSecret(String key) {
        String value = key == null ? null : appSecrets.get(key);
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    @Override
    public Optional<String> savedApp(String key) {
        String value = key == null ? null : savedApp.get(key);
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    private static String requireSafe(String siteId) {
        if (siteId == null || siteId.equals(".") || siteId.equals("..")
                || !SAFE_ID.matcher(siteId).matches()) {
            throw new IllegalArgumentException("unsafe site id: " + siteId);
        }
        return siteId;
    }
}
