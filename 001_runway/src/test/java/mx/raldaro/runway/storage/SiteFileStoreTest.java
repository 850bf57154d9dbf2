/*
 * Exercises SiteFileStore over a layout rooted in a temporary folder. It writes and reads text
 * under a site's folder, then checks that climbing paths, absolute paths, a climbing site id and a
 * symbolic link leading outside are all refused. Files must never land beyond the site's own
 * folder.
 */
package mx.raldaro.runway.storage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** B2: a site's files stay inside its folder; writes create their folders. */
class SiteFileStoreTest {

    @TempDir
    Path root;

    private SiteFileStore store() {
        StorageProperties props = new StorageProperties();
        props.setExternal(root.resolve("external"));
        return new SiteFileStore(StorageLayout.from(props));
    }

    @Test
    void writesCreateTheirFoldersAndTraversalIsRefused() throws Exception {
        SiteFileStore files = store();
        // The static/img folders do not exist yet; the write creates them.
        files.writeText("s1", "static/img/a.txt", "hello", 100);
        assertThat(files.readText("s1", "static/img/a.txt")).contains("hello");

        assertThatThrownBy(() -> files.writeText("s1", "../s2/x.txt", "x", 100))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> files.writeText("s1", "/etc/x.txt", "x", 100))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> files.writeText("../s2", "x.txt", "x", 100))
                .isInstanceOf(IllegalArgumentException.class);
        // This path starts and ends inside s1 but climbs above it on the way. read answers empty
        // rather than throwing.
        assertThat(files.read("s1", "static/../../s1/static/img/a.txt")).isEmpty();
        // None of the refused writes created a folder for s2.
        assertThat(root.resolve("external/sites/s2")).doesNotExist();
    }

    @Test
    void aLinkOutOfTheSiteFolderIsRefused() throws Exception {
        SiteFileStore files = store();
        files.writeText("s1", "static/keep.txt", "k", 100);
        Path outside = Files.createDirectories(root.resolve("outside"));
        // The link sits inside s1's static folder but points to a folder beside external. A check
        // of the path text alone would pass it; only resolving the link shows it leaves the site.
        Files.createSymbolicLink(root.resolve("external/sites/s1/static/out"), outside);

        assertThatThrownBy(() -> files.writeText("s1", "static/out/x.txt", "x", 100))
                .isInstanceOf(IllegalArgumentException.class);
        // The write is refused before anything goes through the link.
        assertThat(outside.resolve("x.txt")).doesNotExist();
    }
}
