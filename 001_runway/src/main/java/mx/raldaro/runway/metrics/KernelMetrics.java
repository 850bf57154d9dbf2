/*
 * Publishes kernel-wide gauges through Micrometer: how many sites exist, how many are suspended or
 * in maintenance, how many plugins are loaded, how many log lines were dropped, and the free and
 * total space of the filesystem holding the external data directory. bindTo registers each gauge
 * against one of the four injected services. Each gauge evaluates its function whenever the
 * registry samples it, so values are read live from the services rather than stored here.
 */
package mx.raldaro.runway.metrics;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.nio.file.Path;

import mx.raldaro.runway.log.SiteLogService;
import mx.raldaro.runway.plugin.PluginAdminService;
import mx.raldaro.runway.plugin.PluginInstallation;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.stereotype.Component;

@Component
public class KernelMetrics implements MeterBinder {

    private final SiteStore sites;
    private final PluginAdminService plugins;
    private final SiteLogService logs;
    private final StorageLayout storage;

    public KernelMetrics(SiteStore sites, PluginAdminService plugins, SiteLogService logs,
                         StorageLayout storage) {
        this.sites = sites;
        this.plugins = plugins;
        this.logs = logs;
        this.storage = storage;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        // Every sample calls findAll again, so each of the three site gauges scans the whole store
        // on its own; an empty store reads 0.
        Gauge.builder("runway.sites", sites, store -> store.findAll().size())
                .description("Number of configured sites")
                .register(registry);
        Gauge.builder("runway.sites.suspended", sites,
                        store -> store.findAll().stream().filter(Site::suspended).count())
                .description("Number of operator-suspended sites")
                .register(registry);
        Gauge.builder("runway.sites.maintenance", sites,
                        store -> store.findAll().stream().filter(Site::maintenance).count())
                .description("Number of sites in tenant maintenance mode")
                .register(registry);
        // Only installations whose loaded flag is set are counted; installed but unloaded plugins
        // are left out.
        Gauge.builder("runway.plugins.loaded", plugins,
                        admin -> admin.list().stream().filter(PluginInstallation::loaded).count())
                .description("Number of plugins currently loaded")
                .register(registry);
        Gauge.builder("runway.logs.dropped", logs, SiteLogService::droppedCount)
                .description("Access/audit log lines dropped under load since startup")
                .register(registry);
        // Usable space is what this JVM may write, which can be below the raw free space. For a
        // path that names no partition, File reports 0, so -1 appears only when reading throws.
        Gauge.builder("runway.storage.free.bytes", storage, layout -> usableSpace(layout.external()))
                .description("Free bytes on the filesystem holding the external data directory")
                .baseUnit("bytes")
                .register(registry);
        Gauge.builder("runway.storage.total.bytes", storage, layout -> totalSpace(layout.external()))
                .description("Total bytes on the filesystem holding the external data directory")
                .baseUnit("bytes")
                .register(registry);
    }

    /// A gauge reading -1 means the external path could not be read.
    private static double usableSpace(Path dir) {
        try {
            return dir.toFile().getUsableSpace();
        } catch (RuntimeException unreadable) {
            return -1.0;
        }
    }

    /**
     * Same -1 sentinel as usableSpace, applied to the partition's total size.
     */
    private static double totalSpace(Path dir) {
        try {
            return dir.toFile().getTotalSpace();
        } catch (RuntimeException unreadable) {
            return -1.0;
        }
    }
}
