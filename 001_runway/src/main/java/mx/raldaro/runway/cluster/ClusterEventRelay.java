package mx.raldaro.runway.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.Message;
import com.hazelcast.topic.MessageListener;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.UUID;

import mx.raldaro.runway.content.ContentChangedEvent;
import mx.raldaro.runway.event.ClusterReplay;
import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.page.PageChangedEvent;
import mx.raldaro.runway.plugin.SitePluginConfigChangedEvent;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.wizard.ActiveModeCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Relays domain events between cluster nodes over a Hazelcast {@link ITopic}:
 *
 * <ol>
 *   <li><b>Outbound</b> — {@code @EventListener} methods republish site, plugin-config, page and content change
 *       events onto the topic. They skip when {@link ClusterReplay} is active (a replayed inbound event must not be
 *       re-broadcast).</li>
 *   <li><b>Inbound</b> — a {@link MessageListener} decodes each {@link ClusterEventEnvelope} and replays the domain
 *       event locally inside {@link ClusterReplay} so the existing {@code @EventListener} handlers fire. Messages
 *       whose {@code originNodeId} is our own are skipped.</li>
 *   <li><b>Lifecycle</b> — {@link #subscribe()} ({@link PostConstruct}) registers the listener after the bean is
 *       constructed, and {@link #unsubscribe()} ({@link PreDestroy}) removes it on graceful shutdown.</li>
 * </ol>
 */
@Component
@ConditionalOnProperty(prefix = "runway.cluster", name = "enabled", havingValue = "true")
@Conditional(ActiveModeCondition.class)
public class ClusterEventRelay {

    private static final Logger log = LoggerFactory.getLogger(ClusterEventRelay.class);

    private final HazelcastInstance hz;
    private final ApplicationEventPublisher events;
    private final String eventsTopicName;
    private final String localNodeId;

    private ITopic<ClusterEventEnvelope> topic;
    private UUID subscriptionId;

    public ClusterEventRelay(HazelcastInstance hz, ApplicationEventPublisher events, RunwayClusterProperties props) {
        this.hz = hz;
        this.events = events;
        this.eventsTopicName = props.getEventsTopicName();
        // Read once. The same id is stamped on every outbound envelope and compared against
        // incoming ones to drop our own messages.
        this.localNodeId = hz.getLocalEndpoint().getUuid().toString();
    }

    /** Register the inbound listener once the bean is fully constructed. */
    @PostConstruct
    void subscribe() {
        this.topic = hz.getTopic(eventsTopicName);
        // The registration id is kept because removeMessageListener needs it at shutdown.
        this.subscriptionId = topic.addMessageListener(new TopicListener());
        log.info("Cluster event relay active: node={}, topic={}", localNodeId, eventsTopicName);
    }

    /** Detach from the topic on graceful shutdown (the HazelcastInstance shuts down after this bean). */
    @PreDestroy
    void unsubscribe() {
        // Either field is null if subscribe() never ran or failed before assigning. Skipping
        // avoids a second failure during shutdown.
        if (topic != null && subscriptionId != null) {
            topic.removeMessageListener(subscriptionId);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Outbound — local event -> cluster message
    // -----------------------------------------------------------------------------------------------------------------

    @EventListener
    @Order(KernelEventOrder.RELAY)
    public void onSiteChanged(SiteChangedEvent e) {
        // Replayed inbound events are published inside ClusterReplay. Without this check, every
        // node would re-broadcast every message it received, and messages would circulate
        // endlessly between nodes.
        if (ClusterReplay.active()) return;
        topic.publish(ClusterEventEnvelope.siteChanged(
                e.siteId(), e.kind().name(), e.templateId(), e.fromBackup(), localNodeId));
    }

    @EventListener
    @Order(KernelEventOrder.RELAY)
    public void onSitePluginConfigChanged(SitePluginConfigChangedEvent e) {
        if (ClusterReplay.active()) return;
        topic.publish(ClusterEventEnvelope.sitePluginConfigChanged(e.siteId(), e.pluginId(), localNodeId));
    }

    @EventListener
    @Order(KernelEventOrder.RELAY)
    public void onPageChanged(PageChangedEvent e) {
        if (ClusterReplay.active()) return;
        topic.publish(ClusterEventEnvelope.pageChanged(e.siteId(), e.slug(), localNodeId));
    }

    @EventListener
    @Order(KernelEventOrder.RELAY)
    public void onContentChanged(ContentChangedEvent e) {
        if (ClusterReplay.active()) return;
        topic.publish(ClusterEventEnvelope.contentChanged(e.siteId(), e.sourceKey(), e.id(), localNodeId));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Inbound — cluster message -> local event replay
    // -----------------------------------------------------------------------------------------------------------------

    /** Thin trampoline so the listener registration and the replay logic both stay inside this one component. */
    private final class TopicListener implements MessageListener<ClusterEventEnvelope> {
        /**
         * Runs on the Hazelcast delivery thread, so the replayed local handlers run on that thread
         * too.
         */
        @Override
        public void onMessage(Message<ClusterEventEnvelope> message) {
            handleClusterMessage(message.getMessageObject());
        }
    }

    /** Decode a broadcast envelope and replay the corresponding local domain event. */
    void handleClusterMessage(ClusterEventEnvelope env) {
        // The topic also delivers to the publishing node. Its local listeners already saw the
        // original event, so replaying would run them twice.
        if (localNodeId.equals(env.getOriginNodeId())) {
            return; // our own publish — local listeners already handled it
        }
        try {
            // Marks the replay so the outbound listeners in this class skip re-publishing it.
            ClusterReplay.run(() -> replay(env));
        } catch (RuntimeException ex) {
            // A malformed envelope (e.g. an unknown enum) must never kill the listener thread.
            log.warn("Dropping malformed cluster event {} from node {}: {}",
                    env.getKind(), env.getOriginNodeId(), ex.toString());
        }
    }

    private void replay(ClusterEventEnvelope env) {
        // A null kind throws NullPointerException, and the caller catches it as a malformed
        // message. Kinds with no case fall through and publish nothing.
        switch (env.getKind()) {
            case SITE_CHANGED -> events.publishEvent(new SiteChangedEvent(
                    env.getSiteId(),
                    SiteChangedEvent.Kind.valueOf(env.getSiteChangedKind()),
                    env.getTemplateId(),
                    Boolean.TRUE.equals(env.getFromBackup())));
            case SITE_PLUGIN_CONFIG_CHANGED -> events.publishEvent(
                    new SitePluginConfigChangedEvent(env.getSiteId(), env.getPluginId()));
            case PAGE_CHANGED -> events.publishEvent(new PageChangedEvent(env.getSiteId(), env.getSlug()));
            case CONTENT_CHANGED -> events.publishEvent(
                    new ContentChangedEvent(env.getSiteId(), env.getSourceKey(), env.getContentId()));
        }
    }

    /** The local Hazelcast member UUID (the same id stamped as {@code originNodeId} on outgoing messages). */
    String localNodeId() {
        return localNodeId;
    }
}
