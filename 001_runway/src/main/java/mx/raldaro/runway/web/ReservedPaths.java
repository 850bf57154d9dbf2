package mx.raldaro.runway.web;

import java.util.Set;

/**
 * Kernel-reserved paths. Two readings of "reserved" exist side by side:
 *
 * <ul>
 *   <li><b>{@link #atRequestTime}</b> names what the request-time machinery
 *       treats specially: the {@code /__} namespace, the {@code /actuator}
 *       surface and the {@code /error} dispatch target.
 *   <li><b>{@link #atEnumerationTime}</b> is the wider question of whether a
 *       path may be claimed as content: additionally the {@code /app/} mount
 *       and the exact kernel routes.
 * </ul>
 */
public final class ReservedPaths {

    /** Kernel routes that are reserved as exact paths rather than subtrees. */
    private static final Set<String> EXACT_KERNEL_ROUTES = Set.of("/error", "/login", "/logout", "/forgot-password", "/reset");

    private ReservedPaths() {}

    /**
     * True when {@code path} starts with {@code /__} or {@code /actuator}, or is
     * exactly {@code /error}.
     */
    public static boolean atRequestTime(String path) {
        // These are prefix tests with no trailing slash, so "/actuatorx" and "/__x" count but
        // "/error/x" does not.
        return path.startsWith("/__")
                || path.startsWith("/actuator")
                || path.equals("/error");
    }

    /** True when {@code path} is one of the exact kernel routes. */
    public static boolean isExactKernelRoute(String path) {
        return EXACT_KERNEL_ROUTES.contains(path);
    }

    /**
     * True when {@code path} is reserved with respect to introducing new
     * content. Superset of {@link #atRequestTime}: additionally {@code /app/**}
     * and the exact kernel routes.
     */
    public static boolean atEnumerationTime(String path) {
        // "/app" alone is not covered, only paths below "/app/". The kernel routes match exactly,
        // so "/login/x" may still be claimed.
        return atRequestTime(path)
                || path.startsWith("/app/")
                || EXACT_KERNEL_ROUTES.contains(path);
    }
}
