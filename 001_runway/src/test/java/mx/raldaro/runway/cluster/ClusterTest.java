package mx.raldaro.runway.cluster;

import static org.assertj.core.api.Assertions.assertThat;

import com.hazelcast.core.HazelcastInstance;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import mx.raldaro.runway.event.ClusterReplay;
import mx.raldaro.runway.page.PageChangedEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.MapPropertySource;
import org.springframework.session.MapSession;
import org.springframework.session.SessionRepository;

/** Two nodes wired as ClusterConfig and ClusterEventRelay wire them, joined on loopback by TCP-IP. */
class ClusterTest {

    /**
     * A random cluster name keeps these nodes from joining any other cluster that is running on
     * the same machine with the same settings.
     */
    private static final String CLUSTER = "runway-test-" + UUID.randomUUID();
    private static AnnotationConfigApplicationContext a;
    private static AnnotationConfigApplicationContext b;

    /** Records each page change a node's listeners see, and whether it was a replay. */
    public static class Recorder {
        /**
         * A concurrent list is used because the test thread polls it while deliveries may come
         * from other threads.
         */
        final List<Boolean> replayed = new CopyOnWriteArrayList<>();

        @EventListener
        public void on(PageChangedEvent event) {
            // Each entry records whether ClusterReplay marked the current delivery as a replay.
            // Local publishes should give false and relayed ones true.
            replayed.add(ClusterReplay.active());
        }
    }

    @BeforeAll
    static void start() {
        // Loopback only, and no phone-home call.
        System.setProperty("hazelcast.local.localAddress", "127.0.0.1");
        System.setProperty("hazelcast.phone.home.enabled", "false");
        // One second of join wait keeps startup short. The second node still finds the first
        // through the member list.
        System.setProperty("hazelcast.wait.seconds.before.join", "1");
        // Both nodes get identical properties, so the order of startup decides only which one
        // forms the cluster first.
        a = node();
        b = node();
    }

    @AfterAll
    static void stop() {
        // The null checks cover a start that failed partway. The nodes are closed in reverse order
        // of creation.
        if (b != null) b.close();
        if (a != null) a.close();
        // The system properties are cleared so that later tests in the same JVM do not inherit the
        // Hazelcast settings.
        System.clearProperty("hazelcast.local.localAddress");
        System.clearProperty("hazelcast.phone.home.enabled");
        System.clearProperty("hazelcast.wait.seconds.before.join");
    }

    private static AnnotationConfigApplicationContext node() {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        // addFirst lets these values win over any other property source in the environment.
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "runway.cluster.enabled", "true",
                "runway.security.app-master-id", "master",
                "runway.cluster.cluster-name", CLUSTER,
                "runway.cluster.embedded.discovery", "tcp-ip",
                "runway.cluster.embedded.members", "127.0.0.1")));
        ctx.register(ClusterConfig.class, ClusterEventRelay.class, Recorder.class);
        ctx.refresh();
        return ctx;
    }

    @SuppressWarnings("unchecked")
    private static SessionRepository<MapSession> sessions(AnnotationConfigApplicationContext ctx) {
        // The bean is looked up by its raw type, hence the unchecked cast to the MapSession
        // repository.
        return ctx.getBean(SessionRepository.class);
    }

    @Test
    void aSessionSavedOnOneNodeIsFoundOnTheOther() {
        // This is a precondition: unless both members have joined, the session checks below would
        // prove nothing.
        assertThat(a.getBean(HazelcastInstance.class).getCluster().getMembers()).hasSize(2);
        MapSession session = sessions(a).createSession();
        session.setAttribute("user", "alice");
        sessions(a).save(session);

        MapSession found = sessions(b).findById(session.getId());
        assertThat(found).isNotNull();
        assertThat(found.<String>getAttribute("user")).isEqualTo("alice");
        // The copy read on node b is expected to carry a 30-minute idle timeout.
        assertThat(found.getMaxInactiveInterval()).isEqualTo(Duration.ofMinutes(30));

        // A changed id (sign-in) leaves the old id unusable on every node.
        String oldId = found.getId();
        found.changeSessionId();
        // Saving under the new id on node b must remove the old id as seen from node a.
        sessions(b).save(found);
        assertThat(sessions(a).findById(oldId)).isNull();
        assertThat(sessions(a).findById(found.getId())).isNotNull();

        // Deleting on node a must reach node b too, the opposite direction of the save above.
        sessions(a).deleteById(found.getId());
        assertThat(sessions(b).findById(found.getId())).isNull();
    }

    @Test
    void aRelayedChangeIsReplayedOnceAndNotRelayedBack() throws InterruptedException {
        AtomicInteger messages = new AtomicInteger();
        // A direct listener on b's events topic counts every message sent. The topic name comes
        // from default RunwayClusterProperties, so the test relies on the nodes using the default.
        b.getBean(HazelcastInstance.class).getTopic(new RunwayClusterProperties().getEventsTopicName())
                .addMessageListener(m -> messages.incrementAndGet());
        Recorder onA = a.getBean(Recorder.class);
        Recorder onB = b.getBean(Recorder.class);
        // The recorders are cleared because the nodes are shared and the order in which the tests
        // run is not fixed.
        onA.replayed.clear();
        onB.replayed.clear();

        a.publishEvent(new PageChangedEvent("s1", "home"));

        // Node b seeing the change proves the relay worked. The wait below gives a wrong echo time
        // to arrive.
        awaitTrue(() -> !onB.replayed.isEmpty());
        // Time for a wrongly relayed echo to come round.
        Thread.sleep(1000);
        // One true on b, one false on a and one topic message together mean that b did not send
        // the replayed event back.
        assertThat(onB.replayed).containsExactly(true);
        assertThat(onA.replayed).containsExactly(false);
        assertThat(messages.get()).isEqualTo(1);
    }

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 50 ms for up to 20 seconds. The final assertion turns a
        // timeout into a failure instead of returning quietly.
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
