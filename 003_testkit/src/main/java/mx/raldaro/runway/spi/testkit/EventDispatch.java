/*
 * Fans site events out to registered SiteEventListener instances and records the outcome, so a
 * test can drive each listener family and then inspect what happened. Each public entry point
 * builds a CatalogChange, plus a lifecycle or settings payload where relevant, and hands it to
 * deliver. deliver splits the listeners by phase, calls sources with a copy that has no current
 * URLs, then calls consumers with the full change. Every callback runs through guarded, which
 * collects thrown RuntimeException and LinkageError into failures and tracks callbackDepth, and
 * changed uses that depth to refuse calls made from inside a callback.
 */
package mx.raldaro.runway.spi.testkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import mx.raldaro.runway.spi.model.CatalogChange;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.SettingsChange;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.service.ContentChanges;
import mx.raldaro.runway.spi.service.SiteEventListener;

/**
 * Plugin-local reference broadcaster for the three listener families.
 *
 * <p>Register a {@link SiteEventListener}, inject its three families with {@code lifecycle},
 * {@code settings}, and {@code changed} (the latter enforces own-source ownership and refuses
 * re-entrant calls from inside a callback), then assert the recorded {@link #announced()} and
 * {@link #failures()}. Delivery is in registration order, sources before consumers, with each
 * callback isolated; there is no coalescing or deduplication.
 */
public final class EventDispatch implements ContentChanges {

    /**
     * A site id must start with a letter or digit and may then contain only letters, digits, dot,
     * underscore and hyphen; safe also rejects any "..", so "a..b" fails even though it matches
     * this pattern.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private final String pluginId;
    /**
     * Set.copyOf takes an immutable snapshot, so later edits to the caller's set do not change
     * which keys changed accepts; a null set or a null element throws here.
     */
    private final Set<String> ownSourceKeys;
    private final List<SiteEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Throwable> failures = new CopyOnWriteArrayList<>();
    private final List<CatalogChange> announced = new CopyOnWriteArrayList<>();
    /**
     * Above zero only while a callback is running inside guarded; changed reads it to detect a
     * call made from within a listener.
     */
    private int callbackDepth;

    public EventDispatch(String pluginId, Set<String> ownSourceKeys) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
        this.ownSourceKeys = Set.copyOf(ownSourceKeys);
    }

    public EventDispatch listener(SiteEventListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
        return this;
    }

    public List<Throwable> failures() {
        return List.copyOf(failures);
    }

    public List<CatalogChange> announced() {
        return List.copyOf(announced);
    }

    public void lifecycle(String siteId, SiteLifecycleEvent.Kind kind, boolean fromBackup) {
        // safe runs first and throws on a bad id, so the raw siteId reused in the CatalogChange
        // below has already been checked.
        SiteLifecycleEvent event = new SiteLifecycleEvent(safe(siteId), kind, fromBackup, true);
        deliver(event, null, new CatalogChange(
                siteId, CatalogChange.Cause.SITE, null, null, null, null, null, true));
    }

    public void settings(String siteId, String ofPlugin) {
        // onSettingsChanged receives this payload only when ofPlugin equals this dispatcher's
        // pluginId (see invoke), while the SETTINGS CatalogChange still reaches every listener.
        SettingsChange settings = new SettingsChange(safe(siteId), ofPlugin, true);
        deliver(null, settings, new CatalogChange(
                siteId, CatalogChange.Cause.SETTINGS, null, null, ofPlugin, null, null, true));
    }

    public void page(String siteId, String slug,
            List<LocalizedUrl> previousUrls, List<LocalizedUrl> currentUrls) {
        // Page changes carry the fixed source key "pages" and the slug as id; sources see
        // previousUrls but an empty current list.
        deliver(null, null, new CatalogChange(
                safe(siteId), CatalogChange.Cause.PAGE, "pages", slug, null,
                previousUrls, currentUrls, true));
    }

    /**
     * Unlike changed, this neither validates the site id nor records the change in announced.
     */
    public void catalog(CatalogChange change) {
        deliver(null, null, change);
    }

    @Override
    public void changed(String siteId, String sourceKey, String id) {
        safe(siteId);
        // Checked before ownership, so a listener calling changed during delivery gets
        // IllegalStateException even for an owned key; guarded catches it, so it lands in failures
        // instead of propagating.
        if (callbackDepth > 0) {
            throw new IllegalStateException(
                    "ContentChanges.changed was called from inside a SiteEventListener callback");
        }
        // With own keys {"recipes"}, changed("s1", "news", "x") throws and names this pluginId; a
        // null key is refused the same way.
        if (sourceKey == null || !ownSourceKeys.contains(sourceKey)) {
            throw new IllegalArgumentException("content source '" + sourceKey
                    + "' is not contributed by plugin '" + pluginId + "'");
        }
        CatalogChange change = new CatalogChange(
                siteId, CatalogChange.Cause.CONTENT, sourceKey, id, pluginId, null, null, true);
        // Recorded before delivery, so announced includes the change even if every listener
        // throws.
        announced.add(change);
        deliver(null, null, change);
    }

    private void deliver(SiteLifecycleEvent lifecycle, SettingsChange settings,
            CatalogChange change) {
        // Partition in registration order; a throwing phase() is itself a counted failure and the
        // listener is then treated as a consumer.
        List<SiteEventListener> sources = new ArrayList<>();
        List<SiteEventListener> consumers = new ArrayList<>();
        for (SiteEventListener listener : listeners) {
            SiteEventListener.Phase phase;
            try {
                // A phase() that returns null or any value other than SOURCE also routes the
                // listener to consumers.
                phase = listener.phase();
            } catch (RuntimeException | LinkageError e) {
                failures.add(e);
                phase = null;
            }
            (phase == SiteEventListener.Phase.SOURCE ? sources : consumers).add(listener);
        }
        // One view for all sources: the change's identity and previous URLs, but no current URLs.
        CatalogChange sourceView = new CatalogChange(
                change.siteId(), change.cause(), change.sourceKey(), change.id(), change.pluginId(),
                change.previousUrls(), List.of(), change.local());
        // All sources are called before the first consumer, and each group keeps registration
        // order.
        for (SiteEventListener listener : sources) {
            invoke(listener, lifecycle, settings, sourceView);
        }
        for (SiteEventListener listener : consumers) {
            invoke(listener, lifecycle, settings, change);
        }
    }

    private void invoke(SiteEventListener listener, SiteLifecycleEvent lifecycle,
            SettingsChange settings, CatalogChange change) {
        // Per listener the order is lifecycle, settings, then catalog, each guarded separately, so
        // a throw from onSiteLifecycle still lets onCatalogChanged run.
        if (lifecycle != null) {
            guarded(() -> listener.onSiteLifecycle(lifecycle));
        }
        if (settings != null && pluginId.equals(settings.pluginId())) {
            guarded(() -> listener.onSettingsChanged(settings));
        }
        guarded(() -> listener.onCatalogChanged(change));
    }

    private void guarded(Runnable callback) {
        // The finally block restores the depth even when the callback throws. Errors other than
        // LinkageError, such as AssertionError, are not caught and escape deliver, so the
        // remaining listeners are not called.
        callbackDepth++;
        try {
            callback.run();
        } catch (RuntimeException | LinkageError e) {
            failures.add(e);
        } finally {
            callbackDepth--;
        }
    }

    private static String safe(String siteId) {
        if (siteId == null || !SAFE_ID.matcher(siteId).matches() || siteId.contains("..")) {
            throw new IllegalArgumentException("unsafe site id: " + siteId);
        }
        return siteId;
    }
}
