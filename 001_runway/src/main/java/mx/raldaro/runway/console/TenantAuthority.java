package mx.raldaro.runway.console;

import mx.raldaro.runway.authz.AuthorizationService;
import mx.raldaro.runway.security.RunwayUserDetails;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * The authorization question for the administrator-tier operator pages: may the caller
 * administer a given tenancy?
 *
 * <p>Kept in one place so that the page renderers (which gate the UI) and the actions
 * (which re-check) apply the same rule.
 */
@Component
public class TenantAuthority {

	private final AuthorizationService authorization;

	public TenantAuthority(AuthorizationService authorization) {
		this.authorization = authorization;
	}

	/**
	 * {@code true} when the caller may administer the given tenancy: it is a master of
	 * that tenancy or holds the wildcard placement for it, as answered by
	 * {@link AuthorizationService#isMaster} and {@link AuthorizationService#isWildcard}.
	 */
	public boolean isTenantAdmin(Authentication authentication, String tenancyId) {
		// A null authentication, or a principal that is not a RunwayUserDetails, is never an
		// administrator.
		return authentication != null
			&& authentication.getPrincipal() instanceof RunwayUserDetails principal
			&& (authorization.isMaster(principal, tenancyId) || authorization.isWildcard(principal, tenancyId));
	}

	/** Refuses with 403 unless {@link #isTenantAdmin}. */
	public void require(Authentication authentication, String tenancyId) {
		// Throws rather than returning, so callers need no branch of their own.
		if (!isTenantAdmin(authentication, tenancyId)) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN,
				"this operation is restricted to the tenancy's administrators");
		}
	}
}
