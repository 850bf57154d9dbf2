package mx.raldaro.runway.content;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.spi.ContentSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Indexes the {@link ContentSource} beans, keyed by {@link ContentSource#key()}.
 * The index is built by the {@link ContributionGuard}; without one, a standalone
 * guard is used.
 */
@Component
public class ContentSourceRegistry {

    private final Map<String, ContentSource> byKey;
    private final ContributionGuard guard;

    public ContentSourceRegistry(List<ContentSource> sources) {
        this(sources, ContributionGuard.standalone());
    }

    @Autowired
    public ContentSourceRegistry(List<ContentSource> sources, ContributionGuard guard) {
        this.guard = guard;
        // The index is wrapped unmodifiable, so the key set is fixed after construction.
        this.byKey = Collections.unmodifiableMap(
                guard.index("ContentSource", sources, ContentSource::key));
    }

    /** The shared guard, exposed so source calls can be routed through it. */
    public ContributionGuard guard() {
        return guard;
    }

    public boolean isEmpty() {
        return byKey.isEmpty();
    }

    /** All registered sources, the {@code pages} source included. */
    public List<ContentSource> sources() {
        // A fresh copy on each call, so callers may iterate while others read.
        return List.copyOf(byKey.values());
    }

    public Optional<ContentSource> byKey(String key) {
        return Optional.ofNullable(byKey.get(key));
    }
}
