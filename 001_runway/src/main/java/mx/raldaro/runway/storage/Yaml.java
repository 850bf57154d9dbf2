package mx.raldaro.runway.storage;

import java.io.InputStream;
import java.io.OutputStream;

import tools.jackson.core.StreamReadFeature;
import tools.jackson.core.StreamWriteFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.dataformat.yaml.YAMLMapper;

/**
 * The shared YAML serialization point. Unknown properties are ignored on read, and a
 * null for a primitive field does not fail the read. Streams are never closed by the
 * mapper.
 */
public final class Yaml {

    private Yaml() {
    }

    // Immutable and thread-safe once built.
    private static final ObjectMapper MAPPER = YAMLMapper.builder()
            .disable(StreamWriteFeature.AUTO_CLOSE_TARGET)
            .disable(StreamReadFeature.AUTO_CLOSE_SOURCE)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .build();

    /** Parses the stream into {@code type}. The stream is NOT closed. */
    public static <T> T read(InputStream in, Class<T> type) {
        // AUTO_CLOSE_SOURCE is off, so the caller's try-with-resources owns closing. Parse
        // failures surface as unchecked Jackson exceptions.
        return MAPPER.readValue(in, type);
    }

    /** Writes {@code value} to the stream as YAML. The stream is NOT closed. */
    public static void write(OutputStream out, Object value) {
        // AUTO_CLOSE_TARGET is off, so whoever opened the stream must close it.
        MAPPER.writeValue(out, value);
    }
}
