package mx.raldaro.runway.seo;

import mx.raldaro.runway.spi.model.SeoTags;

/**
 * The per-site SEO settings persisted in {@code seo.yml}, read and written
 * through {@link SeoConfigService}. {@link #toTags()} projects them into the
 * {@link SeoTags} snapshot; {@link #documentsNoindex} is not part of it.
 *
 * <p>A missing or malformed file is served as {@link #EMPTY} (every field null
 * or false).
 */
public record SiteSeoConfig(
    /** Social/sharing image (the {@code og:image}/{@code twitter:image} target). */
    String ogImage,
    /** {@code og:type}, e.g. {@code website}. */
    String ogType,
    /** Twitter card kind, e.g. {@code summary_large_image}. */
    String twitterCard,
    /** Twitter account handle. */
    String twitterSite,
    /** Google Search Console verification token. */
    String googleVerification,
    /** Bing Webmaster verification token. */
    String bingVerification,
    /** Tenant-injected raw head markup, emitted verbatim. */
    String extraHead,
    /** Opt the whole document out of search indexing. */
    boolean documentsNoindex) {

    /** The config of a site that configured nothing. */
    public static final SiteSeoConfig EMPTY =
            new SiteSeoConfig(null, null, null, null, null, null, null, false);

    /** Projects the persisted settings into the contributor snapshot. */
    public SeoTags toTags() {
        // The arguments are positional and must follow SeoTags' constructor order.
        // documentsNoindex is deliberately not carried into the snapshot.
        return new SeoTags(this.ogImage, this.ogType, this.twitterCard, this.twitterSite,
                this.googleVerification, this.bingVerification, this.extraHead);
    }
}
