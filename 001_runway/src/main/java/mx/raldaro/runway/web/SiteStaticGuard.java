package mx.raldaro.runway.web;

/**
 * Withholds a static path from a request, overriding whatever its containing path would have
 * published. Every registered guard is consulted; any one of them may withhold a path.
 */
public interface SiteStaticGuard {

    /**
     * The path is withheld from this request, however much the path that would serve it is
     * published.
     */
    boolean isWithheld(String siteId, String normalized);

}
