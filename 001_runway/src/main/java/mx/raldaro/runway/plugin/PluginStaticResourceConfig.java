package mx.raldaro.runway.plugin;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Serves each loaded plugin's {@code static/} directory out of its install dir, mapped to
 * {@code /__plugin/<id>/static/**}.
 * <p>
 * The files are served with the configured Cache-Control ({@code runway.http-cache.plugin-assets}),
 * last-modified is off, and a content-hash ETag is the validator. A declaration that is not a
 * Cache-Control value this class understands is ignored with a WARN in favour of a default.
 */
@org.springframework.context.annotation.Configuration(proxyBeanMethods = false)
public class PluginStaticResourceConfig implements WebMvcConfigurer {

	private static final Logger log =
			org.slf4j.LoggerFactory.getLogger(PluginStaticResourceConfig.class);

	private final PluginRuntime runtime;
	private final mx.raldaro.runway.web.RunwayHttpCacheProperties httpCache;
	/** Content fingerprint per resource (URI, length, last-modified) — hashed once, then reused. */
	private final java.util.Map<String, String> etags = new java.util.concurrent.ConcurrentHashMap<>();

	public PluginStaticResourceConfig(
			org.springframework.beans.factory.ObjectProvider<PluginRuntime> runtimeProvider,
			org.springframework.beans.factory.ObjectProvider<mx.raldaro.runway.web.RunwayHttpCacheProperties>
					httpCacheProvider) {
		// Without a PluginRuntime bean an empty runtime is used, so no plugin handlers are
		// registered.
		this.runtime = runtimeProvider.getIfAvailable(
				() -> PluginRuntime.empty(PluginStaticResourceConfig.class.getClassLoader()));
		this.httpCache = httpCacheProvider.getIfAvailable(
				mx.raldaro.runway.web.RunwayHttpCacheProperties::new);
	}

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		// With no plugins loaded, no handler is added and the registry order is left alone.
		if (runtime.loaded().isEmpty()) {
			return;
		}
		CacheControl cacheControl = cacheControl(httpCache.pluginAssetsOrDefault());
		// Highest precedence, so plugin asset handlers are consulted before other resource handlers.
		registry.setOrder(Integer.MIN_VALUE);
		for (LoadedPlugin plugin : runtime.loaded()) {
			// Normalizing removes "." and ".." segments before the path becomes a resource
			// location.
			Path staticDir = plugin.installDir().resolve("static").toAbsolutePath().normalize();
			// A directory location must end in "/" for resources to resolve beneath it.
			String location = staticDir.toUri().toString();
			if (!location.endsWith("/")) {
				location = location + "/";
			}
			registry.addResourceHandler("/__plugin/" + plugin.id() + "/static/**")
					.addResourceLocations(location)
					.setCacheControl(cacheControl)
					.setUseLastModified(false)
					.setEtagGenerator(this::etag);
		}
	}

	/**
	 * Content-fingerprint ETag, memoized per URI, length and last-modified time; {@code null} when the
	 * resource cannot be read.
	 */
	String etag(org.springframework.core.io.Resource resource) {
		try {
			// Length and modification time are part of the key, so a replaced file is hashed
			// again; the old entry stays in the map.
			String key = resource.getURI() + "|" + resource.contentLength() + "|" + resource.lastModified();
			// A hash failure throws out of computeIfAbsent, so nothing is cached and that response
			// carries no ETag.
			return etags.computeIfAbsent(key, k -> hash(resource));
		} catch (java.io.IOException | RuntimeException e) {
			return null;
		}
	}

	private static String hash(org.springframework.core.io.Resource resource) {
		try (java.io.InputStream in = resource.getInputStream()) {
			java.security.MessageDigest digest =
					java.security.MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream; it never returns 0 here because the buffer is
			// never empty.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				digest.update(buffer, 0, n);
			}
			// The first 16 bytes of the SHA-256 digest, hex-encoded.
			return java.util.HexFormat.of().formatHex(digest.digest(), 0, 16);
		} catch (java.io.IOException | java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException("cannot hash " + resource.getDescription(), e);
		}
	}

	/**
	 * Strict parse of the declared Cache-Control: any directive outside the supported set, a malformed
	 * value, or {@code no-cache} combined with {@code no-store}/{@code max-age} rejects the whole value,
	 * and {@code public, max-age=3600} is used instead.
	 */
	static CacheControl cacheControl(String value) {
		CacheControl parsed = parse(value);
		if (parsed != null) {
			return parsed;
		}
		log.warn("runway.http-cache.plugin-assets '{}' is not a Cache-Control value Runway can apply"
				+ " to plugin files; using public, max-age=3600", value);
		// This literal always parses, so the fallback is never null.
		return parse("public, max-age=3600");
	}

	private static CacheControl parse(String value) {
		CacheControl base = null;
		java.util.List<java.util.function.UnaryOperator<CacheControl>> modifiers = new java.util.ArrayList<>();
		boolean noCache = false;
		try {
			for (String raw : value.split(",")) {
				String directive = raw.strip().toLowerCase(java.util.Locale.ROOT);
				if (directive.isEmpty()) {
					continue;
				}
				int eq = directive.indexOf('=');
				String name = eq < 0 ? directive : directive.substring(0, eq).strip();
				// A negative or non-numeric value throws NumberFormatException, an
				// IllegalArgumentException caught below. A value on a directive that takes none,
				// such as "public=5", is parsed and then ignored.
				java.time.Duration seconds = eq < 0 ? null : java.time.Duration.ofSeconds(
						Long.parseUnsignedLong(directive.substring(eq + 1).strip()));
				switch (name) {
					case "no-store" -> base = CacheControl.noStore();
					// no-store wins in either order: it replaces a max-age base, and a later
					// max-age leaves it in place.
					case "max-age" -> { if (base == null) { base = CacheControl.maxAge(required(seconds)); } }
					case "no-cache" -> noCache = true;
					case "public" -> modifiers.add(CacheControl::cachePublic);
					case "private" -> modifiers.add(CacheControl::cachePrivate);
					case "must-revalidate" -> modifiers.add(CacheControl::mustRevalidate);
					case "proxy-revalidate" -> modifiers.add(CacheControl::proxyRevalidate);
					case "no-transform" -> modifiers.add(CacheControl::noTransform);
					case "immutable" -> modifiers.add(CacheControl::immutable);
					case "s-maxage" -> { java.time.Duration d = required(seconds); modifiers.add(cc -> cc.sMaxAge(d)); }
					case "stale-while-revalidate" -> {
						java.time.Duration d = required(seconds); modifiers.add(cc -> cc.staleWhileRevalidate(d)); }
					case "stale-if-error" -> {
						java.time.Duration d = required(seconds); modifiers.add(cc -> cc.staleIfError(d)); }
					default -> { return null; }   // unsupported directive: reject the whole value
				}
			}
		} catch (IllegalArgumentException e) {
			return null;                          // malformed directive
		}
		// Example: "no-cache, must-revalidate" becomes a no-cache base with must-revalidate added;
		// "private" alone has no base and is rejected.
		if (base == null) {
			if (!noCache) {
				return null;                      // no base directive
			}
			base = CacheControl.noCache();
		} else if (noCache) {
			return null;                          // no-cache combined with no-store or max-age
		}
		// Modifiers are applied in the order declared, all on top of the single base.
		for (java.util.function.UnaryOperator<CacheControl> modifier : modifiers) {
			base = modifier.apply(base);
		}
		return base;
	}

	private static java.time.Duration required(java.time.Duration seconds) {
		if (seconds == null) {
			throw new IllegalArgumentException("missing seconds");
		}
		return seconds;
	}
}
