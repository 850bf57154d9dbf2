package mx.raldaro.runway.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * The "blank keeps value" half of declarative secret binding. A secret field submits blank to mean
 * "keep what is stored". But when that same save ALSO changes one of the field's
 * {@link PluginSettingDef#secretBindings() bound} settings, the stored secret must not silently
 * carry over. The rule: a CHANGED bound value with a BLANK bound secret DROPS the stored secret,
 * so a fresh one must be supplied.
 */
final class SecretBindings {

    private SecretBindings() {
    }

    /**
     * The secret keys to drop because a bound value changed in the pending write while the secret was
     * submitted blank AND a stored secret exists (with nothing stored there is nothing to drop).
     *
     * @param schema    the tab's flattened fields (top-level + nested)
     * @param submitted the raw POST params
     * @param before    the currently stored value for a key, else {@code null}
     * @param after     the pending value for a key
     * @return secret keys to drop, in schema order; never {@code null}
     */
    static List<String> toDrop(List<PluginSettingDef> schema, Map<String, String> submitted,
                               Function<String, Object> before, Function<String, Object> after) {
        Map<String, PluginSettingDef> byKey = new LinkedHashMap<>();
        // On a duplicate key the first definition wins for bound-key lookup.
        schema.forEach(d -> byKey.putIfAbsent(d.key(), d));
        List<String> drop = new ArrayList<>();
        for (PluginSettingDef def : schema) {
            List<String> bindings = def.secretBindings();
            if (bindings.isEmpty()) {
                continue; // not a "blank keeps value" secret
            }
            // A missing params map is treated like a blank submission.
            String typed = submitted == null ? null : submitted.get(def.key());
            if (typed != null && !typed.isBlank()) {
                continue; // a fresh secret was typed — it replaces normally, nothing to drop
            }
            Object stored = before.apply(def.key());
            // A stored value that is blank counts as nothing stored.
            if (stored == null || String.valueOf(stored).isBlank()) {
                continue; // nothing stored to drop
            }
            for (String boundKey : bindings) {
                PluginSettingDef bound = byKey.get(boundKey);
                // Unknown bound keys and a field bound to itself are ignored.
                if (bound == null || bound.key().equals(def.key())) {
                    continue;
                }
                // Effective values are compared, so a bound setting going from unset with default
                // 'EUR' to an explicit 'EUR' is no change and nothing is dropped.
                if (!Objects.equals(effective(bound, before.apply(boundKey)), effective(bound, after.apply(boundKey)))) {
                    drop.add(def.key());
                    // One changed binding is enough; break keeps the key from being added twice.
                    break;
                }
            }
        }
        return List.copyOf(drop);
    }

    /**
     * The value a setting effectively carries (stored value, else declared default) — booleans
     * normalised to {@code "true"}/{@code "false"}, lists joined, anything else trimmed, blank as
     * {@code null}. Comparing these rather than raw stored values counts a change against the
     * declared default as a change.
     */
    private static String effective(PluginSettingDef def, Object stored) {
        Object eff = stored != null ? stored : def.defaultValue();
        // A boolean never yields null: unset with no default reads as 'false', so unset and
        // explicit false compare equal.
        if (SettingType.of(def.type()) == SettingType.BOOLEAN) {
            return String.valueOf(eff != null && "true".equalsIgnoreCase(String.valueOf(eff).trim()));
        }
        if (eff == null) {
            return null;
        }
        // Lists join with ', ', so the list [a, b] and the string 'a, b' compare equal.
        String s = eff instanceof List<?> l
                ? String.join(", ", l.stream().map(String::valueOf).map(String::trim).toList())
                : String.valueOf(eff).trim();
        return s.isEmpty() ? null : s;
    }
}
