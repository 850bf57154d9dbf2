/*
 * Checks that a transfer backup omits exactly the paths a plugin lists under siteData.personal and
 * nothing else. It builds a guestbook descriptor from inline YAML and lays out files under the
 * site's plugin directory. It then runs a TRANSFER backup into memory, lists the archive's entry
 * names and compares them with what the service reports as omitted.
 */
package mx.raldaro.runway.backup;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.PluginDescriptor;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.storage.YamlStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A plugin's {@code siteData.personal} declaration, read from its plugin.yml, decides what a transfer leaves out. */
class TransferBackupPersonalDataTest {

    @TempDir
    Path root;

    @Test
    void aTransferBackupLeavesOutThePersonalDataAPluginDeclares() throws Exception {
        // The personal list mixes a directory entry, marked by its trailing slash, with a plain
        // file entry, so both kinds of matching are exercised.
        PluginDescriptor descriptor = PluginDescriptor.read(new ByteArrayInputStream("""
                id: guestbook
                name: Guestbook
                version: 1.0.0
                siteData:
                  personal: [entries/, visitors.csv]
                """.getBytes(StandardCharsets.UTF_8)));
        StorageProperties props = new StorageProperties();
        props.setExternal(root.resolve("external"));
        props.setBackups(root.resolve("backups"));
        StorageLayout layout = StorageLayout.from(props);
        Path plugin = layout.siteDir("s1").resolve("plugins/guestbook");
        Files.createDirectories(plugin.resolve("entries"));
        Files.writeString(plugin.resolve("entries/1.json"), "{\"name\":\"Ann\"}");
        Files.writeString(plugin.resolve("visitors.csv"), "ann@example.org");
        Files.writeString(plugin.resolve("layout.json"), "{}");
        // This file shares the prefix "visitors.csv" but is not declared. Keeping it shows that a
        // file entry does not match by prefix.
        Files.writeString(plugin.resolve("visitors.csv.bak"), "kept: not declared");

        // Built with no participants, an event sink that ignores everything and default
        // properties. The last argument supplies the loaded plugins, which is where the personal
        // declarations come from.
        BackupService backups = new BackupService(layout, new SiteStore(layout, new YamlStore()),
                new BackupParticipantRegistry(List.of()), event -> { }, new BackupProperties(),
                () -> List.of(new LoadedPlugin(descriptor, root)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        backups.backup("s1", out, BackupService.BackupPurpose.TRANSFER);

        List<String> names = new ArrayList<>();
        // The backup is read back from the in-memory bytes, and only entry names are collected.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        // Archive entries carry a "site/" prefix before the site-relative path.
        assertThat(names).contains("site/plugins/guestbook/layout.json", "site/plugins/guestbook/visitors.csv.bak")
                .doesNotContain("site/plugins/guestbook/entries/1.json", "site/plugins/guestbook/visitors.csv");
        // The omission report uses paths relative to the site directory, without that prefix.
        // Because containsExactly is order-sensitive, it also pins the declared order.
        assertThat(backups.transferOmissions("s1"))
                .containsExactly("plugins/guestbook/entries/", "plugins/guestbook/visitors.csv");
    }
}
