package mx.raldaro.runway.plugin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mx.raldaro.runway.spi.RunwaySpi;

/**
 * The plugin RESOLVER: the pure decision of WHICH of the discovered plugins may load,
 * run as a static predicate over manifests.
 *
 * <p>It NEVER refuses the boot. A plugin that cannot load is blocked from loading and
 * every plugin that can is still served. Blocked plugins are returned with a reason.
 *
 * <p>The contract:
 * <ul>
 *   <li><b>Requirements</b> are checked against the INSTALLED set
 *       ({@link PluginRequirement}); a plugin whose requirement fails, or points at a
 *       plugin that is not installed or is itself blocked, is blocked.</li>
 *   <li><b>Conflicts</b>: a plugin declaring a conflict with an installed plugin is
 *       blocked.</li>
 *   <li><b>Cycles</b> in the {@code requires:} graph block every plugin on them.</li>
 *   <li><b>SPI floor</b> ({@code requiresSpi}) is checked against THIS host's SPI version,
 *       and a host whose major version is newer than the one the plugin was built for
 *       blocks the plugin.</li>
 *   <li><b>Minimum contract</b> ({@link #MINIMUM_FLOOR}): at SPI {@code >=} 1.0 a plugin
 *       with {@code requiresSpi} below {@code 0.4.0}, or none at all, is blocked. A
 *       library-only plugin is not governed. A host running SPI below 1.0 enforces no
 *       floor.</li>
 * </ul>
 */
public final class PluginResolution {

    /**
     * The minimum plugin contract this host will load: at SPI 1.0 a plugin must declare
     * {@code requiresSpi >= 0.4.0}.
     */
    public static final String MINIMUM_FLOOR_TEXT = "0.4.0";

    /** {@link #MINIMUM_FLOOR_TEXT} parsed once — the floor every governed plugin is gated against. */
    public static final PluginVersion MINIMUM_FLOOR = PluginVersion.parse(MINIMUM_FLOOR_TEXT);

    /**
     * The resolver's verdict: which plugins to run, and why each unrunnable one is held
     * back. Immutable; {@link #blocked} never contains a {@link #loadable} id.
     */
    public record Result(List<LoadedPlugin> loadable, Map<String, String> blocked) {
        public Result {
            // Copies make the result immune to the caller's lists and maps. List.copyOf and
            // Map.copyOf also reject null elements, keys and values.
            loadable = List.copyOf(loadable);
            blocked = Map.copyOf(blocked);
        }
    }

    private PluginResolution() {
    }

    /** Resolves against the running host's SPI version ({@link RunwaySpi#runtimeVersion()}). */
    public static Result resolve(List<LoadedPlugin> candidates) {
        return resolve(candidates, runningSpi());
    }

    /**
     * Resolves against the running host, treating the {@code preBlocked} ids as blocked
     * (their dependents are blocked in turn).
     */
    public static Result resolve(List<LoadedPlugin> candidates, Map<String, String> preBlocked) {
        return resolve(candidates, runningSpi(), preBlocked);
    }

    /** The running host's SPI version. */
    static PluginVersion runningSpi() {
        return PluginVersion.parse(RunwaySpi.runtimeVersion());
    }

    /**
     * Resolves against an explicit host SPI version: a plugin is either loadable or
     * blocked.
     */
    public static Result resolve(List<LoadedPlugin> candidates, PluginVersion spiVersion) {
        return resolve(candidates, spiVersion, Map.of());
    }

