package mx.raldaro.runway.web;

import jakarta.annotation.PreDestroy;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jetty.JettyWebServer;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.context.WebServerInitializedEvent;
import org.springframework.context.event.EventListener;

/**
 * Reloads the server certificate when the keystore file changes on disk, so a replaced keystore
 * is served without a restart. {@link KeystoreWatcher} observes the file; on a change this
 * reloads the {@link SslContextFactory} held by each {@link SslConnectionFactory} in the embedded
 * Jetty server.
 *
 * <p>Does nothing unless TLS and keystore watching are enabled and a keystore is configured.
 */
public class TlsCertificateReloader {

    private static final Logger log = LoggerFactory.getLogger(TlsCertificateReloader.class);

    private final RunwayTlsProperties tls;
    /**
     * Atomic so reloadCount() can be read while another reload is being counted, without a lock.
     */
    private final AtomicInteger reloadCount = new AtomicInteger();
    private KeystoreWatcher watcher;

    public TlsCertificateReloader(RunwayTlsProperties tls) {
        this.tls = tls;
    }

    /** Number of keystore-driven reloads performed. */
    public int reloadCount() {
        return reloadCount.get();
    }

    /**
     * The embedded server is up and its TLS connectors exist, so the keystore can now be watched.
     * A no-op unless TLS, keystore watching and a keystore are configured.
     */
    @EventListener
    public void onWebServerReady(WebServerInitializedEvent event) {
        // All four settings must hold; an empty or blank keystore path disables watching.
        if (!(tls.isEnabled() && tls.isWatchKeystore() && tls.getKeystore() != null && !tls.getKeystore().isBlank())) {
            return;
        }
        WebServer webServer = event.getWebServer();
        if (!(webServer instanceof JettyWebServer jetty)) {
            log.debug("TLS keystore watch skipped — not a Jetty web server");
            return;
        }
        // Made absolute so the watcher and the log refer to the full location.
        Path keystore = Path.of(tls.getKeystore()).toAbsolutePath();
        if (!Files.isRegularFile(keystore)) {
            log.warn("TLS keystore watch skipped — keystore not found at {}", keystore);
            return;
        }
        Server server = jetty.getServer();
        // The connectors are scanned afresh on each change rather than captured here.
        this.watcher = new KeystoreWatcher(keystore, () -> reload(server, keystore));
        this.watcher.start();
    }

    private void reload(Server server, Path keystore) {
        int reloaded = 0;
        for (Connector connector : server.getConnectors()) {
            if (!(connector instanceof ServerConnector sc)) {
                continue;
            }
            SslConnectionFactory ssl = sc.getConnectionFactory(SslConnectionFactory.class);
            if (ssl == null) {
                continue;
            }
            SslContextFactory.Server sslContextFactory = ssl.getSslContextFactory();
            if (sslContextFactory == null) {
                continue;
            }
            try {
                // Spring Boot hands Jetty a loaded KeyStore, which a reload would only reuse, so the
                // file is re-read here, with the connector's type and password, and handed over only
                // once it loaded: a factory whose own load fails is left with no certificate.
                KeyStore loaded = KeyStore.getInstance(sslContextFactory.getKeyStore().getType());
                try (InputStream in = Files.newInputStream(keystore)) {
                    String password = sslContextFactory.getKeyStorePassword();
                    loaded.load(in, password == null ? null : password.toCharArray());
                }
                sslContextFactory.reload(f -> f.setKeyStore(loaded));
                reloaded++;
            } catch (Exception e) {
                // Keep serving the current certificate rather than take the connector down;
                // a bad or mid-write keystore is logged, not fatal.
                log.warn("TLS certificate reload failed on connector '{}' — keeping the current certificate: {}",
                        sc.getName(), e.toString());
            }
        }
        // Counted once per change event, not once per connector, and only when at least one
        // connector reloaded.
        if (reloaded > 0) {
            reloadCount.incrementAndGet();
            log.info("reloaded the TLS certificate from the keystore ({} connector(s)) after an on-disk change", reloaded);
        }
    }

    /** Stops the keystore watch at shutdown. */
    @PreDestroy
    public void stop() {
        // Null when watching was never started, so stopping is a no-op.
        if (watcher != null) {
            watcher.stop();
        }
    }
}
