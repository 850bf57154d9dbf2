package mx.raldaro.runway.console;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import mx.raldaro.runway.plugin.PluginDescriptor;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.PluginSettingGroup;
import mx.raldaro.runway.plugin.PluginSettingsService;
import mx.raldaro.runway.plugin.SettingType;

import org.springframework.core.env.Environment;

/**
 * Turns the rendered settings of a plugin into the form the config screen shows: a list of
 * {@link SettingSection}s. It groups settings under their declared groups, folds {@code advanced} ones into a
 * collapsible disclosure per section, and does the resolution and classification a field needs, so the
 * template only prints finished values.
 *
 * <p>Nothing here knows any plugin's keys. The gates and inheritance pointers come from each setting's
 * declaration, resolved against the app's own settings; the grouping from the plugin's declared groups.</p>
 */
final class SettingsForm {

    /**
     * A help-link anchor: letters, digits, and {@code . _ : -} only, so it cannot escape the {@code href}
     * attribute it is printed into (no quote, angle bracket, or whitespace).
     */
    private static final Pattern SAFE_ANCHOR = Pattern.compile("[A-Za-z0-9._:-]{1,100}");

    /** Bounds the gate-chain walk and the inherits-from hops, so a cycle cannot run forever. */
    private static final int MAX_INHERIT_DEPTH = 8;

    /** The value that means "take the parent's value" in an enum field. */
    private static final String INHERIT = "inherit";

    private SettingsForm() {}

    /**
     * Builds the form.
     *
     * <p>A setting whose declared {@code group} names no declared group falls into the ungrouped region, so
     * the field is never hidden.</p>
     *
     * @param rendered rendered settings in declaration order
     * @param descriptor supplies the declared groups and the optional documentation URL
     * @param appValue an app-catalog key's current effective value, or {@code null} when not a declared key
     * @return the ungrouped region first, then each group that has settings, in declaration order
     */
    static List<SettingSection> build(List<PluginSettingsService.RenderedSetting> rendered,
            PluginDescriptor descriptor, Function<String, String> appValue) {
        // Index by raw key: a gate or an inherits-from pointer uses the raw key.
        Map<String, PluginSettingsService.RenderedSetting> byKey = new HashMap<>();
        for (PluginSettingsService.RenderedSetting setting : rendered) {
            // Duplicate raw keys keep their first declaration, so a gate or inherits-from pointer
            // to a repeated key always resolves to the earliest one.
            byKey.putIfAbsent(setting.def().key(), setting);
        }
        // Declared groups in order. putIfAbsent keeps the first declaration of a duplicate id.
        Map<String, PluginSettingGroup> groups = new LinkedHashMap<>();
        for (PluginSettingGroup group : descriptor.settingGroups()) {
            // A null or blank id is never indexed, so settings that name it fall into the
            // ungrouped region.
            if (group != null && group.id() != null && !group.id().isBlank()) {
                groups.putIfAbsent(group.id(), group);
            }
        }

        // Partition the settings per group and into ungrouped, preserving declaration order. A setting that
        // declares no group, or names a group not declared, lands in the ungrouped region.
        Map<String, List<PluginSettingsService.RenderedSetting>> members = new LinkedHashMap<>();
        // LinkedHashMap accepts a null key and iterates in insertion order, so putting it first is
        // what makes the ungrouped region lead.
        members.put(null, new ArrayList<>()); // ungrouped first
        groups.keySet().forEach(id -> members.put(id, new ArrayList<>()));
        for (PluginSettingsService.RenderedSetting setting : rendered) {
            String group = setting.def().group();
            // Every declared id already has a bucket, so this lookup never returns null. A null or
            // undeclared group maps to the null bucket.
            members.get(group != null && groups.containsKey(group) ? group : null).add(setting);
        }

        List<SettingSection> sections = new ArrayList<>();
        // Buckets are visited in insertion order: ungrouped first, then the groups as declared.
        members.forEach((groupId, settings) -> {
            if (settings.isEmpty()) {
                return; // drop empty buckets -- including an empty ungrouped region
            }
            List<SettingField> fields = new ArrayList<>();
            List<SettingField> advanced = new ArrayList<>();
            boolean advancedOpen = false;
            for (PluginSettingsService.RenderedSetting setting : settings) {
                SettingField field = field(setting, byKey, descriptor.helpUrl(), appValue);
                if (setting.def().isAdvanced()) {
                    advanced.add(field);
                    // The disclosure starts open when any advanced setting in it differs from its default.
                    advancedOpen |= differsFromDefault(setting);
                } else {
                    fields.add(field);
                }
            }
            // An empty advanced list gives null here, so the disclosure carries no gate and
            // advancedHidden stays false.
            String advancedShowWhen = commonShowWhen(advanced);
            // The disclosure is hidden only when all its knobs share one gate and every one of them is hidden.
            boolean advancedHidden = advancedShowWhen != null
                    && advanced.stream().allMatch(SettingField::hidden);
            PluginSettingGroup group = groupId == null ? null : groups.get(groupId);
            // A group with a blank label is titled by its id, and a blank help text becomes null.
            sections.add(group == null
                    // ungrouped region: always visible, under no card header
                    ? new SettingSection(null, null, null, fields, advanced, advancedOpen,
                            advancedShowWhen, advancedHidden)
                    : new SettingSection(
                            group.label() != null && !group.label().isBlank() ? group.label() : group.id(),
                            blankToNull(group.help()), helpLink(descriptor.helpUrl(), group.helpAnchor()),
                            fields, advanced, advancedOpen, advancedShowWhen, advancedHidden));
        });
        return sections;
    }

