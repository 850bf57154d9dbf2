package mx.raldaro.runway.web;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jetty.ConfigurableJettyWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Refuses a request whose body is arriving slower than {@code runway.http.min-request-data-rate}
 * bytes a second, by wrapping the server's handler in a {@link RequestBodyRateHandler}. Jetty's
 * own per-configuration minimum request data rate is turned off on every HTTP connection factory.
 * <p/>
 * A rate of zero disables the check, so a client sending a body slowly can then hold a request
 * thread for as long as it keeps sending.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(SlowClientConfig.HttpLimitProperties.class)
public class SlowClientConfig {

    private static final Logger log = LoggerFactory.getLogger(SlowClientConfig.class);

    /** Applies the configured rate to the embedded Jetty server; a negative rate counts as zero. */
    @Bean
    public WebServerFactoryCustomizer<ConfigurableJettyWebServerFactory> slowClientJettyCustomizer(
            HttpLimitProperties properties) {
        // A negative setting is clamped to 0, which disables the check.
        long rate = Math.max(0L, properties.getMinRequestDataRate());

        return factory -> factory.addServerCustomizers(server -> apply(server, rate));
    }

    /** Returns the number of HTTP connection factories whose own minimum rate was turned off. */
    static int apply(Server server, long bytesPerSecond) {
        int changed = 0;
        for (Connector connector : server.getConnectors()) {
            for (ConnectionFactory factory : connector.getConnectionFactories()) {
                if (factory instanceof HttpConfiguration.ConnectionFactory http) {
                    // Jetty's own minimum is zeroed on every HTTP factory, even when the wrapper
                    // is not added, so only RequestBodyRateHandler enforces a rate.
                    http.getHttpConfiguration().setMinRequestDataRate(0);
                    changed++;
                }
            }
        }

        // A rate of zero disables the guard entirely; the handler is wrapped only once.
        if (bytesPerSecond > 0
                && server.getHandler() != null
                && !(server.getHandler() instanceof RequestBodyRateHandler)) {
            RequestBodyRateHandler wrapper = new RequestBodyRateHandler(bytesPerSecond);
            wrapper.setHandler(server.getHandler());
            server.setHandler(wrapper);
        }

        if (bytesPerSecond > 0) {
            log.info("request bodies slower than {} bytes/s are refused (runway.http.min-request-data-rate)",
                    bytesPerSecond);
        } else {
            log.warn("runway.http.min-request-data-rate is 0: a client sending a request body slowly can hold a request thread for as long as it keeps sending");
        }
        // Counts the factories changed, not whether the wrapper was added.
        return changed;
    }

    @ConfigurationProperties("runway.http")
    public static class HttpLimitProperties {

        /**
         * Default of 4096 bytes a second: at exactly this rate a 1 MiB body takes 256 seconds.
         */
        private long minRequestDataRate = 4096L;

        public long getMinRequestDataRate() {
            return minRequestDataRate;
        }

        public void setMinRequestDataRate(long minRequestDataRate) {
            this.minRequestDataRate = minRequestDataRate;
        }
    }
}
