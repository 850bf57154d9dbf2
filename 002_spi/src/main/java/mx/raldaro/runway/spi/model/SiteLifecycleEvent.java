package mx.raldaro.runway.spi.model;

import java.util.Objects;

/**
 * A site's existence changed.
 *
 * <p>Plugins that keep their own per-site state (stores, job watermarks, caches) should reconcile on a
 * {@linkplain #wholesale() wholesale} event.
 */
public record SiteLifecycleEvent(String siteId, Kind kind, boolean fromBackup, boolean local) {

	/**
	 * The occasion for the change.
	 * <ul>
	 * <li>{@code CREATED}   — a new site exists.</li>
	 * <li>{@code UPDATED}   — an existing site's settings changed.</li>
	 * <li>{@code SUSPENDED} — the site was suspended.</li>
	 * <li>{@code RESUMED}   — a suspended site is active again.</li>
	 * <li>{@code DELETED}   — the site is gone.</li>
	 * <li>{@code RESTORED}  — the site was restored.</li>
	 * </ul>
	 */
	public enum Kind { CREATED, UPDATED, SUSPENDED, RESUMED, DELETED, RESTORED }

	/**
	 * @param siteId id of the affected site
	 * @param kind the occasion
	 * @param fromBackup {@code true} when the change comes from a backup restore
	 * @param local {@code true} when the change was carried out on this node
	 */
	public SiteLifecycleEvent {
		// Only siteId and kind are checked. fromBackup is not tied to RESTORED, and any kind may
		// carry either flag value.
		Objects.requireNonNull(siteId, "siteId");
		Objects.requireNonNull(kind, "kind");
	}

	/** {@code true} for {@code DELETED} and {@code RESTORED} events. */
	public boolean wholesale() {
		// Every other kind returns false, including CREATED and SUSPENDED.
		return kind == Kind.DELETED || kind == Kind.RESTORED;
	}

}