    /**
     * The full resolution: {@code preBlocked} ids are blocked with their given reason
     * unless an SPI check already blocked them, and their dependents cascade into
     * blocked.
     */
    public static Result resolve(List<LoadedPlugin> candidates, PluginVersion spiVersion,
            Map<String, String> preBlocked) {
        Map<String, LoadedPlugin> byId = new LinkedHashMap<>();
        for (LoadedPlugin plugin : candidates) {
            // Lookups by id see only the first candidate. The loops below still visit every
            // candidate, and blocked is keyed by id, so one block excludes every candidate with
            // that id.
            byId.putIfAbsent(plugin.id(), plugin); // the first candidate for an id wins
        }
        // Insertion order keeps the reasons in candidate order. Every block below uses
        // putIfAbsent, so the earliest check decides the reason shown: floor, then SPI, then
        // caller, essential, conflict, cycle.
        Map<String, String> blocked = new LinkedHashMap<>();

        // Minimum-contract floor: on a host with SPI 1.0 or later a governed plugin must
        // declare a requiresSpi floor of at least MINIMUM_FLOOR.
        if (spiVersion != null && spiVersion.major() >= 1) {
            for (LoadedPlugin plugin : candidates) {
                String reason = preContractReason(plugin, spiVersion);
                if (reason != null) {
                    blocked.putIfAbsent(plugin.id(), reason);
                }
            }
        }

        // SPI floor and the matching-`major` contract.
        for (LoadedPlugin plugin : candidates) {
            PluginVersion floor = plugin.descriptor().spiFloor();
            // A null host version fails any declared floor. This branch also shields the else-if
            // from a null spiVersion.
            if (floor != null && (spiVersion == null || spiVersion.compareTo(floor) < 0)) {
                blocked.putIfAbsent(plugin.id(), "needs Runway SPI " + floor + " or later; this Runway provides "
                        + spiVersion + ". " + advice(plugin, "Upgrade Runway, or install an earlier version of this plugin."));
            } else if (floor != null && spiVersion.major() > Math.max(floor.major(), 1)) {
                blocked.putIfAbsent(plugin.id(), "was built for Runway SPI " + Math.max(floor.major(), 1) + ".x;"
                        + " this Runway provides " + spiVersion
                        + ", a newer major version that is not compatible. "
                        + advice(plugin, "Install a version of this plugin built for SPI " + spiVersion.major() + ".x."));
            }
        }
        // Caller-contributed blocks.
        for (LoadedPlugin plugin : candidates) {
            String reason = preBlocked.get(plugin.id());
            if (reason != null) {
                blocked.putIfAbsent(plugin.id(), reason);
            }
        }
        // Requiring an essential plugin is not allowed for non-essential plugins — block
        // it specifically, before the generic missing-requirement cascade below.
        for (LoadedPlugin plugin : candidates) {
            for (PluginRequirement requirement : plugin.descriptor().requirements()) {
                if (mx.raldaro.runway.plugin.EssentialAllowlist.contains(requirement.id())
                        && !mx.raldaro.runway.plugin.EssentialAllowlist.contains(plugin.id())) {
                    blocked.putIfAbsent(plugin.id(), "requires the essential plugin '" + requirement.id()
                            + "', which no plugin may depend on: it ships with Runway itself. "
                            + "Use the SPI it implements (for example CaptchaService) instead.");
                }
            }
        }

        // Conflicts: a plugin declaring a conflict with an installed plugin is blocked.
        for (LoadedPlugin plugin : candidates) {
            for (String rival : plugin.descriptor().conflicts()) {
                // Only installed ids count: a conflict with an absent plugin blocks nothing, and
                // the rival itself is not blocked.
                if (byId.containsKey(rival)) {
                    blocked.putIfAbsent(plugin.id(), "conflicts with installed plugin '" + rival + "'");
                }
            }
        }
        // Cycles in the requires graph.
        for (LoadedPlugin plugin : candidates) {
            // Blocked plugins are skipped here, but edges through them still count when detecting
            // a cycle for others.
            if (!blocked.containsKey(plugin.id()) && inCycle(plugin, byId)) {
                blocked.put(plugin.id(), "requires: cycle through '" + plugin.id() + "'");
            }
        }

        // Requirements, propagated to a fixed point: a dependent of a blocked plugin is
        // itself blocked. Iterating until quiescent (rather than one pass) is what makes a
        // chain block transitively regardless of candidate order.
        boolean changed = true;
        // This ends because every pass that sets changed adds an id to blocked. Ids are finite, so
        // there are at most one pass more than the number of candidates.
        while (changed) {
            changed = false;
            for (LoadedPlugin plugin : candidates) {
                if (blocked.containsKey(plugin.id())) {
                    continue;
                }
                String reason = unmetRequirement(plugin, byId, blocked);
                if (reason != null) {
                    blocked.put(plugin.id(), reason);
                    changed = true;
                }
            }
        }

        // Filtered from blocked, which is what keeps loadable and blocked disjoint in Result.
        List<LoadedPlugin> loadable = candidates.stream().filter(p -> !blocked.containsKey(p.id())).toList();
        return new Result(loadable, blocked);
    }

