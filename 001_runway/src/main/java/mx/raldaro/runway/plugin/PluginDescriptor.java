package mx.raldaro.runway.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import mx.raldaro.runway.storage.PathSafety;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.StreamReadFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.dataformat.yaml.YAMLMapper;

/**
 * A plugin's {@code plugin.yml} manifest, read through Jackson's YAML mapper.
 *
 * <p>{@code id} is used as a directory name, so it must be a safe identifier.
 * Absent lists normalise to empty lists, an absent widget-settings map to an
 * empty map, and absent site data to {@link PluginSiteData#none()}.
 */
public record PluginDescriptor(
        String id,
        String name,
        String version,
        /** Nullable: null or blank ⇒ a library plugin, which registers no main class bean. */
        String mainClass,
        /** nullable; null ⇒ enabled */
        Boolean enabled,
        /** nullable; null ⇒ false. Only honoured for plugins on EssentialAllowlist. */
        Boolean essential,
        List<String> requires,
        /** Mutually-exclusive plugin ids. */
        List<String> conflicts,
        List<PluginPermissionDecl> permissions,
        List<PluginSettingDef> settings,
        /** Site-level settings, declared separately from {@link #settings}. */
        List<PluginSettingDef> siteSettings,
        /** Settings a widget offers, keyed by widget type. */
        Map<String, List<PluginSettingDef>> widgetSettings,
        List<PluginMenuDecl> menu,
        List<PluginCardDecl> dashboardCards,
        /** Minimum SPI version as {@code ">=X.Y.Z"}; null or blank ⇒ none. See {@link #spiFloor}. */
        String requiresSpi,
        /** Named setting groups; null ⇒ none. */
        List<PluginSettingGroup> settingGroups,
        /** Plugin-wide help link. */
        String helpUrl,
        /** Never null after construction: absence normalises to {@link PluginSiteData#none()}. */
        PluginSiteData siteData) {

    private static final Logger log = LoggerFactory.getLogger(PluginDescriptor.class);

    /**
     * One shared mapper for every manifest read.
     */
    private static final ObjectMapper MAPPER = YAMLMapper.builder()
            .disable(StreamReadFeature.AUTO_CLOSE_SOURCE)
            // manifest fields this runway does not know are ignored rather than rejected
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .build();

    /** Copies every list and map, normalising null to empty and null site data to none. */
    public PluginDescriptor {
        // List.copyOf does not accept null elements, so a null entry in one of these lists fails
        // construction. Only settingGroups drops null entries instead.
        requires = copy(requires);
        conflicts = copy(conflicts);
        permissions = copy(permissions);
        settings = copy(settings);
        siteSettings = copy(siteSettings);
        widgetSettings = copyMapOfLists(widgetSettings);
        menu = copy(menu);
        dashboardCards = copy(dashboardCards);
        settingGroups = settingGroups == null ? List.of()
                : settingGroups.stream().filter(Objects::nonNull).toList();
        // Lets validate and other callers read siteData without a null check.
        siteData = siteData == null ? PluginSiteData.none() : siteData;
    }

    /** Builds a descriptor without site data; it normalises to {@link PluginSiteData#none()}. */
    public PluginDescriptor(
            String id, String name, String version, String mainClass,
            Boolean enabled, Boolean essential,
            List<String> requires, List<String> conflicts,
            List<PluginPermissionDecl> permissions,
            List<PluginSettingDef> settings, List<PluginSettingDef> siteSettings,
            Map<String, List<PluginSettingDef>> widgetSettings,
            List<PluginMenuDecl> menu, List<PluginCardDecl> dashboardCards,
            String requiresSpi, List<PluginSettingGroup> settingGroups, String helpUrl) {
        // Passing null siteData relies on the canonical constructor to normalise it.
        this(id, name, version, mainClass, enabled, essential, requires, conflicts,
                permissions, settings, siteSettings, widgetSettings, menu, dashboardCards,
                requiresSpi, settingGroups, helpUrl, null);
    }

    /** Builds a descriptor without setting groups, help link or site data. */
    public PluginDescriptor(
            String id, String name, String version, String mainClass,
            Boolean enabled, Boolean essential,
            List<String> requires, List<String> conflicts,
            List<PluginPermissionDecl> permissions,
            List<PluginSettingDef> settings, List<PluginSettingDef> siteSettings,
            Map<String, List<PluginSettingDef>> widgetSettings,
            List<PluginMenuDecl> menu, List<PluginCardDecl> dashboardCards,
            String requiresSpi) {
        this(id, name, version, mainClass, enabled, essential, requires, conflicts,
                permissions, settings, siteSettings, widgetSettings, menu, dashboardCards,
                requiresSpi, null, null, null);
    }

    /**
     * Parse a manifest with Jackson's YAML mapper; values bind only into the
     * descriptor's own types. Unknown fields are ignored.
     */
    public static PluginDescriptor read(InputStream in) {
        // read does not call validate, so callers must run it before honouring the descriptor.
        return MAPPER.readValue(in, PluginDescriptor.class);
    }

    /** True for a library plugin: no main class, so nothing is registered as a bean for it. */
    public boolean isLibraryOnly() {
        // A blank mainClass counts the same as an absent one.
        return mainClass == null || mainClass.isBlank();
    }

    public boolean isEssential() {
        // A request only: it is honoured for ids on EssentialAllowlist. Null means not requested.
        return essential != null && essential;
    }

    /** A plugin is enabled unless it opts out — absence means enabled. */
    public boolean isEnabled() {
        return enabled == null || enabled;
    }

    /** This plugin's own version, parsed. */
    public PluginVersion pluginVersion() {
        return PluginVersion.parse(version);
    }

    /** The minimum {@code X.Y.Z} parsed out of {@link #requiresSpi}, or {@code null}
     *  when none is declared. Only the {@code >=} form is accepted; any other shape
     *  throws {@link IllegalArgumentException}. */
    public PluginVersion spiFloor() {
        if (requiresSpi == null || requiresSpi.isBlank()) {
            return null;
        }
        String trimmed = requiresSpi.trim();
        if (!trimmed.startsWith(">=")) {
            throw new IllegalArgumentException("malformed requiresSpi '" + requiresSpi
                    + "' (expected `>=X.Y.Z`; only a minimum is supported — see "
                    + "PluginDescriptor#spiFloor)");
        }
        // For example, " >= 1.2.0 " parses "1.2.0". Both "1.2.0" and "<2.0.0" throw.
        return PluginVersion.parse(trimmed.substring(2).trim());
    }

    /** The {@code requires} entries parsed as typed requirements. */
    public List<PluginRequirement> requirements() {
        // requires is never null here, because the constructor normalised it.
        List<PluginRequirement> parsed = new ArrayList<>(requires.size());
        for (String entry : requires) {
            parsed.add(PluginRequirement.parse(entry));
        }
        return List.copyOf(parsed);
    }

    /**
     * Sanity check run before a descriptor is honoured; throws
     * {@link IllegalArgumentException} on the first problem found.
     * {@code mainClass} is not required, since library plugins have none.
     */
    public void validate() {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("plugin descriptor is missing an id");
        }
        if (!PathSafety.isSafeId(id)) {
            throw new IllegalArgumentException("plugin id '" + id + "' is not a safe directory name");
        }
        // A malformed version, requirement or SPI floor fails here.
        pluginVersion();
        // The results are discarded. These calls run only for their exceptions.
        requirements();
        spiFloor();
        for (PluginPermissionDecl permission : permissions) {
            // Checks run in order and stop at the first failure, so a manifest reports one problem
            // at a time.
            if (permission.id() == null || permission.id().isBlank()) {
                throw new IllegalArgumentException("plugin '" + id + "' declares a permission with no id");
            }
            // Permission ids follow the same safe identifier grammar as plugin ids.
            if (!PathSafety.isSafeId(permission.id())) {
                throw new IllegalArgumentException("plugin '" + id + "' permission id '" + permission.id()
                        + "' is not a safe identifier");
            }
            if (permission.realm() == null) {
                throw new IllegalArgumentException(
                        "plugin '" + id + "' permission '" + permission.id() + "' is missing a realm");
            }
        }
        for (PluginMenuDecl entry : menu) {
            if (entry.realm() == null) {
                throw new IllegalArgumentException("plugin '" + id + "' has a menu entry missing a realm");
            }
        }
        for (PluginCardDecl card : dashboardCards) {
            if (card.realm() == null) {
                throw new IllegalArgumentException("plugin '" + id + "' has a dashboard card missing a realm");
            }
        }
        // Every personal site-data path must be usable; the offending entry is named.
        for (String personal : siteData.personal()) {
            String problem = PluginSiteData.problemWith(personal);
            if (problem != null) {
                throw new IllegalArgumentException("plugin '" + id + "' siteData.personal entry '"
                        + personal + "' " + problem
                        + " (paths are relative to sites/<id>/plugins/" + id + "/; end a folder with /)");
            }
        }
        widgetSettings.forEach((widgetType, defs) -> {
            if (widgetType == null || widgetType.isBlank()) {
                throw new IllegalArgumentException(
                        "plugin '" + id + "' has a widgetSettings entry with a blank widget type");
            }
            for (PluginSettingDef def : defs) {
                // Only widget settings are checked for a missing key in this method.
                if (def.key() == null || def.key().isBlank()) {
                    throw new IllegalArgumentException(
                            "plugin '" + id + "' widget '" + widgetType + "' declares a setting with no key");
                }
            }
        });
        // Bindings to unknown settings only warn; they do not fail validation.
        warnOnUnknownSecretBindings("settings", settings);
        warnOnUnknownSecretBindings("siteSettings", siteSettings);
        widgetSettings.forEach((widgetType, defs) ->
                warnOnUnknownSecretBindings("widgetSettings." + widgetType, defs));
    }

    /**
     * Warns for every secret binding in the schema that does not name another
     * setting of the same schema.
     */
    private void warnOnUnknownSecretBindings(String schemaName, List<PluginSettingDef> schema) {
        Set<String> keys = new HashSet<>();
        for (PluginSettingDef def : schema) {
            // Settings without a key are skipped, so a binding can never match a null key.
            if (def.key() != null) {
                keys.add(def.key());
            }
        }
        for (PluginSettingDef secret : schema) {
            for (String bound : secret.secretBindings()) {
                // A binding to the setting itself also warns. For example, "token" bound to
                // "token" warns, while "token" bound to an existing "user" setting does not.
                if (!keys.contains(bound) || bound.equals(secret.key())) {
                    log.warn("plugin '{}' {} setting '{}': secretBoundTo names '{}', which is not "
                            + "another setting of {} — the binding is ignored, so the stored secret "
                            + "is kept on a blank resubmit whatever that key does (check the spelling)",
                            id, schemaName, secret.key(), bound, schemaName);
                }
            }
        }
    }

    private static <T> List<T> copy(List<T> list) {
        return list == null ? List.of() : List.copyOf(list);
    }

    /** Copies the outer map and every list; null or empty gives an empty map. */
    private static Map<String, List<PluginSettingDef>> copyMapOfLists(
            Map<String, List<PluginSettingDef>> map) {
        if (map == null || map.isEmpty()) {
            // An empty input gives the shared empty map, not a copy.
            return Map.of();
        }
        Map<String, List<PluginSettingDef>> out = new LinkedHashMap<>();
        map.forEach((key, defs) -> out.put(key, copy(defs)));
        return Map.copyOf(out);
    }
}
