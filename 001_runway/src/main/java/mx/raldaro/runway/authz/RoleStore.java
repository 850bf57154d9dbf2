package mx.raldaro.runway.authz;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StoreCache;
import mx.raldaro.runway.storage.YamlStore;

import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Owns the application and per-site role files and loads each into a validated, cached {@link RoleGraph}.
 *
 * <ul>
 *   <li><b>Application roles</b> — {@code app-roles.yml} in the external config directory.</li>
 *   <li><b>Site roles</b> — {@code roles.yml} in each site's directory.</li>
 * </ul>
 */
@Component
public class RoleStore {

	private static final String APP_FILE = "app-roles.yml";
	private static final String SITE_FILE = "roles.yml";

	private static final String APP_SCOPE = "app";

	private final StorageLayout layout;
	private final YamlStore yaml;
	/** Role graphs per scope ({@link #APP_SCOPE} or {@code site|<id>}). */
	private final StoreCache<String, RoleGraph> graphs = new StoreCache<>(512L);

	public RoleStore(final StorageLayout layout, final YamlStore yaml) {
		this.layout = Objects.requireNonNull(layout, "layout");
		this.yaml = Objects.requireNonNull(yaml, "yaml");
	}

	/** The validated application role graph (empty if the file is absent). */
	public RoleGraph appRoles() {
		// Loaded lazily per scope; invalidate forces the next call to re-read the file.
		return graphs.get(APP_SCOPE, k -> RoleGraph.of(read(appFile())));
	}

	/** The validated role graph for one site (empty if the site defines no roles). */
	public RoleGraph siteRoles(final String siteId) {
		// The "site|" prefix keeps site keys apart from the app scope; a site with id "app" is
		// keyed "site|app".
		return graphs.get(siteScope(siteId), k -> RoleGraph.of(read(siteFile(siteId))));
	}

	/** Raw application role list. */
	public List<Role> appRoleList() {
		// Raw lists skip the cache and validation and re-read the file on every call.
		return read(appFile());
	}

	/** Raw role list for one site. */
	public List<Role> siteRoleList(final String siteId) {
		return read(siteFile(siteId));
	}

	/** Persist application roles, validating first (a reserved key or cycle fails here), then refresh the cache. */
	public void saveAppRoles(final List<Role> roles) {
		// Validation runs before the write, so an invalid list never reaches disk; the graph built
		// here is discarded.
		RoleGraph.of(roles);
		write(appFile(), roles);
		// Invalidated only after a successful write; a failed write leaves the cached graph in
		// place.
		graphs.invalidate(APP_SCOPE);
	}

	/** Persist one site's roles, validating first, then refresh that site's cached graph. */
	public void saveSiteRoles(final String siteId, final List<Role> roles) {
		RoleGraph.of(roles);
		write(siteFile(siteId), roles);
		graphs.invalidate(siteScope(siteId));
	}

	/** Drop a site's cached role graph so the next access reloads it. */
	public void evictSite(final String siteId) {
		graphs.invalidate(siteScope(siteId));
	}

	/**
	 * Drops a site's cached role graph when the site is replaced wholesale
	 * ({@link SiteChangedEvent#isWholesaleReplacement()}); other changes keep the cache.
	 */
	@EventListener
	@Order(KernelEventOrder.STORES)
	public void onSiteChanged(final SiteChangedEvent event) {
		// Other site changes keep the cached graph; only a wholesale replacement can swap the
		// roles file underneath it.
		if (event.isWholesaleReplacement()) evictSite(event.siteId());
	}

	// ---------------------------------------------------------------------------------------------------------------
	// I/O
	// ---------------------------------------------------------------------------------------------------------------

	private List<Role> read(final Path file) {
		try {
			// An empty result from the store reads as a role file with no roles.
			return yaml.read(file, RoleFile.class).orElseGet(RoleFile::empty).roles();
		} catch (final IOException e) {
			// Rethrown unchecked so the cache loader lambdas can call this.
			throw new UncheckedIOException("reading role file " + file, e);
		}
	}

	private void write(final Path file, final List<Role> roles) {
		try {
			yaml.write(file, new RoleFile(roles));
		} catch (final IOException e) {
			throw new UncheckedIOException("writing role file " + file, e);
		}
	}

	private Path appFile() {
		return layout.external().resolve(APP_FILE);
	}

	private Path siteFile(final String siteId) {
		return layout.siteDir(siteId).resolve(SITE_FILE);
	}

	private static String siteScope(final String siteId) {
		return "site|" + siteId;
	}
}
