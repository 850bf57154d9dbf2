/*
 * Serves the plugin's two HTTP routes. A POST appends a cleaned name to the site's list through
 * HelloSignatures. A GET returns the list, one name a line, and only when AccessCheck grants
 * EDIT_PAGES. handle treats every path other than the sign path as the listing, so routes() and
 * that path test must stay in step.
 */
package com.example.hello;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Optional;

import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.service.AccessCheck;

/**
 * Two routes on every site: an anonymous form post that signs a name, and a signed-in listing of
 * the names for the site's editors.
 */
public class HelloEndpoints implements EndpointContributor {

	static final String SIGN = "/hello/sign";
	static final String LIST = "/hello/signatures";
	/** The kernel permission the listing asks for. */
	static final String EDIT_PAGES = "EDIT_PAGES";

	private final HelloSignatures signatures;
	private final AccessCheck access;

	public HelloEndpoints(HelloSignatures signatures, AccessCheck access) {
		this.signatures = signatures;
		this.access = access;
	}

	@Override
	public String key() {
		return HelloPlugin.ID;
	}

	@Override
	public List<Route> routes() {
		return List.of(Route.anonymousPost(SIGN, null), Route.get(LIST, Realm.TENANT));
	}

	@Override
	public RouteResponse handle(RouteRequest req) {
		String site = req.site().id();
		try {
			if (SIGN.equals(req.path())) {
				// A missing name parameter becomes the empty string, which add rejects, so the
				// answer is 400 rather than an error. "  " also gets 400, while "Bo\nb" is stored
				// and thanked as "Bo b".
				Optional<String> added = signatures.add(site, req.param("name").orElse(""));
				return added.map(name -> RouteResponse.text(200, "Thank you, " + name + "."))
						.orElseGet(() -> RouteResponse.text(400, "Please give a name."));
			}
			// The permission is checked only for the listing, because the sign route is open to
			// anonymous visitors.
			if (!access.may(EDIT_PAGES)) {
				return RouteResponse.text(403, "Sign in as an editor of this site to see the names.");
			}
			return RouteResponse.text(200, String.join("\n", signatures.names(site)));
		} catch (IOException e) {
			// handle declares no checked exceptions, so a failed read or write of the signature
			// file leaves it wrapped in UncheckedIOException.
			throw new UncheckedIOException(e);
		}
	}
}
