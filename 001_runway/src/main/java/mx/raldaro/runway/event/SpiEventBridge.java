package mx.raldaro.runway.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import mx.raldaro.runway.content.ContentCatalog;
import mx.raldaro.runway.content.ContentChangedEvent;
import mx.raldaro.runway.content.ContentSourceRegistry;
import mx.raldaro.runway.page.PageChangedEvent;
import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.plugin.PluginOwnership;
import mx.raldaro.runway.plugin.SitePluginConfigChangedEvent;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.SettingsChange;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.SiteEventListener;
import mx.raldaro.runway.spi.service.Sites;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Fans the host's site-lifecycle, plugin-config, page and content changes
 * out to every {@link SiteEventListener} contribution. Every callback runs
 * inside the {@link ContributionGuard}.
 *
 * <ul>
 *   <li>Page and content events are captured at
 *       {@link KernelEventOrder#CAPTURE}: the entity's previous URLs are
 *       read from the catalog's {@code lastSeenUrls} and kept per thread,
 *       keyed by the event instance, until the dispatch consumes them.</li>
 *   <li>Dispatches run at {@link KernelEventOrder#PLUGIN_DISPATCH} and are
 *       handed to {@link HostWriteScope}, which delivers them once the
 *       outermost write scope closes.</li>
 *   <li>Listeners are partitioned by {@link SiteEventListener#phase()}:
 *       source-phase listeners run first, in plugin load order, then the
 *       site's content listing is evicted, then consumer-phase listeners
 *       run with the change's current URLs resolved.</li>
 * </ul>
 */
@Component
public class SpiEventBridge implements SmartInitializingSingleton {

    private static final Logger log = LoggerFactory.getLogger(SpiEventBridge.class);

    /**
     * Snapshots captured on the current thread but not yet consumed by
     * their dispatch. Past this bound the map is cleared instead of
     * growing.
     */
    private static final int MAX_PENDING_SNAPSHOTS = 64;

    /** Per-thread nesting depth of listener callbacks. */
    private static final ThreadLocal<int[]> CALLBACK_DEPTH = new ThreadLocal<>();

    /**
     * Previous snapshots, keyed on the event instance until the
     * content/page dispatch consumes them.
     */
    private static final ThreadLocal<Map<Object, List<LocalizedUrl>>> SNAPSHOTS = new ThreadLocal<>();

    /**
     * Called on each collect(), not at construction, so listeners are read only once all beans
     * exist.
     */
    private final Supplier<List<SiteEventListener>> listenerSource;
    private final Supplier<ContentCatalog> catalog;
    private final Sites sites;
    private final ContributionGuard guard;
    private final Function<Object, Optional<String>> pluginOf;
    private final ToIntFunction<String> loadIndex;
    /**
     * May supply null; pluginOfSource treats that as an unattributed change.
     */
    private final Supplier<ContentSourceRegistry> registry;

    /** Listeners by phase, each in plugin load order. */
    private volatile List<Registered> sourcePhase;
    /**
     * Both null until collect() first runs; readers test sourcePhase for that.
     */
    private volatile List<Registered> consumerPhase;

    /** A listener with its owning plugin (or null for a host listener) and phase. */
    record Registered(SiteEventListener listener, String pluginId, SiteEventListener.Phase phase, String key) {
    }

    @Autowired
    public SpiEventBridge(ObjectProvider<SiteEventListener> listeners, ObjectProvider<ContentCatalog> catalog,
            Sites sites, ContributionGuard guard, PluginOwnership ownership,
            ObjectProvider<ContentSourceRegistry> registry) {
        this(() -> listeners.stream().toList(), catalog::getObject, sites, guard,
                contribution -> ownership.pluginIdOf(contribution.getClass()),
                ownership::loadIndex, registry::getIfAvailable);
    }

    /**
     * @param pluginOf  resolves a contribution's owning plugin id
     * @param loadIndex the owner's position in plugin load order
     * @param registry  the content-source registry, consulted to map a
     *                  change's {@code sourceKey} to its owning plugin;
     *                  a null registry leaves such changes unattributed
     */
    public SpiEventBridge(Supplier<List<SiteEventListener>> listenerSource, Supplier<ContentCatalog> catalog,
            Sites sites, ContributionGuard guard, Function<Object, Optional<String>> pluginOf,
            ToIntFunction<String> loadIndex, Supplier<ContentSourceRegistry> registry) {
        this.listenerSource = Objects.requireNonNull(listenerSource, "listenerSource");
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.sites = Objects.requireNonNull(sites, "sites");
        this.guard = Objects.requireNonNull(guard, "guard");
        this.pluginOf = Objects.requireNonNull(pluginOf, "pluginOf");
        this.loadIndex = Objects.requireNonNull(loadIndex, "loadIndex");
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    /** Whether the current thread is inside a listener callback. */
    public static boolean inCallback() {
        // An int[] counter is bumped in place instead of being set again on every callback; it is
        // null whenever no callback is running, because callback() removes it at zero.
        int[] depth = CALLBACK_DEPTH.get();
        return depth != null && depth[0] > 0;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // Runs once every singleton exists, so listener beans created late are not missed.
        collect();
    }

    /**
     * Collects the {@link SiteEventListener} contributions, orders them by
     * plugin load order (host listeners last) and partitions them by phase.
     */
    public void collect() {
        List<Registered> all = new java.util.ArrayList<>();
        for (SiteEventListener listener : listenerSource.get()) {
            // A missing owner yields null, which marks a host listener.
            String plugin = pluginOf.apply(listener).orElse(null);
            // The class name labels guard calls as "key#method", e.g. "com.x.Foo#phase".
            String key = listener.getClass().getName();
            // phase() is itself a plugin contribution: it runs inside the
            // guard, and a failure or a null answer falls back to CONSUMER.
            SiteEventListener.Phase phase = guard.call(listener, ContributionGuard.Axis.LISTENER,
                    key + "#phase", listener::phase, () -> SiteEventListener.Phase.CONSUMER);
            all.add(new Registered(listener, plugin,
                    phase == null ? SiteEventListener.Phase.CONSUMER : phase, key));
        }
        // Host listeners sort last via MAX_VALUE. The sort is stable, so listeners of one plugin
        // keep their supplied order. Example: load indexes 2, 0 and a host listener sort as 0, 2,
        // host.
        all.sort(Comparator.comparingInt(r -> r.pluginId() == null ? Integer.MAX_VALUE : loadIndex.applyAsInt(r.pluginId())));
        sourcePhase = all.stream().filter(r -> r.phase() == SiteEventListener.Phase.SOURCE).toList();
        // Everything that is not SOURCE, including the CONSUMER fallback, lands in the consumer
        // phase.
        consumerPhase = all.stream().filter(r -> r.phase() != SiteEventListener.Phase.SOURCE).toList();
        if (!all.isEmpty()) {
            log.info("SPI event listeners: {} source-phase, {} consumer-phase",
                    sourcePhase.size(), consumerPhase.size());
        }
    }

    /** The collected listeners (source phase first, then consumer phase). */
    public List<Registered> listeners() {
        // Empty before collect(); the result is an unmodifiable copy.
        List<Registered> out = new java.util.ArrayList<>();
        if (sourcePhase != null) {
            out.addAll(sourcePhase);
            out.addAll(consumerPhase);
        }
        return List.copyOf(out);
    }

    /** Whether any listener is collected — a dispatch would reach someone. */
    private boolean active() {
        List<Registered> sources = sourcePhase;
        // False before collect(), so events raised earlier are neither snapshotted nor dispatched.
        return sources != null && (!sources.isEmpty() || !consumerPhase.isEmpty());
    }

    @EventListener
    @Order(KernelEventOrder.CAPTURE)
    public void capturePage(PageChangedEvent event) {
        // Host pages use the fixed source key "pages", giving catalog ids such as "pages:about".
        capture(event, event.siteId(), "pages", event.slug());
    }

    @EventListener
    @Order(KernelEventOrder.CAPTURE)
    public void captureContent(ContentChangedEvent event) {
        capture(event, event.siteId(), event.sourceKey(), event.id());
    }

    /**
     * Reads the previous URLs of the entity from the catalog and keeps
     * them for the event's dispatch. Events without an id are skipped.
     */
    private void capture(Object event, String siteId, String sourceKey, String id) {
        // Without an id or a listener nothing is stored, and the dispatch later finds an empty
        // snapshot.
        if (id == null || !active()) {
            return;
        }
        Map<Object, List<LocalizedUrl>> snapshots = SNAPSHOTS.get();
        if (snapshots == null) {
            // Identity keys tie a snapshot to the exact event instance Spring hands to both
            // capture and dispatch; two equal events never share one.
            snapshots = new java.util.IdentityHashMap<>();
            SNAPSHOTS.set(snapshots);
        } else if (snapshots.size() >= MAX_PENDING_SNAPSHOTS) {
            // Too many unconsumed snapshots: bound the damage at this thread.
            snapshots.clear();
        }
        // Stays empty when the catalog read fails; the empty list is still stored, so the dispatch
        // sees "no previous URLs".
        List<LocalizedUrl> previous = List.of();
        try {
            // The catalog key is "sourceKey:id", the same composite that currentUrls matches.
            previous = catalog.get().lastSeenUrls(siteId, sourceKey + ":" + id);
        } catch (RuntimeException failure) {
            log.warn("could not snapshot the previous URLs of {}:{} on site '{}'",
                    sourceKey, id, siteId, failure);
        }
        snapshots.put(event, previous);
    }

    /**
     * Consumes the snapshot captured for this exact event instance; empty
     * when none was captured.
     */
    private static List<LocalizedUrl> takeSnapshot(Object event) {
        Map<Object, List<LocalizedUrl>> snapshots = SNAPSHOTS.get();
        if (snapshots == null) {
            return List.of();
        }
        List<LocalizedUrl> previous = snapshots.remove(event);
        if (snapshots.isEmpty()) {
            // Dropping the emptied map keeps pooled threads free of leftover state.
            SNAPSHOTS.remove();
        }
        return previous == null ? List.of() : previous;
    }

    @EventListener
    @Order(KernelEventOrder.PLUGIN_DISPATCH)
    public void onSiteChanged(SiteChangedEvent event) {
        if (!active()) {
            return;
        }
        // local is false while ClusterReplay reports a replay, letting listeners tell local
        // changes from replayed ones.
        boolean local = !ClusterReplay.active();
        SiteLifecycleEvent lifecycle = new SiteLifecycleEvent(event.siteId(),
                SiteLifecycleEvent.Kind.valueOf(event.kind().name()), event.fromBackup(), local);
        CatalogChange change = new CatalogChange(event.siteId(),
                CatalogChange.Cause.SITE, null, null, null, null, null, local);
        // Delivered now, or once the outermost HostWriteScope on this thread closes.
        HostWriteScope.dispatch(() -> deliver(new Delivery(lifecycle, null, change)));
    }

    @EventListener
    @Order(KernelEventOrder.PLUGIN_DISPATCH)
    public void onSitePluginConfigChanged(SitePluginConfigChangedEvent event) {
        // Settings changes without a site or a plugin are dropped, so settings.pluginId() is
        // non-null in invoke().
        if (!active() || event.siteId() == null || event.pluginId() == null) {
            return;
        }
        boolean local = !ClusterReplay.active();
        SettingsChange settings = new SettingsChange(event.siteId(), event.pluginId(), local);
        CatalogChange change = new CatalogChange(event.siteId(),
                CatalogChange.Cause.SETTINGS, null, null, event.pluginId(), null, null, local);
        HostWriteScope.dispatch(() -> deliver(new Delivery(null, settings, change)));
    }

    @EventListener
    @Order(KernelEventOrder.PLUGIN_DISPATCH)
    public void onPageChanged(PageChangedEvent event) {
        // The snapshot is consumed even when no listener is active, so it
        // never lingers on the thread.
        List<LocalizedUrl> previous = takeSnapshot(event);
        if (!active()) {
            return;
        }
        // Host pages belong to no plugin: pluginId null by design.
        CatalogChange change = new CatalogChange(event.siteId(),
                CatalogChange.Cause.PAGE, "pages", event.slug(), null,
                previous, null, !ClusterReplay.active());
        HostWriteScope.dispatch(() -> deliver(new Delivery(null, null, change)));
    }

    @EventListener
    @Order(KernelEventOrder.PLUGIN_DISPATCH)
    public void onContentChanged(ContentChangedEvent event) {
        List<LocalizedUrl> previous = takeSnapshot(event);
        if (!active()) {
            return;
        }
        CatalogChange change = new CatalogChange(event.siteId(),
                CatalogChange.Cause.CONTENT, event.sourceKey(), event.id(),
                pluginOfSource(event.sourceKey()), previous, null, !ClusterReplay.active());
        HostWriteScope.dispatch(() -> deliver(new Delivery(null, null, change)));
    }

    /**
     * The owning plugin of a change's source. Best-effort: an absent
     * registry or an unresolvable source leaves the change unattributed
     * rather than failing the bridge.
     */
    private String pluginOfSource(String sourceKey) {
        try {
            ContentSourceRegistry sources = registry.get();
            return sources == null ? null
                    : sources.byKey(sourceKey).flatMap(pluginOf).orElse(null);
        } catch (RuntimeException failure) {
            // Any registry failure leaves the change unattributed instead of failing the event.
            return null;
        }
    }

    /** One captured dispatch — the event shapes the listener methods map onto. */
    private record Delivery(SiteLifecycleEvent lifecycle, SettingsChange settings, CatalogChange change) {
    }

    /**
     * Delivers one change through the two phases: source-phase listeners
     * first, then the site's content listing is evicted, then
     * consumer-phase listeners receive the change with its current URLs.
     */
    private void deliver(Delivery delivery) {
        String siteId = delivery.change().siteId();
        for (Registered registered : sourcePhase) {
            invoke(registered, delivery, delivery.change());
        }
        try {
            // Evicted after source-phase listeners run, so the consumer phase's URL lookup
            // rebuilds the listing with whatever they changed. A failed eviction is logged and the
            // consumer phase still runs.
            catalog.get().evict(siteId);
        } catch (RuntimeException failure) {
            log.warn("could not evict the content listing of site '{}' between listener phases",
                    siteId, failure);
        }
        if (consumerPhase.isEmpty()) {
            return; // no consumer, so the current URLs are not resolved
        }
        // The after state is resolved once, on the evicted catalog, for
        // page and content changes that carry an id.
        CatalogChange change = delivery.change();
        // Site and settings changes, and changes without an id, keep null current URLs;
        // source-phase listeners always see null current URLs.
        if (change.id() != null && (change.cause() == CatalogChange.Cause.PAGE
                || change.cause() == CatalogChange.Cause.CONTENT)) {
            change = new CatalogChange(change.siteId(), change.cause(),
                    change.sourceKey(), change.id(), change.pluginId(),
                    change.previousUrls(),
                    currentUrls(siteId, change.sourceKey(), change.id()),
                    change.local());
        }
        for (Registered registered : consumerPhase) {
            invoke(registered, delivery, change);
        }
    }

    /**
     * The entry's current URLs — empty when the site or entry is not
     * found or the catalog cannot be read.
     */
    private List<LocalizedUrl> currentUrls(String siteId, String sourceKey, String id) {
        try {
            Optional<SiteView> site = sites.find(siteId);
            if (site.isEmpty()) {
                return List.of();
            }
            String composite = sourceKey + ":" + id;
            // The first entry whose composite id matches wins; the scan is linear in the site's
            // entries.
            for (CatalogEntry entry : catalog.get().entries(site.get())) {
                if (entry.compositeId().equals(composite)) {
                    return entry.urls();
                }
            }
            return List.of();
        } catch (RuntimeException failure) {
            log.warn("could not resolve the current URLs of {}:{} on site '{}'",
                    sourceKey, id, siteId, failure);
            return List.of();
        }
    }

    private void invoke(Registered registered, Delivery delivery, CatalogChange change) {
        SiteEventListener listener = registered.listener();
        if (delivery.lifecycle() != null) {
            // Per listener the order is onSiteLifecycle, onSettingsChanged, then onCatalogChanged.
            callback(registered, "onSiteLifecycle", () -> listener.onSiteLifecycle(delivery.lifecycle()));
        }
        // Settings events touch only their own plugin's listener.
        if (delivery.settings() != null && delivery.settings().pluginId().equals(registered.pluginId())) {
            // Host listeners, with a null pluginId, never receive settings changes.
            callback(registered, "onSettingsChanged", () -> listener.onSettingsChanged(delivery.settings()));
        }
        // Every delivery, including site and settings ones, reaches onCatalogChanged.
        callback(registered, "onCatalogChanged", () -> listener.onCatalogChanged(change));
    }

    private void callback(Registered registered, String method, Runnable call) {
        int[] depth = CALLBACK_DEPTH.get();
        if (depth == null) {
            depth = new int[1];
            CALLBACK_DEPTH.set(depth);
        }
        // Raised before the guard runs, so inCallback() is true inside the listener and in any
        // dispatch it raises; the finally lowers it even if the guard throws.
        depth[0]++;
        try {
            guard.run(registered.listener(), ContributionGuard.Axis.LISTENER,
                    registered.key() + "#" + method, call);
        } finally {
            // The state lives only while it has something to track: on a
            // pooled thread a zero-valued leftover is nothing but a leak.
            if (--depth[0] == 0) {
                CALLBACK_DEPTH.remove();
            }
        }
    }
}
