package mx.raldaro.runway.site;

import java.util.Objects;

/**
 * Published when a site's control-plane state changes, so derived caches (the resolver's host
 * index, per-site config caches) can refresh their copies.
 * <p>
 * {@code fromBackup} marks a {@link Kind#CREATED} event that was produced by restoring a backup
 * rather than a fresh create; a listener that does not care must ignore it.
 *
 * @param siteId the affected site
 * @param kind   the kind of change
 * @param templateId id of the template to seed the new site with, or {@code null} for none
 * @param fromBackup {@code true} only for a {@link Kind#CREATED} produced by a backup restore
 */
public record SiteChangedEvent(String siteId, Kind kind, String templateId, boolean fromBackup) {

    /** The control-plane change a site underwent. */
    public enum Kind {
        /** The site was created. */
        CREATED,
        /** The site's settings (name, locales, hosts, maintenance or editorial level) were updated. */
        UPDATED,
        /** The site was suspended. */
        SUSPENDED,
        /** The site was resumed. */
        RESUMED,
        /** The site's folder was removed from storage. */
        DELETED,
        /** The site was restored. */
        RESTORED;
    }

    /**
     * Only siteId and kind are required, so a missing id or kind fails when the event is built
     * rather than inside a listener; templateId may stay null.
     */
    public SiteChangedEvent {
        Objects.requireNonNull(siteId, "siteId");
        Objects.requireNonNull(kind, "kind");
    }

    /** Convenience for events that are not a backup restore — {@code fromBackup} defaults to {@code false}. */
    public SiteChangedEvent(String siteId, Kind kind, String templateId) {
        this(siteId, kind, templateId, false);
    }

    /** Convenience for events that carry no template — every listener that only cares the site changed. */
    public SiteChangedEvent(String siteId, Kind kind) {
        this(siteId, kind, null, false);
    }

    /** A {@link Kind#CREATED} for a site being restored from backup, with no template to seed. */
    public static SiteChangedEvent createdFromBackup(String siteId) {
        // This is the only factory that sets fromBackup, and it always pairs it with CREATED and
        // no template.
        return new SiteChangedEvent(siteId, Kind.CREATED, null, true);
    }

    /**
     * Whether the change replaced or removed the whole site.
     */
    public boolean isWholesaleReplacement() {
        // Only DELETED and RESTORED count. A CREATED from a backup restore does not, so listeners
        // keyed on this method ignore it.
        return kind == Kind.DELETED || kind == Kind.RESTORED;
    }
}
