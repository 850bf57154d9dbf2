package mx.raldaro.runway.event;

import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dispatch boundary between "the write is done" and "the plugin
 * story is told".
 *
 * <p>Plugin dispatches raised inside a {@code HostWriteScope} are
 * queued and delivered after the outermost scope closes, so a
 * listener's failure never reaches the caller of the write. Nested
 * dispatches queue, the outermost boundary delivers them, and a loop
 * stops at {@link #MAX_DISPATCHES_PER_DRAIN}.
 */
public final class HostWriteScope implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(HostWriteScope.class);

    /** Dispatches delivered in one drain before the loop is judged a runaway. */
    public static final int MAX_DISPATCHES_PER_DRAIN = 1000;

    /**
     * One State per thread, shared by every nested scope on it; scopes on other threads neither
     * queue for nor drain this one.
     */
    private static final ThreadLocal<State> STATE = new ThreadLocal<>();

    /**
     * Makes close() idempotent: a second close on the same scope must not decrement the depth a
     * sibling scope still holds.
     */
    private boolean closed;

    private HostWriteScope() {
    }

    /** Enters (or re-enters) a write scope on the calling thread. */
    public static HostWriteScope enter() {
        State state = state();
        state.depth++;
        return new HostWriteScope();
    }

    /** The nesting depth of the calling thread; 0 outside any scope. */
    public static int depth() {
        State state = STATE.get();
        return state == null ? 0 : state.depth;
    }

    /** Whether the calling thread is delivering queued dispatches. */
    public static boolean draining() {
        State state = STATE.get();
        return state != null && state.draining;
    }

    /**
     * Runs a dispatch: immediately when the calling thread is outside
     * any scope, queued until the outermost scope closes otherwise.
     * Dispatches raised while a drain is running queue behind the
     * current one instead of delivering recursively.
     */
    public static void dispatch(Runnable dispatch) {
        State state = state();
        // Queued before the depth check so a dispatch outside any scope still runs behind anything
        // already waiting, in FIFO order.
        state.queue.addLast(dispatch);
        // While a drain runs, a new dispatch only queues; the running loop picks it up, so
        // listeners never nest inside each other.
        if (state.depth == 0 && !state.draining) {
            drain(state);
        }

    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        State state = STATE.get();
        if (state == null) {
            return;
        }
        // Clamped at zero so an unbalanced close cannot push the depth negative and block later
        // drains.
        state.depth = Math.max(0, state.depth - 1);
        // A scope opened and closed by a dispatch during a drain reaches depth 0 here but must not
        // start a second drain.
        if (state.depth == 0 && !state.draining) {
            drain(state);
        }

    }

    private static State state() {
        State state = STATE.get();
        if (state == null) {
            state = new State();
            STATE.set(state);
        }
        return state;
    }

    private static void drain(State state) {
        state.draining = true;
        int delivered = 0;
        try {
            Runnable next;
            while ((next = state.queue.pollFirst()) != null) {
                // Counts the dispatch just polled. Example: after 1000 deliveries the 1001st is
                // polled with 5 still queued, so 6 are reported dropped.
                if (++delivered > MAX_DISPATCHES_PER_DRAIN) {
                    log.error("plugin event dispatch: {} dispatches in one drain — a "
                            + "listener is answering changes with more changes; dropping "
                            + "the {} still queued", MAX_DISPATCHES_PER_DRAIN, state.queue.size() + 1);
                    state.queue.clear();
                    return; // finally owns the states teardown
                }
                try {
                    next.run();
                } catch (RuntimeException failure) {
                    log.warn("plugin event dispatch failed; continuing with the next one", failure);
                }
            }
        } finally {
            state.draining = false;
            // Removed only when nothing is pending, so a pooled thread keeps no leftover state.
            if (state.depth == 0 && state.queue.isEmpty()) {
                STATE.remove();
            }
        }

    }

    /**
     * Per-thread scope state. It lives only while it has anything to
     * track — a drained, unscoped state is removed from the thread.
     */
    private static final class State {
        int depth;
        boolean draining;
        final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    }

}
