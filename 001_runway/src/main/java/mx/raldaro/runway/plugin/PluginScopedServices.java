package mx.raldaro.runway.plugin;

import java.lang.reflect.Member;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mx.raldaro.runway.content.ContentChangesImpl;
import mx.raldaro.runway.content.ContentSourceRegistry;
import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.plugin.spi.PluginSettingsImpl;
import mx.raldaro.runway.plugin.spi.PluginSiteFilesImpl;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.service.ContentChanges;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.PluginSiteFiles;
import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.beans.factory.InjectionPoint;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Configuration;

/**
 * Factories for the plugin-scoped services ({@link PluginSettings}, {@link PluginSiteFiles},
 * {@link ContentChanges} and {@link PluginInfo}).
 * <p>
 * Each factory identifies its plugin from the injection point's declaring class
 * ({@link PluginOwnership}) and fails fast on anything it cannot attribute to exactly one plugin.
 * Instances are cached per plugin id.
 */
@Configuration(proxyBeanMethods = false)
public class PluginScopedServices {

	/**
	 * Only the exception type is logged by savedApp, so this logger never receives a settings
	 * file's content.
	 */
	private static final org.slf4j.Logger log =
			org.slf4j.LoggerFactory.getLogger(PluginScopedServices.class);

	private final PluginOwnership ownership;
	private final SitePluginConfigService siteConfig;
	private final SecretCipher cipher;
	private final StorageLayout layout;
	private final long siteFilesMaxBytes;
	private final org.springframework.core.env.Environment environment;

	/**
	 * One cache per service type, keyed by plugin id; nothing in this class removes an entry.
	 */
	private final Map<String, PluginSettings> settings = new ConcurrentHashMap<>();
	private final Map<String, PluginSiteFiles> siteFiles = new ConcurrentHashMap<>();
	private final Map<String, PluginInfo> infos = new ConcurrentHashMap<>();
	private final Map<String, ContentChanges> contentChanges = new ConcurrentHashMap<>();

	/** Production wiring. */
	@Autowired
	public PluginScopedServices(PluginOwnership ownership, SitePluginConfigService siteConfig,
			SecretCipher cipher, StorageLayout layout,
			@org.springframework.beans.factory.annotation.Value(
					"${runway.plugins.site-files.max-write-bytes:16777216}") long siteFilesMaxBytes,
			org.springframework.core.env.Environment environment) {
		this.ownership = ownership;
		this.siteConfig = siteConfig;
		this.cipher = cipher;
		this.layout = layout;
		this.siteFilesMaxBytes = siteFilesMaxBytes;
		this.environment = environment;
	}

	/** Test seam: wiring without an {@code Environment}. */
	public PluginScopedServices(PluginOwnership ownership, SitePluginConfigService siteConfig,
			SecretCipher cipher, StorageLayout layout, long siteFilesMaxBytes) {
		// With no Environment, every environment lookup made by pluginSettings resolves to null.
		this(ownership, siteConfig, cipher, layout, siteFilesMaxBytes, null);
	}

	/** Test seam: wiring without a storage layout (16 MiB site-file ceiling). */
	public PluginScopedServices(PluginOwnership ownership, SitePluginConfigService siteConfig,
			SecretCipher cipher) {
		// The same ceiling as the property default. With no layout, saved settings read as null and
		// pluginSiteFiles throws.
		this(ownership, siteConfig, cipher, null, PluginSiteFilesImpl.DEFAULT_MAX_WRITE_BYTES);
	}

	/**
	 * Prototype scope makes Spring call the factory for every injection, each time with that
	 * injection point. The per-id maps then hand every injection for one plugin the same instance.
	 */
	@org.springframework.context.annotation.Bean
	@org.springframework.context.annotation.Scope("prototype")
	public PluginSettings pluginSettings(InjectionPoint injectionPoint) {
		// Ownership is checked before the cache lookup, so a refused injection point never creates
		// or reaches a cached instance.
		LoadedPlugin plugin = owner(injectionPoint, PluginSettings.class,
			"kernel code reads per-site plugin settings through SitePluginConfigService");
		// Cached per plugin id, so every injection for one plugin shares one instance.
		return settings.computeIfAbsent(plugin.id(), id ->
				new PluginSettingsImpl(id, plugin.descriptor().siteSettings(),
						plugin.descriptor().settings(),
						key -> environment == null ? null : environment.getProperty(key),
						key -> savedApp(id, key),
						siteConfig, cipher));
	}

