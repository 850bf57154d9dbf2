/*
 * Wraps calls into contributed code, from a plugin or the kernel, so that a RuntimeException or
 * LinkageError is recorded and replaced by a substitute result instead of propagating. Each
 * failure marks the current web request as degraded, increments a Micrometer counter tagged by
 * plugin, axis and key, updates that plugin's health record and writes a throttled warning. index
 * builds key maps from contributions, throwing on kernel conflicts and refusing plugin ones.
 * health and all report the accumulated per-plugin state, with unowned code attributed to KERNEL.
 */
package mx.raldaro.runway.plugin;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.ServletRequest;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Component
public class ContributionGuard {

    private static final Logger log = LoggerFactory.getLogger(ContributionGuard.class);

    /**
     * Request attribute set when a failure happens during a web request; isDegraded reads it back
     * from the servlet request.
     */
    public static final String DEGRADED_ATTRIBUTE = "runway.plugin.degraded";

    public static final String METRIC = "runway.plugin.contribution.failures";

    public static final String KERNEL = "kernel";

    /**
     * For each plugin, axis and key, at most one warning line is written per this many
     * milliseconds after the first.
     */
    private static final long REPEAT_LOG_INTERVAL_MILLIS = 60_000L;

    /**
     * When the throttling map grows past this size it is cleared outright, so every key logs its
     * next failure as a first failure again.
     */
    private static final int MAX_TRACKED_KEYS = 4_096;

    public enum Axis {
        HEAD("head"),
        HEAD_INPUTS("head-inputs"),
        WIDGET("widget"),
        QUALITY("quality"),
        ENDPOINT("endpoint"),
        CONTENT_SOURCE("content-source"),
        LIFECYCLE("lifecycle"),
        BACKUP_IMPORT("backup-import"),
        LISTENER("listener"),
        SCHEDULED("scheduled");

        private final String tag;
        Axis(String tag) { this.tag = tag; }

        public String tag() {
            return tag;
        }
    }

    /**
     * Snapshot of one plugin's failure count, last error text and time, and refusal reasons;
     * degraded is copied, so a null list throws NullPointerException.
     */
    public record PluginHealth(long failures,
                               String lastError,
                               Instant lastErrorAt,
                               List<String> degraded) {

        public PluginHealth {
            degraded = List.copyOf(degraded);
        }

        public static final PluginHealth CLEAN =
                new PluginHealth(0, null, null, List.of());

        public boolean hasProblems() {
            return failures > 0 || !degraded.isEmpty();
        }
    }

    private final PluginOwnership ownership;
    private final ObjectProvider<MeterRegistry> meters;
    private final Clock clock;

    /**
     * logStates is emptied once past MAX_TRACKED_KEYS, while perPlugin keeps one entry for each
     * plugin id ever recorded or refused.
     */
    private final Map<String, LogState> logStates = new ConcurrentHashMap<>();
    private final Map<String, Record> perPlugin = new ConcurrentHashMap<>();

    @Autowired
    public ContributionGuard(PluginOwnership ownership, ObjectProvider<MeterRegistry> meters) {
        this(ownership, meters, Clock.systemUTC());
    }

    ContributionGuard(PluginOwnership ownership, ObjectProvider<MeterRegistry> meters, Clock clock) {
        this.ownership = ownership;
        this.meters = meters;
        this.clock = clock;
    }

    /**
     * With no meter registry supplier, count skips the metric, and only the log and the per-plugin
     * record are updated.
     */
    public static ContributionGuard standalone() {
        return new ContributionGuard(PluginOwnership.of(null), null, Clock.systemUTC());
    }

    public <T> T call(Object contribution, Axis axis, String key,
                      Supplier<T> call, Supplier<T> substitute) {
        // Only RuntimeException and LinkageError are caught, so other Errors propagate; the
        // substitute runs outside the try, so a failing substitute throws to the caller.
        try {
            return call.get();
        } catch (RuntimeException | LinkageError failure) {
            record(contribution, axis, key, failure);
            return substitute.get();
        }
    }

    public <T> T callNonNull(Object contribution, Axis axis, String key,
                             Supplier<T> call, Supplier<T> substitute) {
        // A null result becomes an IllegalStateException inside the guarded call, so it is
        // recorded like a throw and the substitute is returned.
        return call(contribution, axis, key, () -> {
            T result = call.get();
            if (result == null) {
                throw new IllegalStateException("returned null");
            }
            return result;
        }, substitute);
    }

