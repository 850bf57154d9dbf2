package mx.raldaro.runway.plugin;

import java.time.Instant;
import java.util.List;

/**
 * One row of the plugins screen: the state of one installed plugin folder, plus optional health fields.
 * List fields are never {@code null}; a missing list is stored as empty.
 */
public record PluginInstallation(
        String id,
        String name,
        String version,
        boolean enabledOnDisk,
        boolean wellFormed,
        boolean loaded,
        boolean present,
        String blockedReason,
        String malformedReason,
        List<String> requiredBy,
        PluginStatus status,
        boolean drift,
        boolean hasSettings,
        boolean essential,
        long failures,
        String lastError,
        Instant lastErrorAt,
        List<String> degraded,
        List<String> warnings,
        boolean linksHost,
        boolean quarantined
) {

    public PluginInstallation {
        // A null list is stored as empty. Otherwise the list is copied unmodifiable, so later
        // changes to the caller's list don't show through. A null element throws
        // NullPointerException here.
        requiredBy = requiredBy == null ? List.of() : List.copyOf(requiredBy);
        degraded = degraded == null ? List.of() : List.copyOf(degraded);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }

    /** Constructor with zeroed health fields. */
    public PluginInstallation(String id, String name, String version, boolean enabledOnDisk,
                              boolean wellFormed, boolean loaded, boolean present, String blockedReason,
                              String malformedReason, List<String> requiredBy, PluginStatus status,
                              boolean drift, boolean hasSettings, boolean essential) {
        // Health fields start at zero: no failures, no error or time, empty lists, not linking the
        // host, not quarantined. hasHealthNotes() is therefore false for such rows.
        this(id, name, version, enabledOnDisk, wellFormed, loaded, present, blockedReason, malformedReason,
                requiredBy, status, drift, hasSettings, essential, 0L, null, null, List.of(), List.of(),
                false, false);
    }

    /** True when the row carries any failure count, degradation or warning. */
    public boolean hasHealthNotes() {
        // lastError alone is not a note; failures must be above zero.
        return failures > 0L || !degraded.isEmpty() || !warnings.isEmpty();
    }
}
