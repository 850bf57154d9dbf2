package mx.raldaro.runway.spi.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * A plugin route request.
 *
 * <p>{@code form} carries parsed form fields as a read-only multi-map (empty when none were given);
 * {@code clientIp} is the caller address (null when unknown or blank); {@code origin} is the scheme+host
 * the request arrived on (eg {@code https://example.com}, empty when not given).
 */
public record RouteRequest(
		SiteView site,
		Locale locale,
		String method,
		String path,
		Map<String, List<String>> query,
		Map<String, String> headers,
		byte[] body,
		Map<String, List<String>> form,
		String clientIp,
		String origin) {

	public RouteRequest {
		Objects.requireNonNull(site, "site");
		Objects.requireNonNull(locale, "locale");
		Objects.requireNonNull(method, "method");
		Objects.requireNonNull(path, "path");
		query = copyParams(query, "query key");
		headers = copyHeaders(headers);
		// A null body becomes an empty array. A non-null body is cloned so later changes to the
		// caller's array cannot reach this record.
		body = body == null ? new byte[0] : body.clone();
		form = copyParams(form, "form key");
		// Blank addresses collapse to null, so callers check for null only. The empty-string case
		// never reaches them.
		clientIp = clientIp == null || clientIp.isBlank() ? null : clientIp;
		origin = origin == null ? "" : origin;
	}

	/** Convenience constructor without form fields, client address or origin. */
	public RouteRequest(SiteView site, Locale locale, String method, String path,
			Map<String, List<String>> query, Map<String, String> headers, byte[] body) {
		this(site, locale, method, path, query, headers, body, null, null, null);
	}

	/** The first value for a named parameter (query, else form field); empty when absent. */
	public Optional<String> param(String name) {
		Objects.requireNonNull(name, "name");
		List<String> values = query.get(name);
		// An empty query list falls through to the form, just like a missing key. A query value
		// always wins over a form value of the same name.
		if ((values == null || values.isEmpty())) {
			values = form.get(name);
		}
		// Null elements were filtered out at construction, so get(0) is non-null here.
		return values == null || values.isEmpty() ? Optional.empty() : Optional.ofNullable(values.get(0));
	}

	/** Null/empty-safe copy of a multi-valued parameter map (skips null values; null keys are rejected). */
	private static Map<String, List<String>> copyParams(Map<String, List<String>> params, String what) {
		if (params == null || params.isEmpty()) {
			return Map.of();
		}
		Map<String, List<String>> copy = new LinkedHashMap<>();
		// A null key throws with the message "query key" or "form key". A null value list becomes
		// an empty list, and null elements are dropped.
		params.forEach((key, values) -> copy.put(Objects.requireNonNull(key, what),
				values == null ? List.<String>of() : values.stream().filter(Objects::nonNull).toList()));
		return Collections.unmodifiableMap(copy);
	}

	private static Map<String, String> copyHeaders(Map<String, String> headers) {
		if (headers == null || headers.isEmpty()) {
			return Map.of();
		}
		// Lookups ignore case, so get("Content-Type") finds a header stored as "content-type".
		TreeMap<String, String> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		headers.forEach((name, value) -> {
			if (name != null && value != null) {
				// Names are stored lowercased. When two names differ only in case, the first one
				// the source map iterates wins. Null names and null values are skipped.
				copy.putIfAbsent(name.toLowerCase(Locale.ROOT), value);
			}
		});
		return Collections.unmodifiableMap(copy);
	}

	@Override
	public byte[] body() {
		// Each call returns a fresh copy, so callers cannot mutate the stored body.
		return body.clone();
	}

}
