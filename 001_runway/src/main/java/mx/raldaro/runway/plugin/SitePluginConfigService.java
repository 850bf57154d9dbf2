package mx.raldaro.runway.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.storage.AtomicFiles;
import mx.raldaro.runway.storage.OwnerOnlyFiles;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StoreCache;
import mx.raldaro.runway.storage.Yaml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Persists each tenant's plugin config — the values set for a plugin within one site — to the site's per-plugin
 * config file and reads them back for rendering and injection.
 *
 * <p>Values coerce/validate against the plugin's declared schema, {@code secret}s store only encrypted
 * (blank submission = unchanged), {@code boolean}s persist only when they differ from their schema default. Every
 * save publishes a {@link SitePluginConfigChangedEvent}.
 *
 * <p>Reads are cached per (site, plugin) in a {@link StoreCache}.
 */
@Service
public class SitePluginConfigService {

  private static final Logger log = LoggerFactory.getLogger(SitePluginConfigService.class);

  private final StorageLayout layout;
  private final SecretCipher cipher;
  private final ApplicationEventPublisher events;

  /** Per-(site, plugin) config cache, invalidated by saves and by site/config change events. */
  private final StoreCache<String, Map<String, Object>> cache = new StoreCache<>(512L);

  /** Drops every cached entry on a wholesale replacement, otherwise only the entries of the changed site. */
  @EventListener @Order(KernelEventOrder.STORES)
  public void onSiteChanged(SiteChangedEvent event) {
    if (event.isWholesaleReplacement()) {
      cache.invalidateAll();
    } else {
      // The trailing separator keeps site "a" from clearing entries of site "ab", since "ab|…"
      // does not start with "a|".
      String prefix = event.siteId() + "|";
      cache.invalidateIf(key -> key.startsWith(prefix));
    }
  }

  /** A config write must drop the cached {@link #config} result for that (site, plugin). */
  @EventListener @Order(KernelEventOrder.STORES)
  public void onConfigChanged(SitePluginConfigChangedEvent event) {
    // Events with null or unsafe ids are ignored rather than turned into a cache key.
    if (event.siteId() == null || event.pluginId() == null) return;
    if (!PathSafety.isSafeId(event.siteId()) || !PathSafety.isSafeId(event.pluginId())) return;
    cache.invalidate(cacheKey(event.siteId(), event.pluginId()));
  }

  public SitePluginConfigService(StorageLayout layout, SecretCipher cipher, ApplicationEventPublisher events) {
    this.layout = layout;
    this.cipher = cipher;
    this.events = events;
  }

  /** The tenant's stored values for {@code pluginId} (raw; encrypted strings for stored secrets). Empty when
   *  the tenant never overrode anything. */
  public Map<String, Object> config(String siteId, String pluginId) {
    // readFile turns an absent or unreadable file into an empty map, so that empty result is what
    // gets cached until a save, evict or change event drops it.
    return cache.get(cacheKey(siteId, pluginId), key -> readFile(siteId, pluginId));
  }

  /** Rebuild a plugin's site-settings form for {@code siteId}: stored value else the declared default; a secret
   *  renders blank + {@code configured}. */
  public List<PluginSettingsService.RenderedSetting> render(String siteId, String pluginId, List<PluginSettingDef> schema) {
    return render(config(siteId, pluginId), schema);
  }

  /** A settings form over {@code stored} values (also a widget instance's): stored value else the declared default. */
  public List<PluginSettingsService.RenderedSetting> render(Map<String, Object> stored, List<PluginSettingDef> schema) {
    List<PluginSettingsService.RenderedSetting> out = new ArrayList<>(schema.size());
    for (PluginSettingDef def : schema) {
      Object raw = stored.get(def.key());
      if (SettingType.of(def.type()) == SettingType.SECRET) {
        // The stored value never reaches the form; "configured" is true only for a non-blank
        // stored value.
        out.add(new PluginSettingsService.RenderedSetting(def, "", raw != null && !String.valueOf(raw).isBlank()));
        continue;
      }
      // A stored value wins over the declared default, and a list renders joined, e.g. [a, b]
      // becomes "a, b".
      String value = asString(raw != null ? raw : def.defaultValue());
      out.add(new PluginSettingsService.RenderedSetting(def, value == null ? "" : value, false));
    }
    return out;
  }

