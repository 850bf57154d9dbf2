/*
 * Forces YamlStore.write to fail part way through serialization. The test then checks that the
 * earlier file content survives and that no temporary file is left in its folder.
 */
package mx.raldaro.runway.storage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every store writes through AtomicFiles: a write that fails half way leaves the old file whole. */
class YamlStoreTest {

    /** Serializing this fails after earlier keys were already written out. */
    public record Boom(String value) {
        @Override
        public String value() {
            throw new IllegalStateException("boom");
        }
    }

    @Test
    void aFailedWriteLeavesTheOldFileAndNoTemporaryFile(@TempDir Path root) throws Exception {
        YamlStore store = new YamlStore();
        Path file = root.resolve("not/yet/there.yml");
        // This first write also creates the missing not/yet folders.
        store.write(file, Map.of("name", "old"));

        Map<String, Object> broken = new LinkedHashMap<>();
        broken.put("name", "new");
        // Insertion order puts 64 KiB of text before the failing entry, so a sizable part of the
        // new content is already produced when serialization throws.
        broken.put("padding", "x".repeat(64 * 1024));
        broken.put("bad", new Boom("v"));
        assertThatThrownBy(() -> store.write(file, broken)).isInstanceOf(RuntimeException.class);

        assertThat(store.read(file, Map.class)).contains(Map.of("name", "old"));
        try (Stream<Path> entries = Files.list(file.getParent())) {
            // Only the target file is listed, so whatever temporary file the failed write used has
            // been removed.
            assertThat(entries).containsExactly(file);
        }
    }
}
