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

    /** Nesting depth of replays on the calling thread; absent means none. */
    private static final ThreadLocal<int[]> DEPTH = new ThreadLocal<>();

    private ClusterReplay() {
    }

    /** Whether the calling thread is republishing an event relayed by another node. */
    public static boolean active() {
        int[] depth = DEPTH.get();
        return depth != null && depth[0] > 0;
    }

    /** Runs {@code replay} with the flag set; safe when nested, and cleared even when it throws. */
    public static void run(Runnable replay) {
        int[] depth = DEPTH.get();
        if (depth == null) {
            depth = new int[1];
            DEPTH.set(depth);
        }
        depth[0]++;
        try {
            replay.run();
        } finally {
            // Removed at the outermost level, so a pooled delivery thread keeps no leftover state.
            if (--depth[0] == 0) {
                DEPTH.remove();
            }
        }
    }
}
