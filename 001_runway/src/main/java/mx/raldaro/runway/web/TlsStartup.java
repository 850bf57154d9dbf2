/*
 * Validates the embedded TLS configuration in its constructor and logs the resulting setup, so all
 * the work happens when the bean is created. With TLS enabled it requires an HTTPS connector and
 * takes the watched keystore from server.ssl.key-store when none is set. It warns when the two
 * settings name different files. With TLS off it only warns if the redirect listener is on.
 * Filling the keystore changes the shared RunwayTlsProperties, so code that reads it later sees
 * the derived path.
 */
package mx.raldaro.runway.web;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * Checks the embedded TLS settings once, while the context starts and before the server listens,
 * and reports the setup in the log.
 *
 * <p>{@code runway.tls.enabled=true} needs Spring Boot's HTTPS connector ({@code server.ssl.key-store}
 * or {@code server.ssl.bundle}); without one the start fails rather than serve plain HTTP while
 * claiming TLS. When {@code runway.tls.keystore} is blank, the file named by
 * {@code server.ssl.key-store} is the one watched for hot reload; when both name different files,
 * a warning says that the connector starts with the one and a reload swaps in the other.
 */
public class TlsStartup {

    private static final Logger log = LoggerFactory.getLogger(TlsStartup.class);

    public TlsStartup(RunwayTlsProperties tls, Environment environment) {
        String serverKeystore = environment.getProperty("server.ssl.key-store");
        String bundle = environment.getProperty("server.ssl.bundle");
        // server.ssl.enabled counts as true when absent. A connector counts as present only with a
        // non-blank key-store or bundle name.
        boolean sslOn = environment.getProperty("server.ssl.enabled", Boolean.class, true)
                && (!blank(serverKeystore) || !blank(bundle));
        RunwayTlsProperties.RedirectHttp redirect = tls.getRedirectHttp();
        if (tls.isEnabled()) {
            if (!sslOn) {
                throw new IllegalStateException("runway.tls.enabled=true, but no HTTPS connector is configured: "
                        + "set server.ssl.key-store (with its password and type) or server.ssl.bundle");
            }
            // Null when the connector uses a classpath store, a bundle or no key-store; a blank
            // runway.tls.keystore then stays null and no file is watched.
            String connectorFile = fileOf(serverKeystore);
            if (blank(tls.getKeystore())) {
                // Watch the file the connector reloads from.
                tls.setKeystore(connectorFile);
            } else if (connectorFile != null && !sameFile(tls.getKeystore(), connectorFile)) {
                // Fires only when both settings name files. The comparison uses normalized
                // absolute paths, so ks.p12 and ./ks.p12 count as the same file.
                log.warn("runway.tls.keystore ({}) is not server.ssl.key-store ({}): a change to the watched file "
                        + "is loaded into the connector in place of the file it started with",
                        tls.getKeystore(), connectorFile);
            }
            // Hot reload is reported as on only when watching is configured and a keystore file is
            // known. Without a file, the source shown is the bundle or the raw key-store location.
            log.info("TLS terminated here on port {} (keystore {}, hot reload {}, SNI host check {})",
                    environment.getProperty("server.port", "8080"),
                    blank(tls.getKeystore()) ? "from " + (blank(bundle) ? serverKeystore : "bundle " + bundle)
                            : tls.getKeystore(),
                    tls.isWatchKeystore() && !blank(tls.getKeystore()) ? "on" : "off",
                    tls.isSniHostCheck() ? "on" : "off");
        } else {
            log.info("TLS is expected at the reverse proxy (runway.tls.enabled=false)");
            // A redirect listener without local TLS is not rejected; start-up continues with this
            // warning.
            if (redirect.isEnabled()) {
                log.warn("runway.tls.redirect-http is enabled while this server does not terminate TLS: plain-HTTP "
                        + "requests on port {} are redirected to https on port {}", redirect.getPort(),
                        environment.getProperty("server.port", "8080"));
            }
        }
    }

    /** The file a {@code server.ssl.key-store} location names, or null for a classpath or blank one. */
    private static String fileOf(String location) {
        if (blank(location) || location.startsWith("classpath:")) {
            return null;
        }
        // "file:/etc/tls/ks.p12" gives "/etc/tls/ks.p12", "classpath:ks.p12" gives null, and a
        // bare path is returned as written.
        return location.startsWith("file:") ? location.substring("file:".length()) : location;
    }

    private static boolean sameFile(String a, String b) {
        // Relative paths resolve against the working directory before the comparison; neither file
        // is read, so symbolic links are not followed.
        return Path.of(a).toAbsolutePath().normalize().equals(Path.of(b).toAbsolutePath().normalize());
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
