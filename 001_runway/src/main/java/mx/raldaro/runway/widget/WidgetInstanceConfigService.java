/*
 * Stores per-instance widget settings in one YAML file per site and serves them to forms and
 * rendering. Reads go through a per-site cache filled by a lenient file read. save reads the file
 * strictly, merges the submission into one entry through SitePluginConfigService.applyOne, writes
 * the whole file and then drops that site's cache entry. Site change events also drop cached
 * entries, so restored or deleted files are read again. Values stay encrypted in the cache and are
 * decrypted only in config.
 */
package mx.raldaro.runway.widget;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.PluginSettingsService;
import mx.raldaro.runway.plugin.SitePluginConfigService;
import mx.raldaro.runway.plugin.SettingValidationException;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.storage.AtomicFiles;
import mx.raldaro.runway.storage.OwnerOnlyFiles;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StoreCache;
import mx.raldaro.runway.storage.Yaml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Persists the settings of each placed widget instance — the values set for one
 * {@code type/instance} within one site — to the site's {@code widget-instances.yml}, and reads
 * them back for rendering.
 *
 * <p>The file maps {@code type/instance} to that instance's values. Values coerce and validate
 * against the widget type's declared schema the way a plugin's site settings do: secrets store
 * only encrypted (blank submission = unchanged), booleans persist only when they differ from their
 * default, blank text reverts to the default.
 *
 * <p>Reads are cached per site; a save drops the cached map, so {@link #siteConfigs} returns
 * the same instance until the file changes.
 */
@Service
public class WidgetInstanceConfigService {

  private static final Logger log = LoggerFactory.getLogger(WidgetInstanceConfigService.class);

  private final StorageLayout layout;
  private final SecretCipher cipher;
  private final SitePluginConfigService pluginConfigs;

  /** Per-site map of {@code type/instance} to stored values. */
  private final StoreCache<String, Map<String, Map<String, Object>>> cache = new StoreCache<>(512L);

  public WidgetInstanceConfigService(StorageLayout layout, SecretCipher cipher, SitePluginConfigService pluginConfigs) {
    this.layout = layout;
    this.cipher = cipher;
    this.pluginConfigs = pluginConfigs;
  }

  /** A restore or deletion replaces the site's files, so its cached settings are dropped. */
  @EventListener @Order(KernelEventOrder.STORES)
  public void onSiteChanged(SiteChangedEvent event) {
    // A wholesale replacement clears every site's cached entry; any other change drops only the
    // named site.
    if (event.isWholesaleReplacement()) {
      cache.invalidateAll();
    } else {
      cache.invalidate(event.siteId());
    }
  }

  /**
   * Every stored instance config of the site, keyed {@code type/instance} (raw; encrypted strings
   * for stored secrets). The same unmodifiable instance is returned until the site's file changes.
   */
  public Map<String, Map<String, Object>> siteConfigs(String siteId) {
    // The loader is the lenient read, so an unreadable file gives an empty map for that site
    // instead of an exception.
    return cache.get(siteId, this::readFile);
  }

  /**
   * The config bag one placed instance renders with: its stored values, secrets decrypted. Empty
   * when nothing is stored for it.
   */
  public Map<String, Object> config(String siteId, String type, String instanceId) {
    Map<String, Object> stored = siteConfigs(siteId).get(key(type, instanceId));
    if (stored == null || stored.isEmpty()) {
      return Map.of();
    }
    Map<String, Object> out = new LinkedHashMap<>();
    stored.forEach((name, value) -> {
      // Only strings the cipher recognises as encrypted are decrypted; other values, plain strings
      // included, are copied as stored.
      if (value instanceof String text && cipher.isEncrypted(text)) {
        try {
          value = cipher.decrypt(text);
        } catch (RuntimeException unreadable) {
          // A secret that cannot be decrypted is left out rather than handed over as ciphertext.
          log.warn("site '{}', widget '{}': secret '{}' cannot be decrypted — left out", siteId,
              key(type, instanceId), name);
          // This return leaves the lambda for this entry only; the remaining values are still
          // copied.
          return;
        }
      }
      out.put(name, value);
    });
    return out;
  }

  /** Rebuilds one instance's settings form: stored value else the declared default; a secret renders blank +
   *  {@code configured}. */
  public List<PluginSettingsService.RenderedSetting> render(
      String siteId, String type, String instanceId, List<PluginSettingDef> schema) {
    // The raw stored values are passed, so stored secrets reach pluginConfigs.render still
    // encrypted.
    return pluginConfigs.render(siteConfigs(siteId).getOrDefault(key(type, instanceId), Map.of()), schema);
  }

  /**
   * Persists a submitted settings form for one instance, validated against {@code schema}. Only this
   * instance's entry changes. Throws {@link SettingValidationException} before anything is written.
   */
  public synchronized void save(String siteId, String type, String instanceId,
      List<PluginSettingDef> schema, Map<String, String> submitted) {
    // Read from disk rather than the cache, so the merge starts from the current file.
    Map<String, Map<String, Object>> all = new LinkedHashMap<>(readFile(siteId, true));
    String key = key(type, instanceId);
    // Starts from the stored entry, so keys the schema does not mention are kept. applyOne then
    // sets or removes each declared key, getting null for a field missing from the submission.
    Map<String, Object> merged = new LinkedHashMap<>(all.getOrDefault(key, Map.of()));
    for (PluginSettingDef def : schema) {
      pluginConfigs.applyOne(def, submitted == null ? null : submitted.get(def.key()), merged);
    }
    if (merged.isEmpty()) {
      // An instance left with no values loses its entry, so the file holds no empty maps.
      all.remove(key);
    } else {
      all.put(key, merged);
    }
    // The strict read and this write both run inside the synchronized method, so two saves on this
    // service cannot start from the same file and drop each other's entry; readers are not
    // blocked.
    writeFile(siteId, all);
    // The cache entry is dropped only after the write returns, so the next siteConfigs call reads
    // the new file.
    cache.invalidate(siteId);
    log.info("saved widget instance '{}' settings in site '{}' ({} keys; applied immediately)", key, siteId,
        merged.size());
  }

  private Map<String, Map<String, Object>> readFile(String siteId) {
    return readFile(siteId, false);
  }

  /**
   * strict is set only by save. A read failure there stops the save, so a corrupt file is never
   * overwritten with just the one instance being saved, while rendering reads fall back to
   * defaults.
   */
  private Map<String, Map<String, Object>> readFile(String siteId, boolean strict) {
    Path file = layout.widgetInstancesFile(siteId);
    // A missing file, or a directory at that path, reads as no settings even in strict mode.
    if (!Files.isRegularFile(file)) return Map.of();
    try (InputStream in = Files.newInputStream(file)) {
      Map<?, ?> map = Yaml.read(in, Map.class);
      Map<String, Map<String, Object>> out = new LinkedHashMap<>();
      if (map != null) {
        map.forEach((k, v) -> {
          if (k != null && v instanceof Map<?, ?> values) {
            Map<String, Object> instance = new LinkedHashMap<>();
            // Null values are dropped: a widget's config bag holds none.
            values.forEach((name, value) -> {
              // Example: YAML "gallery/main: {speed: 3, title: null}" reads as gallery/main →
              // {speed=3}. Keys become strings, and top-level entries whose value is not a map are
              // skipped.
              if (name != null && value != null) instance.put(String.valueOf(name), value);
            });
            out.put(String.valueOf(k), Collections.unmodifiableMap(instance));
          }
        });
      }
      // Both levels are unmodifiable, so the cache can hand the same map to every caller.
      return Collections.unmodifiableMap(out);
    } catch (IOException | RuntimeException e) {
      if (strict) {
        throw new IllegalStateException("cannot read widget instance settings " + file, e);
      }
      // A corrupt file must not break the site: every instance falls back to its defaults.
      log.warn("could not read widget instance settings {} — treating as empty (defaults): {}", file, e.toString());
      return Map.of();
    }
  }

  private void writeFile(String siteId, Map<String, Map<String, Object>> all) {
    Path file = layout.widgetInstancesFile(siteId);
    // Tests every value's string form with the cipher, so a single encrypted secret anywhere in
    // the site makes the whole file owner-only.
    boolean secretBearing = all.values().stream().flatMap(m -> m.values().stream())
        .anyMatch(v -> cipher.isEncrypted(String.valueOf(v)));
    try {
      Files.createDirectories(file.getParent());
      // The whole site map is written, not only the changed entry.
      AtomicFiles.write(file, out -> Yaml.write(out, all));
      if (secretBearing) {
        try {
          OwnerOnlyFiles.restrictToOwner(file);
        } catch (IOException cannotProtect) {
          // The file is deleted rather than left with wider permissions while holding ciphertext;
          // the caller then gets an UncheckedIOException.
          Files.deleteIfExists(file);
          throw new IOException("refusing to persist secret-bearing widget settings without owner-only permissions: "
              + file, cannotProtect);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("writing widget instance settings " + file, e);
    }
  }

  private static String key(String type, String instanceId) {
    // Gives the top-level YAML key, in the same "type/instance" form as WidgetBinding.dataWidget.
    return type + "/" + instanceId;
  }
}
