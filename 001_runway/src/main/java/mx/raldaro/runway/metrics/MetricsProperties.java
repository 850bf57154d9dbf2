package mx.raldaro.runway.metrics;

import org.springframework.boot.context.properties.ConfigurationProperties;

/// Bearer token guarding the Prometheus scrape endpoint ([PrometheusScrapeAuthFilter]). The token is
/// trimmed; a missing or blank token means none is configured.
@ConfigurationProperties(prefix = "runway.metrics")
public record MetricsProperties(String scrapeToken) {

    public MetricsProperties {
        // Normalized once here, so `hasScrapeToken` and the filter compare the same trimmed value.
        // A token of only spaces counts as none.
        scrapeToken = scrapeToken == null ? "" : scrapeToken.trim();
    }

    public boolean hasScrapeToken() {
        return !scrapeToken.isEmpty();
    }
}
