package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Objects;

/**
 * One mutation of the page catalog for a site: what changed, and the URL footprint
 * before and after.
 *
 * @param siteId the site's id.
 * @param cause coarse classification of the change.
 * @param sourceKey the content source key ({@code "pages"} / {@code "news"}).
 * @param id the source-namespaced content id.
 * @param pluginId the owning plugin id.
 * @param previousUrls the URL footprint before the change (may be empty).
 * @param currentUrls the URL footprint after the change (may be empty).
 * @param local true if this node applied the change itself, false if a peer observed it.
 */
public record CatalogChange(String siteId, CatalogChange.Cause cause, String sourceKey, String id, String pluginId,
		List<LocalizedUrl> previousUrls, List<LocalizedUrl> currentUrls, boolean local) {

	/** What kind of catalog change this is. */
	public enum Cause { PAGE, CONTENT, SITE, SETTINGS }

	public CatalogChange {
		// Only siteId and cause are required; sourceKey, id and pluginId may be null.
		Objects.requireNonNull(siteId, "siteId");
		Objects.requireNonNull(cause, "cause");
		// Null means no URLs, as for a change with no prior footprint. List.copyOf throws on a
		// null element.
		previousUrls = previousUrls == null ? List.of() : List.copyOf(previousUrls);
		currentUrls = currentUrls == null ? List.of() : List.copyOf(currentUrls);
	}

}