    /**
     * Resolves the platform catalog once, for every lookup a single render makes.
     *
     * <p>This reads the running value ({@code runway.plugin.<id>.<key>}) and falls back to the key's declared
     * default.</p>
     *
     * @param environment the application environment holding each key's running value
     * @return a reader for a key's effective value; {@code null} for a secret, for a key not declared here, and
     *         for a key with neither a running value nor a default
     */
    static Function<String, String> appValues(PluginDescriptor descriptor, Environment environment) {
        Map<String, PluginSettingDef> declared = new HashMap<>();
        for (PluginSettingDef def : descriptor.settings()) {
            if (def.key() != null) {
                declared.putIfAbsent(def.key(), def);
            }
        }
        // Example: plugin id "search" and key "mode" read the property runway.plugin.search.mode.
        String prefix = "runway.plugin." + descriptor.id() + ".";
        // Only the declared index is built once. Each call reads the environment again.
        return key -> {
            PluginSettingDef found = declared.get(key);
            // When this reader is the appValue given to build, a secret yields null. A
            // requiresPlatform on it then never greys a field, and an app: pointer to it resolves
            // to nothing.
            if (found == null || SettingType.of(found.type()) == SettingType.SECRET) {
                return null; // unknown key, or a value this function must never expose to a template
            }
            String running = environment.getProperty(prefix + key);
            if (running != null) {
                return running;
            }
            // A non-string default is turned into a string, e.g. Boolean false becomes "false".
            return found.defaultValue() == null ? null : String.valueOf(found.defaultValue());
        };
    }

    private static SettingField field(PluginSettingsService.RenderedSetting setting,
            Map<String, PluginSettingsService.RenderedSetting> byKey, String helpUrl,
            Function<String, String> appValue) {
        PluginSettingDef def = setting.def();
        SettingField plain = SettingField.of(setting);
        // An enum field renders as a select whose options are the allowed choices (range); the inherit choice
        // carries the value it currently resolves to.
        String inputKind = plain.inputKind();
        List<SettingOption> options = List.of();
        // An enum without a range keeps its plain input kind and gets no options.
        if ("enum".equals(plain.type()) && plain.range() != null) {
            // Resolution starts at depth 0. A null result leaves the inherit option without a
            // resolved value.
            String inherited = def.inheritsFrom() == null ? null : resolve(def.inheritsFrom(), byKey, appValue, 0);
            options = options(plain.range(), plain.value(), inherited);
            inputKind = "select";
        }
        // A gated field renders hidden until all its chained booleans are true. Only the first gate is placed
        // in the attribute; every gate contributes to the initial state.
        List<PluginSettingsService.RenderedSetting> chain = gateChain(setting, byKey);
        String showWhen = chain.isEmpty() ? null : chain.get(0).def().key();
        // An empty chain never hides the field. A gate whose value is null, or anything but "true"
        // in any case, hides it.
        boolean hidden = chain.stream().anyMatch(gate -> !"true".equalsIgnoreCase(gate.value()));
        // Grey the setting out when the app-catalog key it requires resolves to a false value.
        boolean platformOff = false;
        if (def.requiresPlatform() != null && !def.requiresPlatform().isBlank()) {
            // The required key is trimmed before lookup. A null result (unknown key, secret, or no
            // value) leaves the field enabled. "false", "0" or "off" grey it out; "true", "on",
            // "yes" and "1" do not.
            String platform = appValue.apply(def.requiresPlatform().trim());
            platformOff = platform != null && !truthy(platform);
        }
        return plain.present(inputKind, blankToNull(def.help()), helpLink(helpUrl, def.helpAnchor()),
                showWhen, hidden, options, platformOff);
    }

