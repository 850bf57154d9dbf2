package mx.raldaro.runway.plugin.spi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.SettingType;
import mx.raldaro.runway.plugin.SitePluginConfigService;
import mx.raldaro.runway.spi.model.SettingsView;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.storage.PathSafety;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live {@link PluginSettings} for one plugin, backed by {@link SitePluginConfigService} and the plugin's declared
 * setting {@link PluginSettingDef schemas}.
 *
 * <p>{@code site} merges the declared defaults with the tenant's stored values; {@code secret} reveals a tenant-entered
 * secret by decrypting it. {@code appSecret} reveals an application secret read through the supplied {@code appValues}
 * lookup, and {@code savedApp} reads an application setting through the {@code savedAppValues} lookup, falling back to
 * the declared default.
 */
public final class PluginSettingsImpl implements PluginSettings {

  private static final Logger log = LoggerFactory.getLogger(PluginSettingsImpl.class);

  private final String pluginId;
  private final Map<String, PluginSettingDef> schema;     // site settings, declaration-ordered, by key
  private final Map<String, PluginSettingDef> appSchema;  // instance settings, declaration-ordered, by key
  /** Lookup for an application value by its fully-qualified key ({@code runway.plugin.<id>.<key>});
   *  {@code null} result = unresolvable. */
  private final Function<String, String> appValues;
  /** Lookup for a saved application setting by its key; {@code null} result = nothing saved. */
  private final Function<String, String> savedAppValues;
  private final SitePluginConfigService config;
  private final SecretCipher cipher;

  /** Per-site memo of the merged view. The stored reference doubles as the staleness check: a changed
   *  stored-values map means a different config. */
  private record Memo(Map<String, Object> stored, SettingsView view) {}
  private final Map<String, Memo> memo = new ConcurrentHashMap<>();
  private final Set<String> warned = ConcurrentHashMap.newKeySet();

  /** Convenience: no application settings declared. */
  public PluginSettingsImpl(String pluginId, List<PluginSettingDef> siteSettings,
      SitePluginConfigService config, SecretCipher cipher) {
    this(pluginId, siteSettings, List.of(), key -> null, config, cipher);
  }

  /** Convenience: no saved application values. */
  public PluginSettingsImpl(String pluginId, List<PluginSettingDef> siteSettings,
      List<PluginSettingDef> appSettings, Function<String, String> appValues,
      SitePluginConfigService config, SecretCipher cipher) {
    this(pluginId, siteSettings, appSettings, appValues, key -> null, config, cipher);
  }

  public PluginSettingsImpl(String pluginId, List<PluginSettingDef> siteSettings,
      List<PluginSettingDef> appSettings, Function<String, String> appValues,
      Function<String, String> savedAppValues, SitePluginConfigService config, SecretCipher cipher) {
    this.savedAppValues = Objects.requireNonNull(savedAppValues, "savedAppValues");
    this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
    this.schema = byKey(siteSettings);
    this.appSchema = byKey(appSettings);
    this.appValues = Objects.requireNonNull(appValues, "appValues");
    this.config = Objects.requireNonNull(config, "config");
    // The cipher may be null; reveal then returns every non-blank value exactly as stored.
    this.cipher = cipher;
  }

  /** Declaration-ordered, key-indexed copy; the first declaration wins on a duplicate. */
  private static Map<String, PluginSettingDef> byKey(List<PluginSettingDef> defs) {
    Map<String, PluginSettingDef> byKey = new java.util.LinkedHashMap<>();
    for (PluginSettingDef def : defs == null ? List.<PluginSettingDef>of() : defs) {
      // Null definitions and those with a null or blank key are skipped; putIfAbsent keeps the
      // first of any duplicate key.
      if (def != null && def.key() != null && !def.key().isBlank()) byKey.putIfAbsent(def.key(), def);
    }
    return Map.copyOf(byKey);
  }

  public String pluginId() {
    return pluginId;
  }

  @Override
  public SettingsView site(String siteId) {
    // Rejects a null or unsafe id before any storage lookup.
    requireSafe(siteId);
    Map<String, Object> stored = config.config(siteId, pluginId);
    Memo current = memo.get(siteId);
    // Compared by reference, so a new map instance with equal contents still rebuilds the view.
    if (current != null && current.stored() == stored) return current.view();
    SettingsView view = merge(stored);
    // Two concurrent calls may both merge; the last put wins, and both views come from the same
    // stored map.
    memo.put(siteId, new Memo(stored, view));
    return view;
  }