    public boolean run(Object contribution, Axis axis, String key, Runnable action) {
        try {
            action.run();
            return true;
        } catch (RuntimeException | LinkageError failure) {
            record(contribution, axis, key, failure);
            return false;
        }
    }

    public void record(Object contribution, Axis axis, String key, Throwable failure) {
        String plugin = pluginOf(contribution);
        // A null key is stored, tagged and logged as "?".
        String safeKey = key == null ? "?" : key;
        markRequestDegraded();
        count(plugin, axis, safeKey);
        perPlugin.computeIfAbsent(plugin, id -> new Record()).failed(failure, clock.instant());
        logFailure(plugin, axis, safeKey, failure);
    }

    private void logFailure(String plugin, Axis axis, String key, Throwable failure) {
        // For example "acme|widget|sidebar"; each such combination has its own throttle state.
        String stateKey = plugin + "|" + axis.tag() + "|" + key;
        if (logStates.size() > MAX_TRACKED_KEYS) {
            logStates.clear();
        }
        LogState state = logStates.computeIfAbsent(stateKey, k -> new LogState());
        // claim returns FIRST, SKIP or the suppressed count, so the first failure logs with its
        // stack trace and later ones log only the exception text and how many were skipped.
        long suppressed = state.claim(clock.millis());
        if (suppressed == LogState.SKIP) {
            return;
        }
        if (suppressed == LogState.FIRST) {
            log.warn("plugin '{}' {} '{}' failed — substituted and continuing",
                    plugin, axis.tag(), key, failure);
        } else {
            log.warn("plugin '{}' {} '{}' failed again: {} (+{} suppressed in the last minute)",
                    plugin, axis.tag(), key, failure.toString(), suppressed);
        }
    }

    private void count(String plugin, Axis axis, String key) {
        MeterRegistry registry = meters == null ? null : meters.getIfAvailable();
        if (registry != null) {
            // Micrometer returns the already registered counter for the same name and tags, so
            // repeated failures increment one counter per plugin, axis and key.
            Counter.builder(METRIC)
                    .description("Calls into contributed (plugin or kernel) code that threw "
                            + "and were substituted")
                    .tag("plugin", plugin)
                    .tag("axis", axis.tag())
                    .tag("key", key)
                    .register(registry)
                    .increment();
        }
    }

    public String pluginOf(Object contribution) {
        if (contribution == null) {
            return KERNEL;
        }
        // A Class argument is treated as the contribution's type itself, so callers may pass
        // either an instance or a class; null and unowned types count as KERNEL.
        Class<?> type = contribution instanceof Class<?> c ? c : contribution.getClass();
        return ownership.pluginIdOf(type).orElse(KERNEL);
    }

