/*
 * Stores Spring Session sessions in a Hazelcast map that every node shares. createSession hands
 * out an unsaved session with the configured idle limit. save writes the session under its id with
 * a matching map TTL and first drops the previous id when it has changed. findById returns a fresh
 * copy, or null when the session is absent or expired, so callers never hold the object kept in
 * the map.
 */
package mx.raldaro.runway.cluster;

import com.hazelcast.map.IMap;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.springframework.session.MapSession;
import org.springframework.session.SessionIdGenerator;
import org.springframework.session.SessionRepository;
import org.springframework.session.UuidSessionIdGenerator;

/**
 * The HTTP sessions of a cluster, kept in a shared Hazelcast {@link IMap} so that a session
 * signed in on one node is valid on every other node.
 *
 * <p>Each save writes a copy of the session with a time to live equal to the session's max
 * inactive interval, so an abandoned session leaves the map on its own. A read of an expired
 * entry deletes it and finds nothing.
 */
public class HazelcastSessionRepository implements SessionRepository<MapSession> {

    private final IMap<String, MapSession> sessions;
    private final Duration ttl;
    /**
     * One generator serves both new sessions and sessions read back, so a later id change always
     * uses the same UUID scheme.
     */
    private final SessionIdGenerator ids = UuidSessionIdGenerator.getInstance();

    /**
     * @param sessions the shared sessions map
     * @param ttl      the max inactive interval of new sessions
     */
    public HazelcastSessionRepository(IMap<String, MapSession> sessions, Duration ttl) {
        this.sessions = sessions;
        this.ttl = ttl;
    }

    @Override
    public MapSession createSession() {
        // Not stored yet; the session reaches the map only through save.
        MapSession session = new MapSession(ids);
        session.setMaxInactiveInterval(ttl);
        return session;
    }

    @Override
    public void save(MapSession session) {
        // A changed id (e.g. after sign-in) must not leave the old id usable on any node.
        if (!session.getId().equals(session.getOriginalId())) {
            sessions.delete(session.getOriginalId());
        }
        // Storing a copy keeps the caller's object separate from the map entry.
        MapSession stored = new MapSession(session);
        Duration maxInactive = session.getMaxInactiveInterval();
        // A negative interval means the session never expires: Hazelcast reads a TTL of 0 as
        // "forever".
        long seconds = maxInactive.isNegative() ? 0 : Math.max(1, maxInactive.toSeconds());
        sessions.set(session.getId(), stored, seconds, TimeUnit.SECONDS);
    }

    @Override
    public MapSession findById(String id) {
        MapSession saved = sessions.get(id);
        if (saved == null) {
            return null;
        }
        // The map's TTL may not have removed the entry yet, so expiry is checked again from the
        // session's own last access time and idle limit.
        if (saved.isExpired()) {
            deleteById(id);
            return null;
        }
        // The caller gets its own copy, so changes reach the map only through a later save.
        MapSession found = new MapSession(saved);
        // The generator is transient, so it is lost when the map deserializes the session.
        found.setSessionIdGenerator(ids);
        return found;
    }

    @Override
    public void deleteById(String id) {
        sessions.delete(id);
    }
}
