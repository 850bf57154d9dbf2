package mx.raldaro.runway.event;

/**
 * Fixed ranks for the host's {@code @EventListener}s. Spring dispatches
 * concrete events to every listener supporting the type, sorted by
 * {@code @Order} (ascending) — so two listeners on one event fire in a
 * rank declared here, never in accidental bean order.
 *
 * <p>Plugin dispatch ({@link SpiEventBridge}) is pinned at
 * {@link Integer#MAX_VALUE}, after every kernel rank.
 *
 * <p>The ranks follow the dependency chain of a change — each step
 * reacts to the one above:
 *
 * <pre>
 *   SEED → CAPTURE → STORES → RESOURCES → CATALOG → DERIVED → RELAY → KERNEL_LATE → dispatch
 * </pre>
 */
public final class KernelEventOrder {

    /**
     * Ranks are spaced apart so a new step can go between two existing ones without renumbering;
     * KERNEL_LATE sits 1000 below PLUGIN_DISPATCH for the same reason. Changing a value reorders
     * every listener that uses it.
     */
    private KernelEventOrder() {
        // Constants holder; never instantiated.
    }

    /** Seeding defaults. */
    public static final int SEED = Integer.MIN_VALUE + 100;

    /** Capturing the previous state of an entity before mutation. */
    public static final int CAPTURE = Integer.MIN_VALUE + 200;

    /** Writing to a kernel store — reacts to a capture. */
    public static final int STORES = Integer.MIN_VALUE + 500;

    /** Scanning resources — reacts to a store mutation. */
    public static final int RESOURCES = Integer.MIN_VALUE + 700;

    /** Invalidating a derived catalog. */
    public static final int CATALOG = Integer.MIN_VALUE + 1000;

    /** Recomputing derived state. */
    public static final int DERIVED = Integer.MIN_VALUE + 1500;

    /** Relaying a local mutation onto the cluster. */
    public static final int RELAY = Integer.MIN_VALUE + 2000;

    /** Late kernel reactors; still ahead of {@link #PLUGIN_DISPATCH}. */
    public static final int KERNEL_LATE = Integer.MAX_VALUE - 1000;

    /** Plugin-event fan-out ({@link SpiEventBridge}): after every kernel rank. */
    public static final int PLUGIN_DISPATCH = Integer.MAX_VALUE;
}
