/*
 * Turns a value tree into a deterministic text encoding and hashes it. of drives append, which
 * picks a scalar or group form by runtime type. For every element, map entry or record component,
 * it encodes that child with its own of call before length-prefixing it into the parent. digest
 * hashes the finished text with sha256Hex.
 */
package mx.raldaro.runway.page;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// The canonical encoding + SHA-256 digest for value fingerprints. Length-prefixed and typed, so
/// map/list/scalar encodings can't collide. Maps and non-list collections are sorted; records are
/// walked in declaration order and their type name participates. Anything else falls back to
/// `String.valueOf`.
final class CanonicalFingerprint {

    private CanonicalFingerprint() {}

    /**
     * Example: of("ab") is "s2:ab" and of(null) is "-".
     */
    static String of(Object value) {
        StringBuilder out = new StringBuilder();
        append(out, value);
        return out.toString();
    }

    static String digest(Object value) {
        return sha256Hex(of(value));
    }

    /**
     * Always 64 lowercase hex digits; masking after the shift turns a negative byte such as -1
     * into "ff" rather than a sign-extended value.
     */
    static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is a mandatory JDK algorithm", impossible);
        }
    }

    private static void append(StringBuilder out, Object value) {
        if (value == null) {
            out.append('-');
        } else if (value instanceof CharSequence text) {
            scalar(out, 's', text.toString());
        } else if (value instanceof Boolean || value instanceof Number) {
            scalar(out, 'n', String.valueOf(value));
        } else if (value instanceof Enum<?> constant) {
            scalar(out, 'e', constant.name());
        } else if (value instanceof Locale locale) {
            scalar(out, 'l', locale.toLanguageTag());
        } else if (value instanceof Map<?, ?> map) {
            List<String> entries = new ArrayList<>(map.size());
            // Each entry is the key's encoding followed by the value's, sorted as strings: {b=1,
            // a=2} yields "m2{8:s1:an1:28:s1:bn1:1}".
            map.forEach((key, entry) -> entries.add(of(key) + of(entry)));
            entries.sort(null);
            group(out, 'm', entries);
        } else if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>(list.size());
            list.forEach(item -> items.add(of(item)));
            group(out, 'a', items);
        } else if (value instanceof Collection<?> collection) {
            // Sorted so the encoding doesn't depend on iteration order.
            List<String> items = new ArrayList<>(collection.size());
            collection.forEach(item -> items.add(of(item)));
            items.sort(null);
            group(out, 'c', items);
        } else if (value instanceof Object[] array) {
            // Encoded through the list branch, so an Object[] and a List of the same elements give
            // the same text.
            append(out, Arrays.asList(array));
        } else if (value.getClass().isRecord()) {
            record(out, value);
        } else {
            // Anything else is encoded by its string form.
            scalar(out, 'o', String.valueOf(value));
        }
    }

    private static void record(StringBuilder out, Object record) {
        RecordComponent[] components = record.getClass().getRecordComponents();
        List<String> fields = new ArrayList<>(components.length + 1);
        // The class name goes first, so two record types with equal components still differ.
        fields.add(of(record.getClass().getName()));
        for (RecordComponent component : components) {
            Object field;
            try {
                Method accessor = component.getAccessor();
                accessor.setAccessible(true);
                field = accessor.invoke(record);
            } catch (ReflectiveOperationException | RuntimeException unreadable) {
                // Any unreadable component drops the whole record to its string form. The fields
                // gathered so far are discarded, and nothing has been written to out yet.
                scalar(out, 'o', String.valueOf(record));
                return;
            }
            // Prefix each field with its name so a swap between two same-typed components still
            // changes the digest.
            fields.add(of(component.getName()) + of(field));
        }
        group(out, 'r', fields);
    }

    private static void scalar(StringBuilder out, char kind, String text) {
        // The length prefix keeps text containing ':' or braces unambiguous: "a:b" becomes
        // "s3:a:b".
        out.append(kind).append(text.length()).append(':').append(text);
    }

    private static void group(StringBuilder out, char kind, List<String> parts) {
        // Parts are length-prefixed too, so one part's content can never be read as the start of
        // the next.
        out.append(kind).append(parts.size()).append('{');
        for (String part : parts) {
            out.append(part.length()).append(':').append(part);
        }
        out.append('}');
    }
}