  /** Persist a submitted plugin-settings form for {@code siteId}, validated against {@code schema}, storing each
   *  value per its type; secrets store only encrypted, and a blank secret submission preserves the existing one.
   *  Stored secrets that {@link SecretBindings} reports as to be dropped are removed. Publishes
   *  {@link SitePluginConfigChangedEvent}. Returns the keys whose stored secrets were removed, empty when none. */
  public List<String> save(String siteId, String pluginId, List<PluginSettingDef> schema, Map<String, String> submitted) {
    // Read from disk rather than the cache, so the merge starts from the current file and not a
    // stale cached map.
    Map<String, Object> before = readFile(siteId, pluginId);
    // A copy, so before keeps the pre-save values for the comparison made by SecretBindings.
    Map<String, Object> merged = new LinkedHashMap<>(before);
    for (PluginSettingDef def : schema) {
      // A null submitted map means every key is absent: secrets stay unchanged, booleans become
      // false, and text reverts to its default.
      applyOne(def, submitted == null ? null : submitted.get(def.key()), merged);
    }
    // Runs only after every value is applied, so it is given both the old and the merged values.
    List<String> dropped = SecretBindings.toDrop(schema, submitted, before::get, merged::get);
    dropped.forEach(merged::remove);
    // Write, then invalidate, then publish, so a listener reading config sees the new file. A
    // throw in applyOne or here leaves the file, cache and event untouched.
    writeFile(siteId, pluginId, merged);
    cache.invalidate(cacheKey(siteId, pluginId));
    events.publishEvent(new SitePluginConfigChangedEvent(siteId, pluginId));
    if (!dropped.isEmpty()) {
      // Names only — never a value.
      log.info("site '{}', plugin '{}': removed the stored secret(s) {} — a setting they are bound to changed and no new value was entered",
          siteId, pluginId, dropped);
    }
    log.info("saved per-tenant config for plugin '{}' in site '{}' ({} keys; applied immediately)", pluginId, siteId, merged.size());
    return dropped;
  }

  /** Drop the (site, plugin) cache entry without writing, so the next {@link #config} re-reads disk. */
  public void evict(String siteId, String pluginId) {
    cache.invalidate(cacheKey(siteId, pluginId));
  }

  /** Applies one submitted value to {@code into} per its declared type (also for a widget instance's settings). */
  public void applyOne(PluginSettingDef def, String raw, Map<String, Object> into) {
    SettingType type = SettingType.of(def.type());
    if (type == SettingType.SECRET) {
      if (raw == null || raw.isBlank()) return; // blank submission = unchanged
      // Throws before anything is written, so one unstorable secret fails the whole save.
      if (!cipher.isAvailable()) {
        throw new SettingValidationException(def.key(),
            "cannot store a secret: no encryption key is configured (runway.security.secret-key)");
      }
      into.put(def.key(), cipher.encrypt(raw));
      return;
    }
    if (type == SettingType.BOOLEAN) {
      // Only "true" or "on" (any case) or "1" count as true; null, as from an unchecked box, is
      // false.
      boolean value = "true".equalsIgnoreCase(raw) || "on".equalsIgnoreCase(raw) || "1".equals(raw);
      // Persist only a value that differs from the declared default.
      if (value == isDefaultTrue(def)) {
        into.remove(def.key());
      } else {
        into.put(def.key(), value);
      }
      return;
    }
    if (raw == null || raw.isBlank()) { into.remove(def.key()); return; } // blank text = revert to default
    into.put(def.key(), type.coerce(def, raw));
  }

  private static boolean isDefaultTrue(PluginSettingDef def) {
    Object dflt = def.defaultValue();
    // E.g. Boolean.TRUE and "TRUE" both count as a true default; anything else, including null,
    // does not.
    return dflt != null && "true".equalsIgnoreCase(String.valueOf(dflt));
  }

  private Map<String, Object> readFile(String siteId, String pluginId) {
    Path file = layout.sitePluginConfigFile(siteId, pluginId);
    if (!Files.isRegularFile(file)) return Map.of();
    try (InputStream in = Files.newInputStream(file)) {
      Map<String, Object> map = Yaml.read(in, Map.class);
      // A null parse result is treated as an empty config.
      return map == null ? Map.of() : map;
    } catch (IOException | RuntimeException e) {
      // Unreadable / corrupt plugin config must not break the site: fall back to empty (plugin defaults).
      log.warn("could not read per-tenant plugin config {} — treating as empty (plugin defaults): {}", file, e.toString());
      return Map.of();
    }
  }

  private void writeFile(String siteId, String pluginId, Map<String, Object> config) {
    Path file = layout.sitePluginConfigFile(siteId, pluginId);
    // Any encrypted value in the final map makes the file secret-bearing.
    boolean secretBearing = config.values().stream().anyMatch(v -> cipher.isEncrypted(String.valueOf(v)));
    try {
      Files.createDirectories(file.getParent());
      AtomicFiles.write(file, out -> Yaml.write(out, config));
      if (secretBearing) restrictToOwner(file);
    } catch (IOException e) {
      throw new UncheckedIOException("writing per-tenant plugin config " + file, e);
    }
  }

  /** A secret-bearing file whose owner-only permissions cannot be set is deleted (fail-closed) rather than left at
   *  the default permissions. */
  private static void restrictToOwner(Path file) throws IOException {
    try {
      OwnerOnlyFiles.restrictToOwner(file);
    } catch (IOException cannotProtect) {
      // Deleting means the save fails instead of leaving ciphertext under default permissions; the
      // cache is then not invalidated and no event is published.
      Files.deleteIfExists(file);
      throw new IOException("refusing to persist a secret-bearing plugin config without owner-only permissions: " + file, cannotProtect);
    }
  }

  private static String asString(Object value) {
    if (value == null) return null;
    if (value instanceof List<?> list) return String.join(", ", list.stream().map(String::valueOf).toList());
    return String.valueOf(value);
  }

  private static String cacheKey(String siteId, String pluginId) {
    return PathSafety.compoundKey(siteId, pluginId);
  }
}
