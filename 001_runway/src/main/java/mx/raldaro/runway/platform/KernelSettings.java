package mx.raldaro.runway.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.plugin.PluginDescriptor;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.PluginSettingGroup;

/**
 * The kernel-owned platform setting definitions, read once from a classpath
 * resource and indexed.
 *
 * The {@code group} id is {@code <screen>.<section>}; the first segment is the
 * Settings screen the key renders on.
 */
public final class KernelSettings {

    /** Classpath resource holding the shipped kernel-setting definitions. */
    static final String RESOURCE = "kernel-settings.yml";

    /**
     * Loaded during class initialisation. A missing or unreadable resource fails the class itself,
     * so every later use of KernelSettings fails too.
     */
    private static final PluginDescriptor SCHEMA = load();

    private KernelSettings() {}

    private static PluginDescriptor load() {
        try (InputStream in = KernelSettings.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IllegalStateException("missing classpath resource " + RESOURCE);
            return PluginDescriptor.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The whole kernel-settings schema (settings + groups) as one descriptor. */
    public static PluginDescriptor descriptor() {
        return SCHEMA;
    }

    /** All console-managed kernel-owned settings by key, in declaration order. */
    public static Map<String, PluginSettingDef> all() {
        // A fresh map on every call. If a key is declared twice, the later definition wins but
        // stays in the first one's position.
        Map<String, PluginSettingDef> out = new LinkedHashMap<>();
        for (PluginSettingDef def : SCHEMA.settings()) out.put(def.key(), def);
        return out;
    }

    /** The console-managed settings that render on a given Settings screen, in declaration order. */
    public static List<PluginSettingDef> forScreen(String screen) {
        List<PluginSettingDef> out = new ArrayList<>();
        for (PluginSettingDef def : SCHEMA.settings()) {
            // A setting with a null group falls on screen "", so it matches no named screen.
            if (screenOf(def.group()).equals(screen)) out.add(def);
        }
        return out;
    }

    /** The Settings screens present in the schema, in declaration order. */
    public static List<String> screens() {
        List<String> out = new ArrayList<>();
        for (PluginSettingGroup group : SCHEMA.settingGroups()) {
            // Screens come from the groups, not the settings. A screen appears once, at its first
            // group.
            String screen = screenOf(group.id());
            if (!out.contains(screen)) out.add(screen);
        }
        return out;
    }

    /** Definition for a console-managed key, empty if the key is not declared. */
    public static Optional<PluginSettingDef> find(String key) {
        // Builds the whole map on each call, so the lookup costs a pass over the schema.
        return Optional.ofNullable(all().get(key));
    }

    /** The Settings screen a setting-group id belongs to ({@code screen.section} → {@code screen}). */
    static String screenOf(String groupId) {
        if (groupId == null) return "";
        int dot = groupId.indexOf('.');
        // "site.seo" gives "site", an id without a dot is returned whole, and null gives "".
        return dot < 0 ? groupId : groupId.substring(0, dot);
    }
}
