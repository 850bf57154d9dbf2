package mx.raldaro.runway.spi.model;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The outcome of a route dispatch: an HTTP-style status, headers, and body. */
public record RouteResponse(int status, Map<String, String> headers, byte[] body) {

	public RouteResponse {
		// Map.copyOf throws on null keys or values. Unlike request headers, lookups here are
		// case-sensitive.
		headers = headers == null ? Map.of() : Map.copyOf(headers);
		body = body == null ? new byte[0] : body.clone();
	}

	@Override
	public byte[] body() {
		// Each call returns a fresh copy, so callers cannot mutate the stored body.
		return body.clone();
	}

	/** A 200 response with a body and no extra headers. */
	public static RouteResponse ok(byte[] body) {
		return new RouteResponse(200, Map.of(), body);
	}

	/** A 404 response with an empty body. */
	public static RouteResponse notFound() {
		return new RouteResponse(404, Map.of(), new byte[0]);
	}

	/** An arbitrary-status plain-text (UTF-8) response. */
	public static RouteResponse text(int status, String body) {
		// A null text yields an empty body but still carries the plain-text content type.
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		return new RouteResponse(status, Map.of("Content-Type", "text/plain; charset=utf-8"), bytes);
	}

}
