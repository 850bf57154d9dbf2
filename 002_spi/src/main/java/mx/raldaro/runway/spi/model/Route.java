package mx.raldaro.runway.spi.model;

import java.util.Objects;

/**
 * A route a contributor declares.
 *
 * <p>{@code anonymous} marks a route that deliberately accepts unauthenticated
 * requests; it is {@code false} by default. A null posture becomes
 * {@link SurfacePosture#safeDefault()}.
 */
public record Route(String method, String pathPattern, Realm realm, SurfacePosture posture, boolean anonymous) {

	public Route {
		Objects.requireNonNull(method, "method");
		Objects.requireNonNull(pathPattern, "pathPattern");
		Objects.requireNonNull(realm, "realm");
		// Only nulls are rejected; method and pathPattern are kept exactly as given.
		posture = posture == null ? SurfacePosture.safeDefault() : posture;
	}

	/** A non-anonymous route. */
	public Route(String method, String pathPattern, Realm realm, SurfacePosture posture) {
		// anonymous stays false.
		this(method, pathPattern, realm, posture, false);
	}

	/** An anonymous POST route in the tenant realm. */
	public static Route anonymousPost(String pathPattern, SurfacePosture posture) {
		// The only factory that sets anonymous to true; it fixes the method to POST and the realm
		// to TENANT.
		return new Route("POST", pathPattern, Realm.TENANT, posture, true);
	}

	/** A GET route with the default posture. */
	public static Route get(String pathPattern, Realm realm) {
		// Not anonymous, and the posture is the safe default.
		return new Route("GET", pathPattern, realm, SurfacePosture.safeDefault());
	}

}
