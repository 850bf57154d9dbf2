package mx.raldaro.runway.content;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import mx.raldaro.runway.event.SpiEventBridge;
import mx.raldaro.runway.spi.ContentSource;
import mx.raldaro.runway.spi.service.ContentChanges;
import mx.raldaro.runway.storage.PathSafety;

import org.springframework.context.ApplicationEventPublisher;

/**
 * The {@link ContentChanges} handle wired in for one plugin. It is stamped with the
 * plugin's {@code pluginId}, so it can only announce changes for content sources
 * that plugin contributes.
 *
 * <p>Announcing from inside a {@code SiteEventListener} callback is refused with a
 * descriptive {@link IllegalStateException}.
 */
public final class ContentChangesImpl implements ContentChanges {

    private final String pluginId;
    private final Supplier<ContentSourceRegistry> registry;
    private final Function<Class<?>, Optional<String>> pluginOf;
    private final ApplicationEventPublisher events;

    public ContentChangesImpl(String pluginId,
                              Supplier<ContentSourceRegistry> registry,
                              Function<Class<?>, Optional<String>> pluginOf,
                              ApplicationEventPublisher events) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
        this.registry = Objects.requireNonNull(registry, "registry");
        this.pluginOf = Objects.requireNonNull(pluginOf, "pluginOf");
        this.events = Objects.requireNonNull(events, "events");
    }

    @Override
    public void changed(String siteId, String sourceKey, String id) {
        // The checks run in order: site id, callback, registration, then ownership. Each one
        // throws, and nothing is published unless all pass.
        if (siteId == null || !PathSafety.isSafeId(siteId)) {
            throw new IllegalArgumentException("unsafe site id: " + siteId);
        }
        // Announcing from a reaction to a change is refused.
        if (SpiEventBridge.inCallback()) {
            throw new IllegalStateException("ContentChanges.changed was called from inside a SiteEventListener "
                    + "callback (plugin '" + pluginId + "'); announce changes from the code that made them, "
                    + "not from a reaction to a change");
        }
        // The source must exist and must be this plugin's own.
        ContentSource source = registry.get().byKey(sourceKey == null ? "" : sourceKey)
                .orElseThrow(() -> new IllegalArgumentException(
                        "no content source '" + sourceKey + "' is registered"));
        // Ownership comes from the source's runtime class. No owner means a kernel source, which
        // no plugin may announce for.
        String owner = pluginOf.apply(source.getClass()).orElse(null);
        if (!pluginId.equals(owner)) {
            throw new IllegalArgumentException("content source '" + sourceKey
                    + "' is not contributed by plugin '" + pluginId + "'"
                    + (owner == null ? " (it is a kernel source)" : " (it belongs to '" + owner + "')"));
        }
        // ContentCatalog evicts the site's listing when it receives this event.
        events.publishEvent(new ContentChangedEvent(siteId, sourceKey, id));
    }
}
