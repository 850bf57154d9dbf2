package mx.raldaro.runway.web;

/**
 * Shared path constant for site health.
 */
public final class SiteHealthPaths {

    /** Path of the health endpoint. */
    public static final String PATH = "/__health";

    /**
     * The class holds only the constant and is never instantiated.
     */
    private SiteHealthPaths() {}
}
