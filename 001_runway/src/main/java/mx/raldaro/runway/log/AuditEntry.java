package mx.raldaro.runway.log;

import java.time.OffsetDateTime;

/**
 * One parsed audit-journal line. {@code time} is always an {@link OffsetDateTime} so
 * entries sort correctly across the two journal generations:
 * <ul>
 *   <li><b>current</b> timestamps carry the offset written at log time
 *       ({@code yyyy-MM-dd'T'HH:mm:ss.SSSXXX}) — exact;</li>
 *   <li><b>legacy</b> timestamps carry no offset ({@code yyyy-MM-dd HH:mm:ss}); they are
 *       resolved against a zone supplied by the reader.</li>
 * </ul>
 * {@code offsetKnown} tells the two apart.
 */
public record AuditEntry(
        OffsetDateTime time,
        boolean offsetKnown,
        String actor,
        String action,
        String detail) {
}