  /** Declared defaults, overlaid by the tenant's stored values. Secret settings are left out, so an encrypted
   *  value never reaches the consumer. A blank stored string for a setting with a declared default keeps the
   *  default. */
  private SettingsView merge(Map<String, Object> stored) {
    Map<String, Object> values = new java.util.LinkedHashMap<>();
    schema.forEach((key, def) -> {
      // Secret defaults are left out too, not just stored secrets.
      if (isSecret(def)) return;
      if (def.defaultValue() != null) values.put(key, def.defaultValue());
    });
    stored.forEach((key, value) -> {
      // Stored keys missing from the schema still pass through; only null keys and values are
      // skipped.
      if (key == null || value == null) return;
      PluginSettingDef def = schema.get(key);
      if (def != null && isSecret(def)) return;
      // E.g. default "x" with stored "" yields "x"; without a declared default, "" is kept.
      if (def != null && def.defaultValue() != null && value instanceof String text && text.isBlank()) return;
      values.put(key, value);
    });
    return new SettingsView(values);
  }

  @Override
  public Optional<String> secret(String siteId, String key) {
    requireSafe(siteId);
    PluginSettingDef def = key == null ? null : schema.get(key);
    if (def == null || !isSecret(def)) return Optional.empty(); // undeclared or not a secret → no reveal
    Object raw = config.config(siteId, pluginId).get(key);
    // The warning key includes the site id, so each site warns once per key.
    return reveal(raw == null ? null : String.valueOf(raw), "site '" + siteId + "'", siteId + "|" + key, key);
  }

  /** Reveal a declared application secret, read through {@code appValues} under
   *  {@code runway.plugin.<id>.<key>} and decrypted when encrypted. */
  @Override
  public Optional<String> appSecret(String key) {
    PluginSettingDef def = key == null ? null : appSchema.get(key);
    if (def == null || !isSecret(def)) return Optional.empty(); // undeclared or not a secret → no reveal
    // E.g. plugin "p" and key "k" are looked up as "runway.plugin.p.k". The "|app|" and "|saved|"
    // prefixes keep these warnings apart.
    return reveal(appValues.apply("runway.plugin." + pluginId + "." + key), "the application", "|app|" + key, key);
  }

  /** A declared application setting's saved value from {@code savedAppValues}: a secret is revealed, any other
   *  setting falls back to its declared default when nothing non-blank is saved. */
  @Override
  public Optional<String> savedApp(String key) {
    PluginSettingDef def = key == null ? null : appSchema.get(key);
    // Unlike appSecret, any declared application setting is served here, secret or not.
    if (def == null) return Optional.empty();
    String raw = savedAppValues.apply(key);
    if (isSecret(def)) return reveal(raw, "the application (saved, not yet applied)", "|saved|" + key, key);
    if (raw != null && !raw.isBlank()) return Optional.of(raw);
    Object fallback = def.defaultValue();
    return fallback == null ? Optional.empty() : Optional.of(String.valueOf(fallback));
  }

  /** A blank value reveals nothing, a non-encrypted value is returned as is, and an encrypted value is decrypted;
   *  an unusable key or a failed decryption warns once and reveals nothing. */
  private Optional<String> reveal(String value, String scope, String warnKey, String key) {
    if (value == null || value.isBlank()) return Optional.empty();
    if (cipher == null || !cipher.isEncrypted(value)) return Optional.of(value); // no cipher / not encrypted
    if (!cipher.isAvailable()) {
      warnOnce(warnKey, key, scope,
          "it is encrypted but the platform secret key (runway.security.secret-key) is not usable (unset, or "
              + "itself in the ENC(...) form)");
      return Optional.empty();
    }
    try {
      return Optional.of(cipher.decrypt(value));
    } catch (RuntimeException failure) {
      warnOnce(warnKey, key, scope,
          "it could not be decrypted (" + failure.getClass().getSimpleName() + ") — wrong platform secret key, or a "
              + "corrupted value");
      return Optional.empty();
    }
  }

  /** WARN at most once per (scope, setting) so a page render cannot spam the log. Names only — never a value. */
  private void warnOnce(String warnKey, String key, String scope, String why) {
    // Set.add returns false after the first time, and entries are never removed, so each key warns
    // at most once for this object's lifetime.
    if (warned.add(warnKey)) {
      log.warn("plugin '{}' secret setting '{}' for {} is unavailable: {}", pluginId, key, scope, why);
    }
  }

  private static boolean isSecret(PluginSettingDef def) {
    return SettingType.of(def.type()) == SettingType.SECRET;
  }

  private static void requireSafe(String siteId) {
    if (siteId == null || !PathSafety.isSafeId(siteId)) {
      throw new IllegalArgumentException("unsafe site id: " + siteId);
    }
  }
}
