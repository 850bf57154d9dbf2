/*
 * Lets code on the current thread tell whether it runs inside a replay of another node's event.
 * run raises a thread-local flag around the replay and active reads that flag, so the answer
 * depends only on the calling thread.
 */
package mx.raldaro.runway.event;

/**
 * Marks the events another cluster node relayed while they are republished on this node.
 *
 * <p>A thread-local flag: {@link #run} sets it for the duration of the replay, so the
 * listeners that fire on the same thread can tell a replayed change from a local one
 * ({@link #active()}). The relay does not send a replayed event back out, and plugins
 * see it as not local. Without a cluster nothing calls {@link #run}, so it is always off.
 */
public final class ClusterReplay {

    /** Set while the calling thread replays; absent means off. */
    private static final ThreadLocal<Boolean> ACTIVE = new ThreadLocal<>();

    private ClusterReplay() {
    }

    /** Whether the calling thread is republishing an event relayed by another node. */
    public static boolean active() {
        // Only the flag's presence counts; the stored value is never read.
        return ACTIVE.get() != null;
    }

    /** Runs {@code replay} with the flag set; cleared even when it throws. */
    public static void run(Runnable replay) {
        // The inner finally clears the flag, so a run nested inside another leaves the rest of the
        // outer replay with the flag off.
        ACTIVE.set(Boolean.TRUE);
        try {
            replay.run();
        } finally {
            // Removed, so a pooled delivery thread keeps no leftover state.
            ACTIVE.remove();
        }
    }
}
