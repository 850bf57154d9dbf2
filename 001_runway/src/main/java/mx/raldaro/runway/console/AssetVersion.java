/*
 * Holds one token per instance, fixed at construction, which url appends to console asset paths as
 * v=<token>. AssetCachePolicy treats a digit-only v as a versioned URL and caches it.
 */
package mx.raldaro.runway.console;

import java.util.Objects;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

/**
 * The cache-busting token emitted on operator-console CSS/JS URLs.
 *
 * <p>The value is the build time in epoch milliseconds when {@link BuildProperties}
 * are available, so it changes when the artifact changes. Without them it falls
 * back to a stable process-start token.</p>
 */
@Component
public class AssetVersion {

    /** The query parameter name the partials emit and the assets honour. */
    public static final String PARAM = "v";

    /** Stable for one process. */
    private static final String PROCESS_START = Long.toString(System.currentTimeMillis());

    private final String value;

    @Autowired
    public AssetVersion(ObjectProvider<BuildProperties> buildProperties) {
        // getIfAvailable yields null when there is no BuildProperties bean, and of() maps that to
        // the process-start token.
        this(of(buildProperties.getIfAvailable()));
    }

    private AssetVersion(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    /** A fixed token, e.g. for tests that must not depend on the clock. */
    public static AssetVersion fixed(String value) {
        return new AssetVersion(value);
    }

    public static String of(BuildProperties build) {
        // Both tokens are decimal epoch milliseconds, so either one passes AssetCachePolicy's
        // digit check.
        return (build != null && build.getTime() != null)
                ? Long.toString(build.getTime().toEpochMilli())
                : PROCESS_START;
    }

    public String value() {
        return value;
    }

    /**
     * {@code path} with the token appended, honouring a query string already on
     * the URL.
     */
    public String url(String path) {
        // Chooses the separator by looking for any '?', so "/a.css" becomes "/a.css?v=42" and
        // "/a.css?x=1" becomes "/a.css?x=1&v=42". The path is not otherwise encoded.
        return path + (path.indexOf('?') < 0 ? '?' : '&') + PARAM + '=' + value;
    }
}
