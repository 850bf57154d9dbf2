/*
 * Names the two per-site journals and derives each journal's day-file prefix from its constant
 * name.
 */
package mx.raldaro.runway.log;

import java.util.Locale;

/**
 * The journals each site keeps under {@code sites/<id>/logs/}: its access log and its audit log.
 * The lower-case constant name is the prefix of the day files, e.g. {@code access-2025-01-31.log}.
 */
public enum LogKind {

    /** One line per request: {@code ts, ip, method, path, status}. */
    ACCESS,

    /** One line per recorded action, in the {@link AuditJournal} format. */
    AUDIT;

    /** The file-name prefix of this journal's day files. */
    String prefix() {
        // ROOT keeps the result locale-independent. Under a Turkish default locale, AUDIT would
        // otherwise lower-case to a dotless-i form and miss its files.
        return name().toLowerCase(Locale.ROOT);
    }
}
