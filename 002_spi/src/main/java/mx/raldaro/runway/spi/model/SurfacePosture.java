package mx.raldaro.runway.spi.model;

/**
 * How a served path's content may travel. {@code cacheable} is the cache posture; {@code indexable} and
 * {@code inSitemap} are the search-engine posture, independent of cacheability.
 *
 * <p>The default ({@link #safeDefault}) is not indexable, not in the sitemap and not cacheable. A path is
 * made discoverable with {@link #discoverable}.
 */
public record SurfacePosture(boolean indexable, boolean inSitemap, boolean cacheable) {

	/**
	 * Shared instance, so safeDefault() returns the same object every time.
	 */
	private static final SurfacePosture SAFE = new SurfacePosture(false, false, false);

	/** Not indexable, not in the sitemap, not cacheable. */
	public static SurfacePosture safeDefault() {
		return SAFE;
	}

	/** Indexable and in the sitemap, but not cacheable. */
	public static SurfacePosture discoverable() {
		// A new instance per call. Record equality still makes it equal to any other discoverable
		// posture.
		return new SurfacePosture(true, true, false);
	}

}
