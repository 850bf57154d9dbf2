package mx.raldaro.runway.log;

import java.time.LocalDate;
import java.util.Locale;

/**
 * Filter for the audit journals: a date range plus case-insensitive actor/action
 * substring matches.
 */
public record AuditQuery(LocalDate from, LocalDate to,
        String actor, String action) {

    /**
     * All fields null: every day and every entry match.
     */
    public static final AuditQuery ALL = new AuditQuery(null, null, null, null);

    /**
     * Blank filters become null, meaning no filter. Stored lowercased, so matches lowercases only
     * the entry side.
     */
    public AuditQuery {
        actor = normalize(actor);
        action = normalize(action);
    }

    /** Whether the rotation file of {@code day} can contain matches (file-level pruning). */
    boolean coversDay(LocalDate day) {
        // Both bounds are inclusive; a null bound is open.
        return (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to));
    }

    boolean matches(AuditEntry entry) {
        return contains(entry.actor(), actor) && contains(entry.action(), action);
    }

    private static boolean contains(String value, String needle) {
        // A null entry field fails any set filter.
        return needle == null || (value != null && value.toLowerCase(Locale.ROOT).contains(needle));
    }

    private static String normalize(String value) {
        return (value == null || value.isBlank()) ? null : value.strip().toLowerCase(Locale.ROOT);
    }
}
