/*
 * Carries one domain change between nodes as a flat, Java-serializable object with one nullable
 * field per attribute any kind might need. Kind says which fields matter: the static factories
 * build one envelope per kind and fill only that kind's fields, leaving the rest null.
 * originNodeId stamps the sender, so the node that published a message can recognise it and skip
 * it.
 */
package mx.raldaro.runway.cluster;

import java.io.Serializable;

/**
 * The payload broadcast on the cluster events topic: a flattened, serializable image of one domain change.
 * Mutable POJO (Java Serializable) so Hazelcast can (de)serialize it on whatever node it lands.
 */
public class ClusterEventEnvelope implements Serializable {

    /**
     * Java serialization compares this value on both ends, so nodes built with different values
     * reject each other's envelopes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A receiver dispatches on this constant, so a new constant needs a matching replay branch on
     * every node before it is broadcast.
     */
    public enum Kind {
        SITE_CHANGED,
        SITE_PLUGIN_CONFIG_CHANGED,
        PAGE_CHANGED,
        CONTENT_CHANGED,
    }

    private Kind kind;
    private String siteId;

    // SITE_CHANGED
    private String siteChangedKind;   // SiteChangedEvent.Kind name
    /**
     * Set only for SITE_CHANGED; it is null for every other kind.
     */
    private String templateId;

    /**
     * Boxed so it can be null: envelopes that are not SITE_CHANGED, or that come from the plain
     * constructor, carry null, and readers should treat null as false.
     */
    private Boolean fromBackup;

    // SITE_PLUGIN_CONFIG_CHANGED
    private String pluginId;

    // PAGE_CHANGED
    private String slug;

    // CONTENT_CHANGED
    private String sourceKey;
    /**
     * The full constructor takes neither sourceKey nor contentId, so only contentChanged or the
     * setters fill them.
     */
    private String contentId;

    /** Hazelcast member UUID of the originating node; receivers skip their own messages. */
    private String originNodeId;

    /** Required for Java (de)serialization across members. */
    public ClusterEventEnvelope() {
    }

    /**
     * The full constructor leaves sourceKey, contentId and fromBackup null; callers that need
     * those values set them afterwards.
     */
    public ClusterEventEnvelope(Kind kind, String siteId, String siteChangedKind, String templateId,
                                String pluginId, String slug, String originNodeId) {
        this.kind = kind;
        this.siteId = siteId;
        this.siteChangedKind = siteChangedKind;
        this.templateId = templateId;
        this.pluginId = pluginId;
        this.slug = slug;
        this.originNodeId = originNodeId;
    }

    public static ClusterEventEnvelope siteChanged(String siteId, String kind, String templateId, String originNodeId) {
        // Delegates with fromBackup set to false, so this overload never marks a change as
        // restored from backup.
        return siteChanged(siteId, kind, templateId, false, originNodeId);
    }

    public static ClusterEventEnvelope siteChanged(String siteId, String kind, String templateId,
                                                   boolean fromBackup, String originNodeId) {
        ClusterEventEnvelope env = new ClusterEventEnvelope(Kind.SITE_CHANGED, siteId, kind, templateId,
                null, null, originNodeId);
        // Assigned after construction because the constructor has no fromBackup parameter;
        // autoboxing stores Boolean.TRUE or Boolean.FALSE, never null.
        env.setFromBackup(fromBackup);
        return env;
    }

    public static ClusterEventEnvelope sitePluginConfigChanged(String siteId, String pluginId, String originNodeId) {
        return new ClusterEventEnvelope(Kind.SITE_PLUGIN_CONFIG_CHANGED, siteId, null, null,
                pluginId, null, originNodeId);
    }

    public static ClusterEventEnvelope pageChanged(String siteId, String slug, String originNodeId) {
        // Only siteId and slug are filled, which is all a page change replays.
        return new ClusterEventEnvelope(Kind.PAGE_CHANGED, siteId, null, null, null, slug, originNodeId);
    }

    public static ClusterEventEnvelope contentChanged(String siteId, String sourceKey, String contentId, String originNodeId) {
        ClusterEventEnvelope env = new ClusterEventEnvelope(Kind.CONTENT_CHANGED, siteId, null, null,
                null, null, originNodeId);
        // sourceKey and contentId are set through setters because the shared constructor has no
        // slots for them.
        env.setSourceKey(sourceKey);
        env.setContentId(contentId);
        return env;
    }

    public Kind getKind() { return kind; }
    public void setKind(Kind kind) { this.kind = kind; }

    public String getSiteId() { return siteId; }
    public void setSiteId(String siteId) { this.siteId = siteId; }

    public String getSiteChangedKind() { return siteChangedKind; }
    public void setSiteChangedKind(String siteChangedKind) { this.siteChangedKind = siteChangedKind; }

    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }

    /**
     * This can return null, so callers should compare with Boolean.TRUE rather than unbox it.
     */
    public Boolean getFromBackup() { return fromBackup; }
    public void setFromBackup(Boolean fromBackup) { this.fromBackup = fromBackup; }

    public String getPluginId() { return pluginId; }
    public void setPluginId(String pluginId) { this.pluginId = pluginId; }

    public String getSlug() { return slug; }
    public void setSlug(String slug) { this.slug = slug; }

    public String getSourceKey() { return sourceKey; }
    public void setSourceKey(String sourceKey) { this.sourceKey = sourceKey; }

    public String getContentId() { return contentId; }
    public void setContentId(String contentId) { this.contentId = contentId; }

    public String getOriginNodeId() { return originNodeId; }
    public void setOriginNodeId(String originNodeId) { this.originNodeId = originNodeId; }
}
