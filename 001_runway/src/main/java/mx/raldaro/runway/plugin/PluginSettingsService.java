package mx.raldaro.runway.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.storage.AtomicFiles;
import mx.raldaro.runway.storage.OwnerOnlyFiles;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.Yaml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders and persists a plugin's <em>app-level</em> settings.
 * <p>
 * Settings live in the plugin's settings {@code .yaml} file ({@link StorageLayout#pluginSettingsFile}),
 * nested under the key path {@code runway.plugin.<pluginId>}:
 *
 * <pre>
 * runway:
 *   plugin:
 *     <pluginId>:
 *       <flat.setting>: value
 * </pre>
 */
@org.springframework.stereotype.Service
public class PluginSettingsService {

	private static final Logger log = LoggerFactory.getLogger(PluginSettingsService.class);
	private static final String PREFIX = "runway.plugin.";

	private final StorageLayout layout;
	private final SecretCipher cipher;

	public PluginSettingsService(StorageLayout layout, SecretCipher cipher) {
		this.layout = layout;
		this.cipher = cipher;
	}

	/**
	 * One rendered setting for the form: the declared def, its current value (plain, or {@code ""} for a
	 * secret so the input renders empty), and whether a secret is currently set.
	 */
	public record RenderedSetting(PluginSettingDef def, String value, boolean secretSet) {
	}

	/** Render {@code pluginId}'s declared {@code schema} against the saved values. */
	public List<RenderedSetting> render(String pluginId, List<PluginSettingDef> schema) {
		Map<String, String> stored = readSubtree(pluginId);
		List<RenderedSetting> out = new ArrayList<>(schema.size());
		for (var def : schema) {
			boolean secret = SettingType.of(def.type()) == SettingType.SECRET;
			String storedValue = stored.get(def.key());
			if (secret) {
				// A stored secret is never sent to the form; secretSet is true only for a
				// non-blank stored value.
				out.add(new RenderedSetting(def, "", storedValue != null && !storedValue.isBlank()));
			} else {
				// Only non-secret settings fall back to their declared default.
				String value = storedValue != null ? storedValue : asString(def.defaultValue());
				// A missing value with no declared default renders as an empty input.
				out.add(new RenderedSetting(def, value == null ? "" : value, false));
			}
		}
		return out;
	}

	/**
	 * Persist the submitted values, rewriting the plugin's settings file. A blank secret keeps its stored
	 * value; stored secrets bound to a changed setting with no new value entered are removed.
	 *
	 * @return the keys of the secrets that were removed.
	 */
	public List<String> save(String pluginId, List<PluginSettingDef> schema, Map<String, String> submitted) {
		// The file's existing subtree for THIS plugin (keyed by the flat setting key).
		Map<String, String> existing = readSubtree(pluginId);
		// Insertion order keeps the written file in schema order.
		Map<String, Object> resolved = new LinkedHashMap<>();
		boolean anySecret = false;
		for (var def : schema) {
			SettingType type = SettingType.of(def.type());
			// A null submission counts as all fields blank: non-secrets fall back to their
			// defaults, secrets keep their stored values.
			String raw = submitted == null ? null : submitted.get(def.key());
			if (type == SettingType.SECRET) {
				// A blank secret field means "leave the stored value alone" — never overwrite a saved
				// credential with empty.
				String value = resolveSecret(def, raw, existing.get(def.key()));
				// Null means nothing was entered and nothing is stored, so the key is left out of
				// the file.
				if (value != null) {
					resolved.put(def.key(), value);
					// Also set when an existing encrypted value is kept, so the rewritten file is
					// restricted again.
					anySecret = true;
				}
				continue;
			}
			// A blank submission falls back to the declared default.
			String resolvedValue = (raw != null && !raw.isBlank()) ? raw : asString(def.defaultValue());
			Object value = type.coerce(def, resolvedValue);
			// A null coerced value leaves the key out of the file.
			if (value != null) {
				resolved.put(def.key(), value);
			}
		}
		// Dropped secrets are removed after resolution and before the write, so they never reach
		// the new file.
		List<String> dropped = SecretBindings.toDrop(schema, submitted,
			existing::get, resolved::get);
		dropped.forEach(resolved::remove);

		// The file is replaced with resolved values only; stored keys the schema does not declare
		// are not carried over and are gone after a save.
		writeFile(pluginId, resolved, anySecret);
		if (!dropped.isEmpty()) {
			log.info("plugin '{}': removed the stored app-level secret(s) {} — a setting they are bound"
					+ " to changed and no new value was entered", pluginId, dropped);
		}
		log.info("saved app-level settings for plugin '{}' ({} keys; applies on restart)",
				pluginId, resolved.size());
		return dropped;
	}

	/**
	 * The encrypted new secret, or {@code existing} when none was entered. Storing a new secret requires
	 * an available cipher.
	 */
	private String resolveSecret(PluginSettingDef def, String raw, String existing) {
		if (raw == null || raw.isBlank()) {
			// The stored value is already encrypted and is passed through unchanged.
			return existing;
		}
		// Checked before encrypting, so the error names the setting's key.
		if (!cipher.isAvailable()) {
			throw new SettingValidationException(def.key(),
				"cannot store a secret: no encryption key is configured (runway.security.secret-key)");
		}
		return cipher.encrypt(raw);
	}

