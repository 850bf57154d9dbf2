package mx.raldaro.runway.web;

import java.util.List;

/**
 * The tenant admin console's own paths: its pages under {@code /__admin}, its login and password
 * routes, and its assets under {@code /__assets}. None of them is a content page of a site.
 */
public final class TenantConsolePaths {

    /** The console's own pages, never a deployed site's. */
    public static final String ADMIN_PREFIX = "/__admin";

    /** The console's JavaScript and stylesheets. */
    public static final String ASSETS_PREFIX = "/__assets";

    /** The console routes registered outside {@code /__admin}. */
    public static final List<String> CONSOLE_ROUTES = List.of(
            "/login", "/logout", "/forgot-password", "/reset");

    /**
     * Holds constants and static checks only; never instantiated.
     */
    private TenantConsolePaths() { }

    /** Whether the path is a console page or one of the console's assets. */
    public static boolean isConsole(String path) {
        // Assets count only here. isConsolePage excludes /__assets.
        return isConsolePage(path) || AppRealmPaths.inNamespace(path, ASSETS_PREFIX);
    }

    /** Whether the path is a console page rather than one of the console's assets. */
    public static boolean isConsolePage(String path) {
        // A null path is never a console page. Routes match exactly, so "/login/extra" is not one
        // of them.
        return path != null
                && (AppRealmPaths.inNamespace(path, ADMIN_PREFIX) || CONSOLE_ROUTES.contains(path));
    }

}
