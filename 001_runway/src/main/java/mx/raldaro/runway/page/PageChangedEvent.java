package mx.raldaro.runway.page;

import java.util.Objects;

/** Notification that a page of a site changed (added, updated, or removed), or — with a {@code null} slug — that
 *  any page of the site may have changed.
 *
 * @param siteId the affected tenancy id (required)
 * @param slug   the affected page slug, or {@code null} for the whole site
 */
public record PageChangedEvent(String siteId, String slug) {

    /** Requires a non-{@code null} {@code siteId}. */
    public PageChangedEvent {
        // Only siteId is required; a null slug is the whole-site signal.
        Objects.requireNonNull(siteId, "siteId");
    }
}