	/**
	 * Keys stored for {@code pluginId} that its descriptor does not declare, sorted.
	 */
	public List<String> strayKeys(String pluginId, List<PluginSettingDef> schema) {
		Set<String> declared = new HashSet<>();
		schema.forEach(def -> declared.add(def.key()));
		List<String> strays = new ArrayList<>();
		// Sorted from a TreeSet so the result is stable.
		for (String key : new TreeSet<>(readSubtree(pluginId).keySet())) {
			if (!declared.contains(key)) {
				strays.add(key);
			}
		}
		return List.copyOf(strays);
	}

	/**
	 * Keys whose saved value differs from the value the process is actually running. Blank and absent
	 * values count as equal.
	 *
	 * @param liveValue resolves a full {@code runway.plugin.<id>.<key>} path to its current live value.
	 * @return the keys whose live value is not what the file says — empty when nothing awaits a
	 *         restart.
	 */
	public List<String> pendingRestartKeys(String pluginId, List<PluginSettingDef> schema,
										   java.util.function.Function<String, String> liveValue) {
		Map<String, String> stored = readSubtree(pluginId);
		List<String> pending = new ArrayList<>();
		for (var def : schema) {
			String saved = stored.get(def.key());
			// Example: plugin "seo" and key "site.title" give "runway.plugin.seo.site.title".
			String live = liveValue.apply(PREFIX + pluginId + "." + def.key());
			if (!java.util.Objects.equals(normalize(saved), normalize(live))) {
				pending.add(def.key());
			}
		}
		return List.copyOf(pending);
	}

	private static String normalize(String value) {
		return value == null || value.isBlank() ? null : value;
	}

	// ── yaml subtree IO (this plugin's runway.plugin.<pluginId> subtree only) ─────────────────────

	private Map<String, String> readSubtree(String pluginId) {
		return saved(layout, pluginId);
	}

	/**
	 * The saved yaml values for {@code pluginId}, keyed by flat (dotted) setting key; empty when the
	 * file is missing or empty.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> saved(StorageLayout layout, String pluginId) {
		Path file = layout.pluginSettingsFile(pluginId);
		// A missing file, or a path that is not a regular file, reads as no saved values rather
		// than an error.
		if (!Files.isRegularFile(file)) {
			return Map.of();
		}
		Map<String, Object> root;
		try (InputStream in = Files.newInputStream(file)) {
			root = Yaml.read(in, Map.class);
		} catch (IOException e) {
			// An unreadable file surfaces as UncheckedIOException; PluginScopedServices.savedApp
			// catches it and treats every key as unset.
			throw new UncheckedIOException("reading " + file, e);
		}
		if (root == null) {
			return Map.of();
		}
		// Navigate runway.plugin.<pluginId> and flatten that subtree to flat keys.
		Object subtree = navigate(root, List.of("runway", "plugin", pluginId));
		Map<String, String> flat = new LinkedHashMap<>();
		// A missing or non-map subtree yields an empty map.
		if (subtree instanceof Map<?, ?> map) {
			flatten("", (Map<String, Object>) map, flat);
		}
		return flat;
	}

	@SuppressWarnings("unchecked")
	private void writeFile(String pluginId, Map<String, Object> settings, boolean secretBearing) {
		Path file = layout.pluginSettingsFile(pluginId);
		// The file is rewritten with only this plugin's subtree.
		Map<String, Object> root = new LinkedHashMap<>();

		// The root is built fresh, so every node on the path is a map and the casts in putNested
		// hold.
		putNested(root, List.of("runway", "plugin", pluginId), new LinkedHashMap<>(settings));
		try {
			mkdirs(file.getParent());
			AtomicFiles.write(file, out -> Yaml.write(out, root));
			if (secretBearing) {
				restrictToOwner(file);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("writing " + file, e);
		}
	}

	/**
	 * Restricts a secret-bearing settings file to its owner; if that fails, the file is deleted and the
	 * failure rethrown.
	 */
	private static void restrictToOwner(Path file) throws IOException {
		try {
			OwnerOnlyFiles.restrictToOwner(file);
		} catch (IOException cannotProtect) {
			// Owner-only or nothing: a file holding a secret is not left readable.
			Files.deleteIfExists(file);
			throw new IOException(
				"refusing to persist a secret-bearing settings file without owner-only permissions: " + file,
				cannotProtect);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object navigate(Map<String, Object> root, List<String> path) {
		Object node = root;
		for (String segment : path) {
			if (node instanceof Map<?, ?> map) {
				node = map.get(segment);
			} else {
				return null;
			}
		}
		return node;
	}

	/** Flatten a nested map into dotted keys; non-null leaves are converted to strings. */
	@SuppressWarnings("unchecked")
	private static void flatten(String prefix, Map<String, Object> node, Map<String, String> out) {
		for (Map.Entry<String, Object> entry : node.entrySet()) {
			// Example: {a: {b: 1}} flattens to "a.b" = "1". A null leaf is skipped, so it reads as
			// unset.
			String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Map<?, ?> child) {
				flatten(key, (Map<String, Object>) child, out);
			} else if (value != null) {
				out.put(key, asString(value));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void putNested(Map<String, Object> root, List<String> path, Object value) {
		Map<String, Object> node = root;
		for (int i = 0; i < path.size() - 1; i++) {
			node = (Map<String, Object>) node.computeIfAbsent(path.get(i), k -> new LinkedHashMap<>());
		}
		node.put(path.get(path.size() - 1), value);
	}

	private static String asString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof List<?> list) {
			// Lists are rendered comma-separated.
			return String.join(", ", list.stream().map(String::valueOf).toList());
		}
		return String.valueOf(value);
	}

	private static void mkdirs(Path dir) throws IOException {
		java.nio.file.Files.createDirectories(dir);
	}
}
