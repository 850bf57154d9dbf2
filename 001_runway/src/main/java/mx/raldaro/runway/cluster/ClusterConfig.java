/*
 * Chooses and starts the node's Hazelcast instance from the runway.cluster properties, then
 * exposes a Spring Session repository over a shared sessions map on it. The hazelcastInstance bean
 * branches on topology: a client that connects to external members, or an embedded member that
 * joins peers by exactly one discovery strategy. Only the embedded member registers the sessions
 * map config, and it must do so before the member starts. The sessionRepository bean looks up that
 * same map by name and pairs it with the session TTL.
 */
package mx.raldaro.runway.cluster;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import mx.raldaro.runway.wizard.ActiveModeCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.MapSession;
import org.springframework.session.SessionRepository;
import org.springframework.session.config.annotation.web.http.EnableSpringHttpSession;

/**
 * The beans are built only when runway.cluster.enabled is exactly "true" and ActiveModeCondition
 * also matches; otherwise neither the instance nor the session repository exists.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "runway.cluster", name = "enabled", havingValue = "true")
@Conditional(ActiveModeCondition.class)
@EnableConfigurationProperties(RunwayClusterProperties.class)
@EnableSpringHttpSession
public class ClusterConfig {

    private static final Logger log = LoggerFactory.getLogger(ClusterConfig.class);

    /**
     * Resolve the topology and build/join the node. {@code destroyMethod = "shutdown"} makes the node leave the
     * cluster on context close. {@link ClusterEventRelay} depends on this bean, so the relay's {@code @PreDestroy}
     * unsubscribes before the instance shuts down.
     */
    @Bean(destroyMethod = "shutdown")
    public HazelcastInstance hazelcastInstance(RunwayClusterProperties props) {
        // Only CLIENT_SERVER selects the client; any other topology value falls through to an
        // embedded member.
        return props.getTopology() == RunwayClusterProperties.Topology.CLIENT_SERVER
                ? buildClient(props)
                : buildEmbedded(props);
    }

    /**
     * The whole Config is assembled before Hazelcast.newHazelcastInstance, because a member's
     * network and map settings are read when it starts.
     */
    private HazelcastInstance buildEmbedded(RunwayClusterProperties props) {
        RunwayClusterProperties.Embedded embedded = props.getEmbedded();

        // Nodes join only members and clients that carry the same cluster name.
        Config config = new Config().setClusterName(props.getClusterName());

        // With auto-increment on, a taken port makes the member try the following ports rather
        // than fail.
        NetworkConfig network = config.getNetworkConfig()
                .setPort(embedded.getPort())
                .setPortAutoIncrement(embedded.isPortAutoIncrement());

        JoinConfig join = network.getJoin();
        // Disable all strategies first, then enable exactly the configured one.
        join.getAutoDetectionConfig().setEnabled(false);
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(false);

        // The discovery value must match exactly, so "TCP-IP" or "Multicast" reaches the default
        // branch and stops startup with an IllegalArgumentException.
        switch (embedded.getDiscovery()) {
            case "tcp-ip" -> {
                join.getTcpIpConfig().setEnabled(true);
                // Each configured member address is added to the TCP/IP list; an empty list adds
                // none.
                embedded.getMembers().forEach(join.getTcpIpConfig()::addMember);
            }
            // Multicast only reaches members on the same broadcast domain.
            case "multicast" -> join.getMulticastConfig().setEnabled(true);
            default -> throw new IllegalArgumentException("Unknown runway.cluster.embedded.discovery '"
                    + embedded.getDiscovery() + "' (expected 'tcp-ip' or 'multicast')");
        }

        // The map config is keyed by the sessions map name, so it applies to the map that
        // sessionRepository later opens with the same name.
        config.addMapConfig(sessionsMapConfig(props));

        log.info("Starting embedded Hazelcast member: cluster='{}', discovery={}, port={} (session TTL {})",
                props.getClusterName(), embedded.getDiscovery(), embedded.getPort(), props.getSessionTtl());
        return Hazelcast.newHazelcastInstance(config);
    }

    private HazelcastInstance buildClient(RunwayClusterProperties props) {
        RunwayClusterProperties.Client client = props.getClient();
        // This fails at context startup with a clear message instead of starting a client that has
        // no address to connect to.
        if (client.getAddresses().isEmpty()) {
            throw new IllegalStateException(
                    "runway.cluster.topology=CLIENT_SERVER requires runway.cluster.client.addresses to be non-empty");
        }

        ClientConfig config = new ClientConfig().setClusterName(props.getClusterName());
        // Smart routing lets the client talk to the member that owns each key instead of sending
        // every call through one connection.
        config.getNetworkConfig().setSmartRouting(client.isSmartRouting());
        client.getAddresses().forEach(address -> config.getNetworkConfig().addAddress(address));

        log.info("Starting Hazelcast client: cluster='{}', addresses={} (session TTL {})",
                props.getClusterName(), client.getAddresses(), props.getSessionTtl());
        return HazelcastClient.newHazelcastClient(config);
    }

    /** Session map with idle eviction set to the session TTL (at least 60 seconds). */
    private MapConfig sessionsMapConfig(RunwayClusterProperties props) {
        // The session TTL is turned into an idle timeout of at least 60 seconds: a 30-minute TTL
        // gives 1800, and a 10-second TTL gives 60.
        long ttlSeconds = Math.max(60, props.getSessionTtl().toSeconds());
        // The cast is clamped so that a very large TTL becomes Integer.MAX_VALUE and does not wrap
        // to a negative value.
        return new MapConfig(props.getSessionsMapName())
                .setMaxIdleSeconds((int) Math.min(ttlSeconds, Integer.MAX_VALUE));
    }

    /** The Hazelcast-backed Spring Session repository over the shared sessions map. */
    @Bean
    public SessionRepository<MapSession> sessionRepository(HazelcastInstance hazelcast, RunwayClusterProperties props) {
        // Every node that opens this map name shares the same session entries, so a session
        // created on one node can be read on another.
        IMap<String, MapSession> sessions = hazelcast.getMap(props.getSessionsMapName());
        return new HazelcastSessionRepository(sessions, props.getSessionTtl());
    }
}