	/** The yaml settings file's value for {@code key}, or {@code null} (nothing saved, or unreadable). */
	private String savedApp(String pluginId, String key) {
		// With no layout there is no settings file to read, so every key reads as unset.
		if (layout == null) {
			return null;
		}
		try {
			// The file is read again on every call, not cached here.
			return PluginSettingsService.saved(layout, pluginId).get(key);
		} catch (RuntimeException e) {
			// Only the exception type is logged, never its message, which may quote the file's content.
			log.warn("plugin '{}': its saved settings file could not be read ({})",
					pluginId, e.getClass().getSimpleName());
			return null;
		}
	}

	@org.springframework.context.annotation.Bean
	@org.springframework.context.annotation.Scope("prototype")
	public PluginSiteFiles pluginSiteFiles(InjectionPoint injectionPoint) {
		LoadedPlugin plugin = owner(injectionPoint, PluginSiteFiles.class,
			"kernel code reaches a site's files through SiteFileStore");
		// This check comes after the ownership check, so an unattributable class still gets the
		// ownership error.
		if (layout == null) {
			throw new IllegalStateException("PluginSiteFiles is not available: no storage layout configured");
		}
		return siteFiles.computeIfAbsent(plugin.id(),
				id -> new PluginSiteFilesImpl(id, layout, siteFilesMaxBytes));
	}

	@org.springframework.context.annotation.Bean
	@org.springframework.context.annotation.Scope("prototype")
	public ContentChanges contentChanges(InjectionPoint injectionPoint,
			ApplicationEventPublisher events,
			org.springframework.beans.factory.ObjectProvider<ContentSourceRegistry> registry) {
		LoadedPlugin plugin = owner(injectionPoint, ContentChanges.class,
			"kernel code publishes ContentChangedEvent through its ApplicationEventPublisher");
		// Only the first injection's publisher and registry provider are captured; later
		// injections for the same plugin get that instance and their arguments go unused.
		return contentChanges.computeIfAbsent(plugin.id(),
				id -> new ContentChangesImpl(id, registry::getObject, ownership::pluginIdOf, events));
	}

	@org.springframework.context.annotation.Bean
	@org.springframework.context.annotation.Scope("prototype")
	public PluginInfo pluginInfo(InjectionPoint injectionPoint) {
		LoadedPlugin plugin = owner(injectionPoint, PluginInfo.class,
			"kernel code reads loaded plugins through RunningPlugins");
		// The version and install dir are taken once, from the first injection for this plugin id.
		return infos.computeIfAbsent(plugin.id(), id -> infoOf(plugin));
	}

	/** What {@link PluginInfo} resolves to for {@code plugin}: its id, version and install dir. */
	static PluginInfo infoOf(LoadedPlugin plugin) {
		return new PluginInfo(plugin.id(), plugin.descriptor().version(), plugin.installDir());
	}

	/**
	 * Resolve the plugin a service is being built for from the declaring class of the injection
	 * point's member. A class from a plugin's own jar resolves to that plugin; a library class or a
	 * class outside any plugin is refused with an {@link IllegalStateException}.
	 */
	private LoadedPlugin owner(InjectionPoint injectionPoint, Class<?> service,
			String kernelAlternative) {
		Member member = injectionPoint.getMember();
		Class<?> site = member.getDeclaringClass();
		PluginOwnership.Owner owner = ownership.ownerOf(site);
		// The switch covers every kind; only PLUGIN yields a result, the others always throw.
		return switch (owner.kind()) {
			case PLUGIN -> owner.plugin();
			case LIBRARY -> throw new IllegalStateException(
				service.getSimpleName() + " is plugin-scoped, but " + site.getName()
				+ " is loaded from a lib/ jar (bundled by plugin '" + owner.plugin().id()
				+ "'). Library classes are shared by every plugin that bundles them, so they cannot be"
				+ " bound to one: inject " + service.getSimpleName()
				+ " into a class from the plugin's own jar and pass it on.");
			case NONE -> throw new IllegalStateException(
				service.getSimpleName() + " is plugin-scoped and can only be injected into a class from"
				+ " a plugin's own jar; " + site.getName() + " is not one (" + kernelAlternative + ").");
		};
	}
}
