/*
 * Holds the cluster settings that Spring binds: whether clustering is on, which topology the node
 * uses, the shared names that nodes must agree on, the idle limit of shared sessions, and the
 * connection details for each topology. The binder creates Embedded and Client once and fills them
 * in place, and each holds the details for one topology. Values are stored as bound, with one
 * exception: a blank discovery mode falls back to tcp-ip.
 */
package mx.raldaro.runway.cluster;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Cluster settings, bound from {@code runway.cluster.*} (see {@link ClusterConfig}).
 *
 * <p>Off unless {@code enabled=true}. By default each node is an embedded Hazelcast member on port
 * 5701 (counting up when taken) that finds the others by TCP/IP at {@code embedded.members}
 * (loopback), so nodes on one machine join with no further setting.
 */
@ConfigurationProperties("runway.cluster")
public class RunwayClusterProperties {

    /** How this node takes part in the cluster. */
    public enum Topology {
        /** A Hazelcast member inside this JVM. */
        EMBEDDED,
        /** A client of an external Hazelcast cluster. */
        CLIENT_SERVER
    }

    /**
     * Off by default, so a node runs on its own unless this is set.
     */
    private boolean enabled = false;

    private Topology topology = Topology.EMBEDDED;

    /** Only nodes with the same cluster name join. */
    private String clusterName = "runway";

    /** Idle time after which a shared session expires. */
    private Duration sessionTtl = Duration.ofMinutes(30);

    /**
     * Name of the shared map that holds sessions; only nodes that use the same name see each
     * other's sessions.
     */
    private String sessionsMapName = "runway-sessions";

    /**
     * Like the map name, this must be the same on every node that should share what it carries.
     */
    private String eventsTopicName = "runway-events";

    @NestedConfigurationProperty
    private final Embedded embedded = new Embedded();

    @NestedConfigurationProperty
    private final Client client = new Client();

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public Topology getTopology() { return topology; }
    public void setTopology(Topology topology) { this.topology = topology; }

    public String getClusterName() { return clusterName; }
    public void setClusterName(String clusterName) { this.clusterName = clusterName; }

    public Duration getSessionTtl() { return sessionTtl; }
    /**
     * The binder replaces the whole value; text such as 45m or PT45M binds through Spring's
     * Duration conversion.
     */
    public void setSessionTtl(Duration sessionTtl) { this.sessionTtl = sessionTtl; }

    public String getSessionsMapName() { return sessionsMapName; }
    public void setSessionsMapName(String sessionsMapName) { this.sessionsMapName = sessionsMapName; }

    public String getEventsTopicName() { return eventsTopicName; }
    public void setEventsTopicName(String eventsTopicName) { this.eventsTopicName = eventsTopicName; }

    /** There is no setter; the binder fills this nested object in place through the getter. */
    public Embedded getEmbedded() { return embedded; }

    /** There is no setter; the binder fills this nested object in place through the getter. */
    public Client getClient() { return client; }

    public static class Embedded {
        /**
         * Default 5701; whether a taken port is passed over depends on portAutoIncrement below.
         */
        private int port = 5701;

        private boolean portAutoIncrement = true;

        /** {@code tcp-ip} (members listed below) or {@code multicast}. */
        private String discovery = "tcp-ip";

        /** Member addresses for {@code tcp-ip} discovery. */
        private List<String> members = new ArrayList<>(List.of("127.0.0.1"));

        public int getPort() { return port; }
        public void setPort(int port) { this.port = port; }

        public boolean isPortAutoIncrement() { return portAutoIncrement; }
        public void setPortAutoIncrement(boolean portAutoIncrement) { this.portAutoIncrement = portAutoIncrement; }

        public String getDiscovery() { return discovery; }
        public void setDiscovery(String discovery) {
            // A null or blank value restores tcp-ip; any other text is stored as given, with no
            // check that it names a known mode.
            this.discovery = discovery == null || discovery.isBlank() ? "tcp-ip" : discovery;
        }

        public List<String> getMembers() { return members; }
        /**
         * Replaces the whole list, so a configured list drops the loopback default rather than
         * adding to it.
         */
        public void setMembers(List<String> members) { this.members = members; }
    }

    public static class Client {
        /** Addresses ({@code host[:port]}) of the external cluster's members. */
        private List<String> addresses = new ArrayList<>();

        private boolean smartRouting = true;

        public List<String> getAddresses() { return addresses; }
        public void setAddresses(List<String> addresses) { this.addresses = addresses; }

        public boolean isSmartRouting() { return smartRouting; }
        public void setSmartRouting(boolean smartRouting) { this.smartRouting = smartRouting; }
    }
}
