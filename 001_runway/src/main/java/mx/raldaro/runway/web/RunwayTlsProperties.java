/*
 * Holds the settings for terminating TLS in this server, plus a nested group for a plain-HTTP
 * redirect listener. TlsStartup reads them once at start and, when keystore is blank, fills it
 * from server.ssl.key-store. The defaults leave TLS to a proxy and add no redirect listener.
 */
package mx.raldaro.runway.web;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Embedded TLS settings, bound from {@code runway.tls.*}. The HTTPS connector itself comes from Spring
 * Boot's {@code server.ssl.*}; these settings are layered on it (see {@link TlsConfig}).
 *
 * <p>{@code enabled=false} (the default) means TLS is terminated at a reverse proxy.
 */
@ConfigurationProperties("runway.tls")
public class RunwayTlsProperties {

    /** Whether this server terminates TLS itself. */
    private boolean enabled = false;

    /** The SNI host check; only relaxed when explicitly set to false. */
    private boolean sniHostCheck = true;

    /** Whether a changed keystore file is reloaded without a restart. */
    private boolean watchKeystore = true;

    /**
     * The keystore file to watch (relative to the working directory). Blank: the one in
     * {@code server.ssl.key-store}, when that names a file (see {@link TlsStartup}).
     */
    private String keystore;

    /** The plain-HTTP listener that redirects to HTTPS and serves ACME http-01 challenges. */
    @NestedConfigurationProperty
    private final RedirectHttp redirectHttp = new RedirectHttp();

    /**
     * False by default; TlsStartup fails the start when this is true and no server.ssl connector
     * is configured.
     */
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isSniHostCheck() { return sniHostCheck; }
    public void setSniHostCheck(boolean sniHostCheck) { this.sniHostCheck = sniHostCheck; }

    public boolean isWatchKeystore() { return watchKeystore; }
    public void setWatchKeystore(boolean watchKeystore) { this.watchKeystore = watchKeystore; }

    /**
     * Null by default; it may hold the path TlsStartup copied from server.ssl.key-store rather
     * than a configured one.
     */
    public String getKeystore() { return keystore; }
    public void setKeystore(String keystore) { this.keystore = keystore; }

    /** There is no setter; the binder fills this nested object in place through the getter. */
    public RedirectHttp getRedirectHttp() { return redirectHttp; }

    /**
     * Bound under runway.tls.redirect-http. A single instance lives inside the properties object
     * and is reached only through getRedirectHttp.
     */
    public static class RedirectHttp {
        /** Whether the redirect listener is added (off by default). */
        private boolean enabled = false;

        /** The plain-HTTP port it listens on. */
        private int port = 80;

        /** The redirect's HTTP status, such as 301 or 308. */
        private int status = 301;

        /** The folder ACME http-01 challenge files are served from, one file per token. */
        private String acmeChallengesDir = "external/acme-challenges";

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public int getPort() { return port; }
        public void setPort(int port) { this.port = port; }

        public int getStatus() { return status; }
        public void setStatus(int status) { this.status = status; }

        public String getAcmeChallengesDir() { return acmeChallengesDir; }
        /**
         * Null is treated like blank, so the field never holds a null or blank folder.
         */
        public void setAcmeChallengesDir(String acmeChallengesDir) {
            // Blank keeps the default, since the folder is resolved as a path at start-up.
            this.acmeChallengesDir = acmeChallengesDir == null || acmeChallengesDir.isBlank()
                    ? "external/acme-challenges" : acmeChallengesDir;
        }
    }
}
