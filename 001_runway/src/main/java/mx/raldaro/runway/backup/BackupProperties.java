/*
 * Holds the backup settings that Spring binds from configuration: an automatic schedule, how many
 * stored backups each site keeps, a size cap for archive entries read during a restore, and an
 * optional second folder for copies. The holder only stores values and applies none of the
 * fallbacks the field comments describe, such as the 256 MiB cap or keeping everything, so whoever
 * reads the getters must apply them. The binder creates the nested parts once and fills them in
 * place.
 */
package mx.raldaro.runway.backup;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Backup settings, bound from {@code runway.backups.*}.
 *
 * <p>The nested parts are never null, so a holder built with {@code new} behaves like an empty
 * configuration: no schedule, unbounded retention, the 256 MiB entry cap and no offsite copy.
 */
@ConfigurationProperties("runway.backups")
public class BackupProperties {

    /** When stored backups are made on their own. */
    @NestedConfigurationProperty
    private final Schedule schedule = new Schedule();

    /** How many stored backups each site keeps. */
    @NestedConfigurationProperty
    private final Retention retention = new Retention();

    /** Cap on one archive entry read during a restore, in bytes; zero or less means 256 MiB. */
    private long maxEntryBytes = 268435456L;

    /** A folder each stored backup is copied to as well; blank means no offsite copy. */
    private String offsiteDir = "";

    /** There is no setter; the binder fills this nested object in place through the getter. */
    public Schedule getSchedule() { return schedule; }

    /** There is no setter; the binder fills this nested object in place through the getter. */
    public Retention getRetention() { return retention; }

    /**
     * Returns the bound number unchanged, including zero or a negative value; the caller must turn
     * those into the default cap.
     */
    public long getMaxEntryBytes() { return maxEntryBytes; }
    public void setMaxEntryBytes(long maxEntryBytes) { this.maxEntryBytes = maxEntryBytes; }

    /**
     * Returned as bound, so the caller decides what counts as blank.
     */
    public String getOffsiteDir() { return offsiteDir; }
    public void setOffsiteDir(String offsiteDir) { this.offsiteDir = offsiteDir; }

    /**
     * Groups the schedule switch and its cron, so they bind as runway.backups.schedule.enabled and
     * runway.backups.schedule.cron.
     */
    public static class Schedule {
        /** Whether every site is backed up on the cron below (off by default). */
        private boolean enabled = false;

        /** Six-field cron in the server's time zone; the default is 02:30 daily. */
        private String cron = "0 30 2 * * *";

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public String getCron() { return cron; }
        public void setCron(String cron) { this.cron = cron; }
    }

    /**
     * Each limit stands on its own, and each one is switched off by a value of zero or less.
     */
    public static class Retention {
        /** Newest stored backups kept per site; 0 or less keeps all. */
        private int maxCount = 0;

        /** Stored backups older than this many days are deleted; 0 or less keeps all. */
        private int maxAgeDays = 0;

        public int getMaxCount() { return maxCount; }
        public void setMaxCount(int maxCount) { this.maxCount = maxCount; }

        public int getMaxAgeDays() { return maxAgeDays; }
        public void setMaxAgeDays(int maxAgeDays) { this.maxAgeDays = maxAgeDays; }
    }
}
