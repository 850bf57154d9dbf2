package mx.raldaro.runway.site;

/**
 * A site's administrative serving state.
 */
public enum SiteStatus {
    /** The site is being served normally. */
    ACTIVE,
    /** The site is administratively suspended. */
    SUSPENDED
}
