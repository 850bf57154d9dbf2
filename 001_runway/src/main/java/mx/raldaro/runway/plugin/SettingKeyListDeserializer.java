package mx.raldaro.runway.plugin;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ValueDeserializer;

/**
 * Jackson 3 deserializer for a list of setting KEYS (NOT values). Two
 * wire shapes are accepted:
 *
 * <ul>
 *   <li>a JSON array — {@code ["resellerId", "defaultCurrency"]}</li>
 *   <li>a bare comma-joined string — {@code "resellerId, defaultCurrency"}</li>
 * </ul>
 *
 * Each key is trimmed; blanks and duplicates are dropped, so the result is a
 * clean, de-duplicated, declaration-ordered list. A {@code null} value
 * resolves to an empty list.
 */
public final class SettingKeyListDeserializer extends ValueDeserializer<List<String>> {

    @Override
    public List<String> deserialize(JsonParser p, DeserializationContext ctxt) {
        // The whole value is read as a tree first, so both wire shapes go through the same key
        // handling.
        return keys(ctxt.readTree(p));
    }

    @Override
    public Object getNullValue(DeserializationContext ctxt) {
        // An explicit JSON null becomes an empty list, never null.
        return List.of();
    }

    /** Flattens the node to a de-duplicated list of trimmed, non-blank keys. */
    static List<String> keys(JsonNode node) {
        List<String> out = new ArrayList<>();
        if (node == null || node.isNull()) {
            return List.of();
        }
        if (node.isArray()) {
            for (JsonNode child : node.values()) {
                // Objects and nested arrays inside the array are skipped; scalar elements such as
                // numbers are taken as their text.
                if (child != null && child.isValueNode() && !child.isNull()) {
                    add(out, child.asString());
                }
            }
        } else if (node.isString()) {
            // A string without commas yields one key; any other node type, e.g. a number or
            // object, yields an empty list.
            for (String part : node.asString().split(",")) {
                add(out, part);
            }
        }
        return List.copyOf(out);
    }

    private static void add(List<String> out, String raw) {
        String key = raw == null ? "" : raw.trim();
        // The first occurrence keeps its place: ' a, b, a ' gives [a, b].
        if (!key.isEmpty() && !out.contains(key)) {
            out.add(key);
        }
    }
}