    private static void markRequestDegraded() {
        // On threads without bound request attributes, such as scheduled task threads, nothing is
        // marked.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes != null) {
            attributes.setAttribute(DEGRADED_ATTRIBUTE, Boolean.TRUE,
                    RequestAttributes.SCOPE_REQUEST);
        }
    }

    public static boolean isDegraded(ServletRequest request) {
        return request != null
                && Boolean.TRUE.equals(request.getAttribute(DEGRADED_ATTRIBUTE));
    }

    public <C> Map<String, C> index(String axisName, List<C> contributions,
                                    Function<C, String> keyOf) {
        // LinkedHashMap keeps first-insertion order, and replacing a loser keeps the key's
        // original position.
        Map<String, C> byKey = new LinkedHashMap<>();
        for (C contribution : contributions) {
            String key = keyOf.apply(contribution);
            String plugin = pluginOf(contribution);
            // A blank key from kernel code is a startup error, while a plugin's blank key only
            // refuses that contribution and moves on.
            if (key == null || key.isBlank()) {
                if (KERNEL.equals(plugin)) {
                    throw new IllegalStateException(axisName + " " + contribution.getClass().getName()
                            + " has a null/blank key()");
                }
                refuse(plugin, axisName + " " + contribution.getClass().getName()
                        + " has a blank key()");
                continue;
            }
            C existing = byKey.get(key);
            if (existing == null) {
                byKey.put(key, contribution);
                continue;
            }
            String existingPlugin = pluginOf(existing);
            String clash = axisName + " key '" + key + "': "
                    + describe(existing, existingPlugin) + " and "
                    + describe(contribution, plugin);
            // Two kernel contributions on one key throw; otherwise loserIsIncoming picks the side
            // to refuse. For example, when plugin "a" was loaded before plugin "b", an incoming
            // contribution from "b" is refused and "a" keeps the key.
            if (KERNEL.equals(plugin) && KERNEL.equals(existingPlugin)) {
                throw new IllegalStateException("Duplicate " + clash);
            }
            if (loserIsIncoming(existingPlugin, plugin)) {
                refuse(plugin, "collides on " + clash + " — refused " + plugin + "'s");
            } else {
                byKey.put(key, contribution);
                refuse(existingPlugin, "collides on " + clash + " — refused " + existingPlugin + "'s");
            }
        }
        return byKey;
    }

    // Kernel contributions always win; between plugins the one loaded earlier wins.
    public boolean loserIsIncoming(String existingPlugin, String incomingPlugin) {
        if (KERNEL.equals(existingPlugin)) {
            return true;
        }
        if (KERNEL.equals(incomingPlugin)) {
            return false;
        }
        // Ties go to the existing entry, so two contributions from the same plugin keep the first
        // one in list order.
        return ownership.loadIndex(incomingPlugin) >= ownership.loadIndex(existingPlugin);
    }

    /**
     * Logged at error on every call without throttling; the reason is stored at most once per
     * plugin, and only up to 32 reasons are kept.
     */
    public void refuse(String pluginId, String reason) {
        log.error("plugin '{}' contribution refused: {}", pluginId, reason);
        perPlugin.computeIfAbsent(pluginId, id -> new Record()).degrade(reason);
    }

    private static String describe(Object contribution, String plugin) {
        return contribution.getClass().getName() + " ("
                + (KERNEL.equals(plugin) ? KERNEL : "plugin " + plugin) + ")";
    }

    public PluginHealth health(String pluginId) {
        Record record = perPlugin.get(pluginId);
        return record == null ? PluginHealth.CLEAN : record.snapshot();
    }

    public Map<String, PluginHealth> all() {
        Map<String, PluginHealth> out = new LinkedHashMap<>();
        // Each entry is a snapshot taken at call time; the order follows the concurrent map and is
        // not sorted.
        perPlugin.forEach((id, record) -> out.put(id, record.snapshot()));
        return Collections.unmodifiableMap(out);
    }

    public Optional<String> pluginIdOf(Class<?> type) {
        return ownership.pluginIdOf(type);
    }

    /**
     * Mutable per-plugin tally behind PluginHealth; failures counts every recorded throw, while
     * lastError and lastErrorAt hold only the latest one.
     */
    private static final class Record {
        private final AtomicLong failures = new AtomicLong();
        private volatile String lastError;
        private volatile Instant lastErrorAt;
        private final List<String> degraded = Collections.synchronizedList(new ArrayList<>());

        void failed(Throwable failure, Instant at) {
            failures.incrementAndGet();
            String message = failure.getMessage();
            // For example "IllegalStateException: returned null"; a null message leaves just the
            // simple class name.
            lastError = failure.getClass().getSimpleName()
                    + (message == null ? "" : ": " + truncate(message));
            lastErrorAt = at;
        }

        void degrade(String reason) {
            if (degraded.size() < 32 && !degraded.contains(reason)) {
                degraded.add(reason);
            }
        }

        PluginHealth snapshot() {
            // Copying a Collections.synchronizedList must hold the list's own lock, which also
            // keeps degrade from adding during the copy.
            synchronized (degraded) {
                return new PluginHealth(failures.get(), lastError, lastErrorAt, List.copyOf(degraded));
            }
        }

        private static String truncate(String text) {
            String oneLine = text.replace('\n', ' ').replace('\r', ' ');
            // Line breaks become spaces so the error stays on one line; a 450-character message
            // keeps its first 300 characters plus "…".
            return oneLine.length() <= 300 ? oneLine : oneLine.substring(0, 300) + "…";
        }
    }

    private static final class LogState {
        static final long SKIP = -1;
        static final long FIRST = -2;

        private long lastLogged;
        private long suppressed;
        private boolean logged;

        // Returns FIRST on the first failure, SKIP while within the repeat interval,
        // otherwise the number of failures suppressed since the last log line.
        synchronized long claim(long nowMillis) {
            if (!logged) {
                logged = true;
                lastLogged = nowMillis;
                return FIRST;
            }
            // Example: the first failure at 0 ms returns FIRST; failures at 10 000 and 30 000 ms
            // return SKIP and leave suppressed at 2; one at 65 000 ms returns 2 and restarts the
            // interval from 65 000.
            if (nowMillis - lastLogged < REPEAT_LOG_INTERVAL_MILLIS) {
                suppressed++;
                return SKIP;
            }
            lastLogged = nowMillis;
            long count = suppressed;
            suppressed = 0;
            return count;
        }
    }
}
