package mx.raldaro.runway.content;

import java.util.Objects;

/**
 * A site-scoped "this site's content from one source changed" notification — the
 * content sibling of {@link mx.raldaro.runway.page.PageChangedEvent}. It is published
 * through {@link mx.raldaro.runway.spi.service.ContentChanges#changed} and carries the
 * {@code sourceKey} and, optionally, the {@code id} of the changed ref.
 */
public record ContentChangedEvent(String siteId, String sourceKey, String id) {

    /**
     * The id is not checked and may be null.
     */
    public ContentChangedEvent {
        Objects.requireNonNull(siteId, "siteId");
        Objects.requireNonNull(sourceKey, "sourceKey");
    }
}
