package mx.raldaro.runway.spi.model;

/**
 * A widget's contribution to the page's search + social metadata: the Open Graph image and type, the
 * Twitter Card settings, optional search-console verification tokens, and any extra raw head markup for
 * anything the structured fields do not cover (eg {@code <link rel="me" …>}). Null fields contribute nothing.
 *
 * @param ogImage            {@code og:image} URL
 * @param ogType             {@code og:type} (eg {@code article}, {@code website}, {@code product})
 * @param twitterCard        {@code twitter:card} (eg {@code summary_large_image})
 * @param twitterSite        {@code twitter:site} (eg {@code @handle})
 * @param googleVerification google-site-verification token (meta content value)
 * @param bingVerification   bing verification token (msvalidate.01 content value)
 * @param extraHead          freeform extra raw head markup
 */
public record SeoTags(String ogImage, String ogType, String twitterCard, String twitterSite,
		String googleVerification, String bingVerification, String extraHead) {

	/**
	 * This shared instance is what empty() returns, and hasAny() is false for it.
	 */
	private static final SeoTags EMPTY = new SeoTags(null, null, null, null, null, null, null);

	/** Null/blank-safe: blank components collapse to null so "absent" is one representation. */
	public SeoTags {
		ogImage = blankToNull(ogImage);
		ogType = blankToNull(ogType);
		twitterCard = blankToNull(twitterCard);
		twitterSite = blankToNull(twitterSite);
		googleVerification = blankToNull(googleVerification);
		bingVerification = blankToNull(bingVerification);
		extraHead = blankToNull(extraHead);
	}

	public static SeoTags empty() {
		return EMPTY;
	}

	/**
	 * Runs after normalization, so a field given only whitespace does not count. For example, all
	 * fields set to " " gives false.
	 */
	public boolean hasAny() {
		return ogImage != null || ogType != null || twitterCard != null || twitterSite != null
				|| googleVerification != null || bingVerification != null || extraHead != null;
	}

	private static String blankToNull(String value) {
		// Non-blank values are also stripped, so " article " is stored as "article". Equality
		// therefore ignores surrounding whitespace.
		return value == null || value.isBlank() ? null : value.strip();
	}

}
