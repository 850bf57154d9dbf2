/*
 * Binds the reload endpoint's bearer token from configuration and reports whether one is set.
 */
package mx.raldaro.runway.reload;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the {@code /__reload} endpoint, bound from {@code runway.reload.*}.
 *
 * <p>The endpoint is armed only while {@code token} is set; callers present it as
 * {@code Authorization: Bearer <token>}. Unset the token to disarm it.
 */
@ConfigurationProperties("runway.reload")
public class ReloadProperties {

    private String token;

    /** Whether the endpoint accepts requests: a non-blank token is configured. */
    public boolean active() {
        // A whitespace-only token counts as unset, so a property left blank keeps the endpoint
        // disarmed.
        return token != null && !token.isBlank();
    }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
}
