package mx.raldaro.runway.console;

import mx.raldaro.runway.authz.AuthorizationService;
import mx.raldaro.runway.security.RunwayUserDetails;

import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * The platform-administrator predicate: endpoints that mutate platform state
 * re-check it against the current authentication.
 */
@Component
public class PlatformAuthority {

    private final AuthorizationService authorization;

    public PlatformAuthority(AuthorizationService authorization) {
        this.authorization = authorization;
    }

    /** True when {@code authentication} is master or a wildcard administrator. */
    public boolean isPlatformAdmin(Authentication authentication) {
        // Checked platform-wide, with no tenancy (null).
        return authentication != null && authentication.getPrincipal() instanceof RunwayUserDetails user
                && (authorization.isMaster(user, null)
                    || authorization.isWildcard(user, null));
    }

    /**
     * Throws 403 unless {@code authentication} is a platform administrator.
     */
    public void require(Authentication authentication) {
        // A null authentication or a non-RunwayUserDetails principal fails the check, so such
        // calls get 403 here.
        if (!isPlatformAdmin(authentication)) {
            // Spring MVC turns this exception into a 403 response carrying the given reason.
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "this operation is restricted to the application master or a wildcard administrator");
        }
    }
}