    /**
     * The minimum-contract governance check. Returns the block reason, or {@code null}
     * when the plugin may load: a library-only plugin is not governed, and a governed
     * plugin must declare a floor of at least {@link #MINIMUM_FLOOR}.
     */
    static String preContractReason(LoadedPlugin plugin, PluginVersion spiVersion) {
        if (plugin.isLibraryOnly()) {
            return null; // library-only plugins are not governed
        }
        PluginVersion floor = plugin.descriptor().spiFloor();
        // Example: a floor of 0.4.0 or 0.5.1 passes. A floor of 0.3.9, or none, is blocked.
        if (floor != null && floor.compareTo(MINIMUM_FLOOR) >= 0) {
            return null;
        }
        String declared = floor == null ? "declares no requiresSpi"
                : "declares requiresSpi >=" + floor;
        return "was built for the pre-1.0 plugin contract (" + declared
                + "; Runway SPI " + spiVersion.major() + ".x needs a plugin built against SPI "
                + MINIMUM_FLOOR_TEXT + " or later). "
                + advice(plugin, "Install the release of this plugin made for Runway 1.0, or remove it.");
    }

    /** The plugin-specific advice of an essential plugin, else {@code fallback}. */
    private static String advice(LoadedPlugin plugin, String fallback) {
        return mx.raldaro.runway.plugin.EssentialAllowlist.contains(plugin.id())
                ? mx.raldaro.runway.plugin.EssentialAllowlist.repairAdvice(plugin.id())
                : fallback;
    }

    /**
     * The first requirement of {@code plugin} that the installed plugins cannot meet, as
     * a complete reason string, or {@code null} when all are met.
     */
    private static String unmetRequirement(LoadedPlugin plugin, Map<String, LoadedPlugin> byId,
            Map<String, String> blocked) {
        for (PluginRequirement requirement : plugin.descriptor().requirements()) {
            LoadedPlugin target = byId.get(requirement.id());
            if (target == null) {
                // Disabled plugins are absent from the candidates, so they read as not installed.
                return "requires " + describe(requirement) + " (not installed or disabled)";
            }
            if (blocked.containsKey(target.id())) {
                return "requires '" + requirement.id() + "', which is itself blocked";
            }
            // The first failing requirement in declaration order is the one reported.
            if (!requirement.satisfiedBy(target.descriptor().pluginVersion())) {
                return "requires " + describe(requirement) + " but " + target.descriptor().version()
                        + " is installed";
            }
        }
        return null;
    }

    /** {@code true} when following {@code requires} edges from {@code plugin} returns to it. */
    private static boolean inCycle(LoadedPlugin plugin, Map<String, LoadedPlugin> byId) {
        return reaches(plugin, plugin.id(), byId, new HashSet<>());
    }

    private static boolean reaches(LoadedPlugin from, String targetId, Map<String, LoadedPlugin> byId,
            Set<String> visited) {
        for (PluginRequirement requirement : from.descriptor().requirements()) {
            LoadedPlugin next = byId.get(requirement.id());
            // Requirements on plugins that are not installed are no edges. unmetRequirement blocks
            // those instead.
            if (next == null) {
                continue;
            }
            if (next.id().equals(targetId)) {
                return true; // back at the start: a cycle
            }
            // visited stops the walk from revisiting a node, which keeps a cycle that does not
            // pass through the start from recursing forever.
            if (visited.add(next.id()) && reaches(next, targetId, byId, visited)) {
                return true;
            }
        }
        return false;
    }

    private static String describe(PluginRequirement requirement) {
        return switch (requirement.op()) {
            case ANY -> requirement.id();
            case AT_LEAST -> requirement.id() + " >= " + requirement.version();
            case EXACT -> requirement.id() + " == " + requirement.version();
        };
    }
}
