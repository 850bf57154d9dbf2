package mx.raldaro.runway.web;

import java.util.Collection;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jetty.ConfigurableJettyWebServerFactory;
import org.springframework.boot.jetty.JettyServerCustomizer;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

/**
 * Raises Jetty's form limits (number of keys and content size) on every {@link ServletContextHandler}, since the
 * Messages editor posts a whole site's message grid as one form.
 */
@Component
public class JettyFormLimitsConfig implements WebServerFactoryCustomizer<ConfigurableJettyWebServerFactory> {

    /** Maximum number of form keys. */
    static final int MAX_FORM_KEYS = 100_000;

    /** Maximum form content size in bytes. */
    static final int MAX_FORM_CONTENT_BYTES = 16 * 1024 * 1024;

    private static final Logger log = LoggerFactory.getLogger(JettyFormLimitsConfig.class);

    @Override
    public void customize(ConfigurableJettyWebServerFactory factory) {
        // Limits are applied once the Server is built, on whatever context handlers it holds at
        // that point.
        factory.addServerCustomizers(JettyFormLimitsConfig::applyFormLimits);
    }

    static void applyFormLimits(Server server) {
        // Only handlers registered as beans of the server are found; if none are, the log reports
        // 0 contexts and nothing is changed.
        Collection<ServletContextHandler> contexts = server.getContainedBeans(ServletContextHandler.class);
        for (ServletContextHandler ctx : contexts) {
            ctx.setMaxFormKeys(MAX_FORM_KEYS);
            // 16 * 1024 * 1024 is 16,777,216 bytes.
            ctx.setMaxFormContentSize(MAX_FORM_CONTENT_BYTES);
        }
        log.info("Jetty form limits raised to maxFormKeys={}, maxFormContentSize={} bytes on {} context(s) — the Messages editor posts a whole site's message grid as one form",
                MAX_FORM_KEYS, MAX_FORM_CONTENT_BYTES, contexts.size());
    }
}
