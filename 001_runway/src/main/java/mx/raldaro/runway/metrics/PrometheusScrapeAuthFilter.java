/*
 * Runs once per request and sets an authenticated scrape identity only when all four checks pass:
 * a token is configured, the normalized path is the scrape path, no authentication exists yet, and
 * the bearer header matches. The request always continues down the chain afterwards. A failed
 * check just leaves the request unauthenticated for later security rules to decide.
 */
package mx.raldaro.runway.metrics;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import mx.raldaro.runway.web.RequestPaths;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/// Authenticates unauthenticated requests to `/actuator/prometheus` that present the configured
/// static bearer token, granting the [#SCRAPE_ROLE] role.
///
/// With no token configured, this filter never authenticates anyone.
///
/// Uses constant-time comparison ([MessageDigest#isEqual]) so the token's characters can't be
/// probed by timing.
public class PrometheusScrapeAuthFilter extends OncePerRequestFilter {

    /**
     * Granted as "ROLE_" plus this value, so Spring Security role checks name it without the
     * prefix.
     */
    public static final String SCRAPE_ROLE = "METRICS_SCRAPE";

    /**
     * Compared by exact equality with the normalized path, so the token opens no other actuator
     * endpoint.
     */
    private static final String PATH = "/actuator/prometheus";
    /**
     * Case-sensitive and needs exactly one space: a header starting "bearer " is rejected.
     */
    private static final String BEARER = "Bearer ";

    private final MetricsProperties properties;

    public PrometheusScrapeAuthFilter(MetricsProperties properties) {
        this.properties = properties;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        if (properties.hasScrapeToken()
                && PATH.equals(RequestPaths.normalized(request))
                && SecurityContextHolder.getContext().getAuthentication() == null
                && tokenMatches(request.getHeader("Authorization"))) {
            // A fresh context replaces the current one instead of being mutated, so nothing else
            // holding the old context instance sees the scrape identity.
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(new ScrapeAuthentication());
            SecurityContextHolder.setContext(context);
        }
        chain.doFilter(request, response);
    }

    private boolean tokenMatches(String authorizationHeader) {
        if (authorizationHeader == null || !authorizationHeader.startsWith(BEARER)) {
            return false;
        }
        // Trimmed to match the trimmed configured token.
        String presented = authorizationHeader.substring(BEARER.length()).trim();
        // Example: the header "Bearer  abc " gives presented "abc", which matches a configured
        // "abc".
        return MessageDigest.isEqual(presented.getBytes(StandardCharsets.UTF_8),
                properties.scrapeToken().getBytes(StandardCharsets.UTF_8));
    }

    private static final class ScrapeAuthentication extends AbstractAuthenticationToken {

        ScrapeAuthentication() {
            super(List.of(new SimpleGrantedAuthority("ROLE_" + SCRAPE_ROLE)));
            // Needed because AbstractAuthenticationToken starts out unauthenticated.
            setAuthenticated(true);
        }

        @Override
        public Object getCredentials() {
            // The token itself is not kept on the authentication.
            return "";
        }

        @Override
        public Object getPrincipal() {
            return "prometheus-scrape";
        }
    }
}
