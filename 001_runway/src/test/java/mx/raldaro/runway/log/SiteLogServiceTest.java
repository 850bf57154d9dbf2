/*
 * Checks SiteLogService as the console reads it: audit and access lines are written the way
 * callers write them and read back through LogsController.view into a model. SiteInsightsService
 * counts page views from the same files. Writing needs start() first and stop() afterwards, and
 * the resolver binding is cleared in finally. Two smaller tests check IP anonymizing and the
 * deletion of day files past a site's retention.
 */
package mx.raldaro.runway.log;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.Mockito.mock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.console.LogsController;
import mx.raldaro.runway.console.TenantAuthority;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteStatus;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.storage.YamlStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.ui.ExtendedModelMap;

/** A site's audit and access lines, written as the callers write them and read back on the Logs page. */
class SiteLogServiceTest {

    @TempDir
    Path root;

    @Test
    void recordedLinesShowOnTheLogsPageAndInInsights() throws Exception {
        StorageProperties storage = new StorageProperties();
        storage.setExternal(root);
        StorageLayout layout = StorageLayout.from(storage);
        YamlStore yaml = new YamlStore();
        SiteStore sites = new SiteStore(layout, yaml);
        Site site = new Site("s1", "S1", List.of("s1.test"), Locale.ENGLISH, List.of(Locale.ENGLISH), null,
                SiteStatus.ACTIVE);
        sites.save(site);
        SiteResolver resolver = new SiteResolver(sites, new PlatformSettingsStore(layout, yaml));
        LogProperties props = new LogProperties();
        SiteLogConfigService configs = new SiteLogConfigService(layout, yaml);
        SiteLogService logs = new SiteLogService(layout, configs, props);
        // Started before any line is written; stop() in finally ends it even when an assertion
        // fails.
        logs.start();
        resolver.bind(site);
        try {
            // The detail contains a tab; it is read back with a space in its place, so a detail
            // cannot add a column to the line.
            logs.audit("s1", "alice", "page.published", "about\tforged");
            logs.audit("s1", "bob", "user.created", "carol");
            logs.access("s1", "203.0.113.77", "GET", "/about", 200);
            LogsController controller = new LogsController(resolver, logs, configs, props,
                    mock(TenantAuthority.class), new StaticMessageSource());

            ExtendedModelMap model = new ExtendedModelMap();
            // The fourth argument, "ALI", keeps alice's line and drops bob's, so the actor filter
            // matches part of the name and ignores case.
            controller.view(null, null, null, "ALI", null, null, model);

            assertThat((List<?>) model.get("auditRows")).extracting("actor", "action", "detail")
                    .containsExactly(tuple("alice", "page.published", "about forged"));
            // The IP keeps only its network part, and the line has the shape insights counts.
            assertThat((String) model.get("accessLines")).matches("\\S+\t203\\.0\\.113\\.0\tGET\t/about\t200");
            // The single GET is counted as one page view in the 7-day report.
            assertThat(new SiteInsightsService(logs, configs, props).report("s1", 7).pageViews()).isEqualTo(1);
        } finally {
            resolver.clear();
            logs.stop();
        }
    }

    @Test
    void anonymizingKeepsOnlyTheNetworkAndNeverAGivenName() {
        // IPv4 keeps the first three parts. IPv6 keeps the first three groups, zeroes the rest and
        // writes all eight groups in full. A name that is not an IP becomes "-".
        assertThat(SiteLogService.anonymize("198.51.100.23")).isEqualTo("198.51.100.0");
        assertThat(SiteLogService.anonymize("2001:db8:a:b:c:d:e:f")).isEqualTo("2001:db8:a:0:0:0:0:0");
        assertThat(SiteLogService.anonymize("proxy.example")).isEqualTo("-");
    }

    @Test
    void pruneDeletesDayFilesPastTheSiteRetention() throws Exception {
        StorageProperties storage = new StorageProperties();
        storage.setExternal(root);
        StorageLayout layout = StorageLayout.from(storage);
        YamlStore yaml = new YamlStore();
        SiteLogConfigService configs = new SiteLogConfigService(layout, yaml);
        // Logging is on, with 7 days of retention.
        configs.save("s1", new SiteLogConfig(true, 7));
        Path dir = Files.createDirectories(layout.siteDir("s1").resolve("logs"));
        // A fixed today makes the file ages exact: the audit file is eight days old and the access
        // file seven.
        LocalDate today = LocalDate.of(2025, 3, 20);
        Path old = Files.writeString(dir.resolve("audit-2025-03-12.log"), "x\n");
        Path kept = Files.writeString(dir.resolve("access-2025-03-13.log"), "x\n");

        // Eight days is past the 7-day retention and is deleted, while seven days is kept, for
        // audit and access files alike.
        new SiteLogService(layout, configs, new LogProperties()).prune("s1", today);

        assertThat(old).doesNotExist();
        assertThat(kept).exists();
    }
}
