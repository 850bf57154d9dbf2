package mx.raldaro.runway.web;

import java.nio.file.Path;
import java.util.function.IntSupplier;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jetty.ConfigurableJettyWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Embedded-Jetty TLS settings layered on the server Spring Boot configures.
 *
 * <p>When TLS is enabled and {@code runway.tls.sni-host-check=false}, the SNI host check is
 * turned off. When {@code runway.tls.redirect-http} is enabled, a plain-HTTP listener is added
 * whose requests are redirected to HTTPS, apart from ACME http-01 challenges served from the
 * configured webroot.
 *
 * <p>Certificate hot-swap is handled by {@link TlsCertificateReloader}, which re-reads the
 * {@link org.eclipse.jetty.util.ssl.SslContextFactory} in place when the keystore changes.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(RunwayTlsProperties.class)
public class TlsConfig {

    /** Names the redirect listener's connector so it is told apart from the TLS connector. */
    static final String REDIRECT_CONNECTOR_NAME = "runway-http-redirect";

    private static final Logger log = LoggerFactory.getLogger(TlsConfig.class);

    @Bean
    public TlsStartup tlsStartup(RunwayTlsProperties tls, Environment environment) {
        return new TlsStartup(tls, environment);
    }

    /** The keystore watcher; see {@link TlsCertificateReloader}. */
    @Bean
    public TlsCertificateReloader tlsCertificateReloader(RunwayTlsProperties tls) {
        return new TlsCertificateReloader(tls);
    }

    /**
     * Relaxes the SNI host check on every HTTP connection factory when TLS is enabled and the
     * check is switched off, and adds the HTTP→HTTPS redirect listener when it is enabled.
     */
    @Bean
    public WebServerFactoryCustomizer<ConfigurableJettyWebServerFactory> tlsJettyCustomizer(
            RunwayTlsProperties tls, Environment environment) {
        return factory -> factory.addServerCustomizers(server -> {
            // Relaxed only when TLS is on and the check is explicitly switched off.
            if (tls.isEnabled() && !tls.isSniHostCheck()) {
                relaxSniHostCheck(server);
            }
            if (tls.getRedirectHttp().isEnabled()) {
                addRedirectConnector(server, tls, environment);
            }
        });
    }

    /**
     * Adds the plain-HTTP listener and wraps the application handler with the redirector.
     *
     * <p>The port the redirect points at is read from the server at request time, because the TLS
     * connector is bound after the customizers run.</p>
     */
    private static void addRedirectConnector(Server server, RunwayTlsProperties tls, Environment environment) {
        RunwayTlsProperties.RedirectHttp redirect = tls.getRedirectHttp();

        HttpConfiguration plain = new HttpConfiguration();
        // The redirect responses reveal neither the server version nor X-Powered-By.
        plain.setSendServerVersion(false);
        plain.setSendXPoweredBy(false);

        // One acceptor and one selector: this listener only answers with redirects and ACME
        // challenge files.
        ServerConnector connector = new ServerConnector(server, 1, 1,
                new HttpConnectionFactory(plain));
        connector.setName(REDIRECT_CONNECTOR_NAME);
        connector.setPort(redirect.getPort());
        // Idle connections on the redirect port are closed after 5 seconds.
        connector.setIdleTimeout(5_000);
        server.addConnector(connector);

        // Wraps whatever handler is installed at this point. The connector name lets the
        // redirector tell this listener's requests apart from those on the TLS connector.
        server.setHandler(new HttpToHttpsRedirectHandler(server.getHandler(), REDIRECT_CONNECTOR_NAME,
                httpsPortSupplier(server, environment), redirect.getStatus(),
                Path.of(redirect.getAcmeChallengesDir())));

        log.info("HTTP→HTTPS redirect listener on port {} ({}; ACME webroot {})", redirect.getPort(),
                redirect.getStatus(), redirect.getAcmeChallengesDir());
    }

    /**
     * The port a request should be redirected to: the bound port of the first connector other
     * than the redirect listener, else {@code server.port} (default 8080). Read lazily, since a
     * configured port of {@code 0} is only known once the connector has started.
     */
    private static IntSupplier httpsPortSupplier(Server server, Environment environment) {
        // Parsed once, when the customizer runs. A non-numeric server.port throws
        // NumberFormatException then, not at request time.
        int configured = Integer.parseInt(environment.getProperty("server.port", "8080"));
        return () -> {
            for (Connector connector : server.getConnectors()) {
                // The first non-redirect connector in the server's order wins.
                if (connector instanceof ServerConnector sc && !REDIRECT_CONNECTOR_NAME.equals(sc.getName())) {
                    int bound = sc.getLocalPort();
                    // A connector that is not yet open reports a non-positive port, so the
                    // configured value is used instead.
                    if (bound > 0) {
                        return bound;
                    }
                }
            }
            return configured;
        };
    }

    private static void relaxSniHostCheck(Server server) {
        for (Connector connector : server.getConnectors()) {
            // Connectors without a plain HTTP factory are skipped.
            HttpConnectionFactory http = connector.getConnectionFactory(HttpConnectionFactory.class);
            if (http == null) {
                continue;
            }
            SecureRequestCustomizer secure =
                    http.getHttpConfiguration().getCustomizer(SecureRequestCustomizer.class);
            // Only configurations carrying a SecureRequestCustomizer, i.e. the TLS ones, are
            // changed; each one changed is logged.
            if (secure != null) {
                secure.setSniHostCheck(false);
                log.warn("TLS SNI host-check DISABLED (runway.tls.sni-host-check=false) — only for "
                        + "re-encrypting proxies that connect by IP while forwarding the real Host");
            }
        }
    }
}