    /**
     * The chain of toggles a setting is gated on, in dependency order: its direct gate, then that gate's gate,
     * and so on. Only a boolean toggle qualifies; a dangling key, a self-gate, or a non-boolean gate ends the
     * chain. A cycle or an overlong chain yields an empty chain.
     */
    private static List<PluginSettingsService.RenderedSetting> gateChain(
            PluginSettingsService.RenderedSetting setting,
            Map<String, PluginSettingsService.RenderedSetting> byKey) {
        List<PluginSettingsService.RenderedSetting> chain = new ArrayList<>();
        // Cycle guard by object identity, never equals().
        Set<PluginSettingsService.RenderedSetting> seen =
                Collections.newSetFromMap(new IdentityHashMap<PluginSettingsService.RenderedSetting, Boolean>());
        // Seeding with the setting itself makes a chain that loops back to it count as a cycle.
        seen.add(setting);
        for (PluginSettingsService.RenderedSetting gate = directGate(setting, byKey); gate != null;
                gate = directGate(gate, byKey)) {
            // An overlong chain is treated like a cycle and discarded, which shows the setting.
            if (!seen.add(gate) || chain.size() >= MAX_INHERIT_DEPTH) {
                // At most MAX_INHERIT_DEPTH (8) gates are kept. A ninth gate, or any repeat,
                // empties the whole chain.
                return List.of();
            }
            chain.add(gate);
        }
        // The walk also ends when directGate returns null. The gates found so far are kept, so a
        // dangling or non-boolean gate stops the chain without discarding it.
        return chain;
    }

    private static PluginSettingsService.RenderedSetting directGate(
            PluginSettingsService.RenderedSetting setting,
            Map<String, PluginSettingsService.RenderedSetting> byKey) {
        String key = setting.def().showWhen();
        PluginSettingsService.RenderedSetting gate = key == null ? null : byKey.get(key);
        // The identity check refuses a setting gated on itself. Only a gate whose type is
        // "boolean" counts.
        return gate != null && gate != setting && "boolean".equals(SettingField.typeOf(gate.def()))
                ? gate : null;
    }

    /**
     * The single {@code showWhen} a group's disclosure is gated on, or {@code null} when there is none.
     *
     * <p>A disclosure is gated only when every advanced knob in it shares one clause; mixed or absent clauses
     * come back {@code null}.</p>
     */
    private static String commonShowWhen(List<SettingField> fields) {
        if (fields.isEmpty()) {
            return null;
        }
        String first = fields.get(0).showWhen();
        // A null first clause means at least one knob is ungated, so the disclosure carries no
        // gate.
        return first != null && fields.stream().allMatch(f -> first.equals(f.showWhen())) ? first : null;
    }

    /**
     * Builds the select's options: the allowed choices from {@code range}, with the current value inserted first
     * as a selected option only when it is not already a choice. The {@code inherit} choice carries the
     * resolved inherited value.
     */
    private static List<SettingOption> options(String range, String value, String inherited) {
        List<String> values = new ArrayList<>();
        for (String choice : SettingType.allowedValues(range)) {
            // Duplicate choices in range keep their first position.
            if (!values.contains(choice)) {
                values.add(choice);
            }
        }
        // A null value becomes "". That is not a choice, so a blank selected option leads the
        // list.
        String current = value == null ? "" : value.trim();
        List<SettingOption> options = new ArrayList<>();
        if (!values.contains(current)) {
            // Example: a range allowing a and b, with stored value c, gives c (selected), a, b.
            options.add(new SettingOption(current, true, null)); // surface the unsupported stored value
        }
        for (String choice : values) {
            options.add(new SettingOption(choice, choice.equals(current),
                    INHERIT.equals(choice) ? inherited : null));
        }
        return options;
    }

