/*
 * Holds the health endpoint's switches as bean properties that Spring Boot fills from
 * configuration. The only logic here is detailAvailable, which ties the detailed verdict to a
 * token being present. The content check and its memo lifetime are plain values that other code
 * reads through the getters.
 */
package mx.raldaro.runway.health;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the per-site {@code /__health} endpoint, bound from {@code runway.health.*}.
 *
 * <p>{@code enabled} (default true) registers the endpoint at all. {@code token}, when set, is the
 * bearer token that unlocks the detailed verdict. {@code content-check} adds the site-content check
 * (a home page and a master template), memoized per site for {@code content-check-ttl-seconds}.
 */
@ConfigurationProperties("runway.health")
public class HealthProperties {

    private boolean enabled = true;

    /**
     * Null unless configured, so by default no caller can get the detailed verdict.
     */
    private String token;

    private boolean contentCheck = true;

    /**
     * A duration in seconds, kept as a long. The setter stores any value unchanged.
     */
    private long contentCheckTtlSeconds = 30;

    /** Whether a detailed verdict can be had at all: only with a configured token. */
    public boolean detailAvailable() {
        // The null test must come first to avoid a NullPointerException. A token of only
        // whitespace, such as "  ", counts as absent because isBlank is true for it.
        return token != null && !token.isBlank();
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public boolean isContentCheck() { return contentCheck; }
    public void setContentCheck(boolean contentCheck) { this.contentCheck = contentCheck; }

    public long getContentCheckTtlSeconds() { return contentCheckTtlSeconds; }
    public void setContentCheckTtlSeconds(long contentCheckTtlSeconds) {
        this.contentCheckTtlSeconds = contentCheckTtlSeconds;
    }
}
