package mx.raldaro.runway.authz;

import java.util.Objects;

import mx.raldaro.runway.site.SiteResolver;

import org.springframework.stereotype.Component;

/**
 * Creates per-request authorization managers that gate on a {@link Permission}.
 *
 * <p>The returned manager decides each request when it arrives, using the {@link SiteResolver} to find the site in
 * play, rather than evaluating anything at registration time.
 */
@Component
public class RequestAuthorizers {

	private final AuthorizationService authz;
	private final SiteResolver siteResolver;

	public RequestAuthorizers(final AuthorizationService authz, final SiteResolver siteResolver) {
		this.authz = Objects.requireNonNull(authz, "authz");
		this.siteResolver = Objects.requireNonNull(siteResolver, "siteResolver");
	}

	/** A manager that grants access when the caller holds {@code permission}. */
	public PermissionAuthorizationManager requirePermission(final Permission permission) {
		// The permission, service and resolver are only passed on; nothing is checked here, so
		// each request is judged when it arrives.
		return new PermissionAuthorizationManager(permission, authz, siteResolver);
	}
}