    /**
     * The effective value an {@code inherits-from} pointer resolves to now: a chained inherits-from hop, or an
     * {@code app:}-catalog key. Bounded in depth, returning null on a cycle or when nothing resolves.
     *
     * @param reference the {@code inherits-from} pointer: another raw key here, or {@code app:<catalog-key>}
     * @param byKey this plugin's settings, indexed by raw key
     * @param appValue the app-catalog key's current effective value (or null when not a catalog key)
     * @param depth recursion counter, bounded to avoid a cycle
     */
    private static String resolve(String reference, Map<String, PluginSettingsService.RenderedSetting> byKey,
            Function<String, String> appValue, int depth) {
        // Depths 0 through 8 are accepted, so at most nine references are followed before giving
        // up.
        if (reference == null || reference.isBlank() || depth > MAX_INHERIT_DEPTH) {
            return null; // nothing to inherit from, or a cycle
        }
        String ref = reference.trim();
        if (ref.startsWith("app:")) {
            // This strips the four-character "app:" prefix: "app:mode" looks up the catalog key
            // mode.
            String value = appValue.apply(ref.substring(4).trim());
            // A catalog value of "inherit" is not followed further and resolves to nothing.
            return INHERIT.equals(value) ? null : blankToNull(value);
        }
        PluginSettingsService.RenderedSetting source = byKey.get(ref);
        if (source == null) {
            return null; // unknown inherits-from key
        }
        // The value is trimmed, so " inherit " still counts as inherited. A blank value resolves
        // to null.
        String value = source.value() == null ? "" : source.value().trim();
        if (INHERIT.equals(value)) { // the parent is itself inherited -> hop to its inherits-from
            return resolve(source.def().inheritsFrom(), byKey, appValue, depth + 1);
        }
        return blankToNull(value);
    }

    /**
     * The help link for a group or setting, or {@code null} when it must be omitted: the help URL must be an
     * http(s) URL or a path relative to the console, carry no fragment of its own, and the anchor must be safe.
     */
    static String helpLink(String helpUrl, String anchor) {
        if (helpUrl == null || anchor == null) {
            return null;
        }
        String url = helpUrl.trim();
        // A protocol-relative URL is refused, and so is "/\" -- browsers fold a backslash to a slash.
        boolean path = url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
        boolean web = url.startsWith("https://") || url.startsWith("http://");
        // The link appends its own fragment, so a URL that already has one is refused.
        if ((!path && !web) || url.contains("#")) {
            return null;
        }
        // Refuse whitespace, control characters, quotes and angle brackets.
        for (int i = 0; i < url.length(); i++) {
            // Everything at or below 0x20 covers the space and the control characters.
            if (url.charAt(i) <= 0x20 || url.charAt(i) == '"' || url.charAt(i) == '<') {
                return null;
            }
        }
        // One leading "#" is dropped. For helpUrl "/docs/p", both "#setup" and "setup" give
        // "/docs/p#setup", while "##setup" fails the pattern.
        String fragment = anchor.trim().startsWith("#") ? anchor.trim().substring(1) : anchor.trim();
        return SAFE_ANCHOR.matcher(fragment).matches() ? url + "#" + fragment : null;
    }

    /**
     * Whether a setting's value differs from its declared default. A configured secret always counts.
     */
    private static boolean differsFromDefault(PluginSettingsService.RenderedSetting setting) {
        // A secret's value is not compared.
        if (setting.secretSet()) {
            return true;
        }
        String value = setting.value() == null ? "" : setting.value().trim();
        Object declared = setting.def().defaultValue();
        String fallback = declared == null ? "" : String.valueOf(declared).trim();
        if (SettingType.of(setting.def().type()) == SettingType.LIST) {
            // Lists are compared item by item, not as raw strings.
            return !items(value).isEmpty() && !items(value).equals(items(fallback));
        }
        // An empty value never counts as changed. Otherwise the trimmed strings must match
        // exactly, case included.
        return !value.isEmpty() && !value.equals(fallback);
    }

    private static List<String> items(String list) {
        // Accepts comma or newline separators and ignores brackets.
        List<String> out = new ArrayList<>();
        // Example: "[a, ,b]" gives [a, b]. Blank tokens are dropped and the rest are trimmed.
        for (String token : list.replace("[", "").replace("]", "").split("[,\\n]")) {
            if (!token.isBlank()) {
                out.add(token.trim());
            }
        }
        return out;
    }

    private static boolean truthy(String value) {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
        String v = value.trim().toLowerCase(Locale.ROOT);
        return v.equals("true") || v.equals("on") || v.equals("yes") || v.equals("1");
    }

    private static String blankToNull(String value) {
        // Only null or whitespace-only becomes null. Other values are returned untrimmed.
        return value == null || value.isBlank() ? null : value;
    }
}
