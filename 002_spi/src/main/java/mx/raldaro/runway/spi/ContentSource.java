package mx.raldaro.runway.spi;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.ContentBody;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.SiteView;

/**
 * Catalog generator for a content plugin (hand-authored pages, a news feed, ...). The engine
 * enumerates each source and resolves paths and bodies from the refs it returns.
 */
public interface ContentSource {

	/** Stable namespace for {@link ContentRef#id()}, e.g. "pages" or "news". */
	String key();

	/**
	 * May include unpublished refs; the default resolve skips those itself.
	 */
	List<ContentRef> enumerate(SiteView site);

	/** The resolved body for the content {@code id} in {@code locale}. */
	ContentBody body(SiteView site, String id, Locale locale);

	/**
	 * Resolves a path to a ref. The default scans {@link #enumerate} and returns the first
	 * published ref whose path for {@code locale} equals {@code absolutePath}.
	 */
	default Optional<ContentRef> resolve(SiteView site, String absolutePath, Locale locale) {
		// This enumerates again on every call, a linear scan. A source with many refs can override
		// resolve with a direct lookup.
		for (ContentRef r : enumerate(site)) {
			// The first published match in enumeration order wins when several refs share a path
			// for this locale.
			if (r.published() && absolutePath.equals(r.pathFor(locale))) {
				return Optional.of(r);
			}
		}
		return Optional.empty();
	}

	/**
	 * Visible text of this content for search indexing. The default contributes nothing;
	 * override to provide indexable text.
	 */
	default String indexableText(SiteView site, String id, Locale locale) {
		// Empty, never null, so indexers can concatenate the result without a check.
		return "";
	}

	/**
	 * Optional capability flags this source declares. The default is
	 * {@link Capabilities#none()}.
	 */
	default Capabilities capabilities() {
		return Capabilities.none();
	}

	/* Stable capability flags ----------------------------------------- */

	/** Declares that this source participates in search indexing. */
	String CAP_INDEXABLE_TEXT = "content.indexable-text";

	/** Declares that this source may serve arbitrary paths. */
	String CAP_ARBITRARY_PATHS = "content.arbitrary-paths";

}
