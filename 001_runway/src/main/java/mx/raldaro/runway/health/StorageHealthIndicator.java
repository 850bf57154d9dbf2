/*
 * Adds an actuator health contributor for the shared external storage directory and reports its
 * path in both outcomes. On DOWN it also reports whether the directory exists, so a missing
 * directory can be told apart from one that is read-only.
 */
package mx.raldaro.runway.health;

import java.nio.file.Files;
import java.nio.file.Path;

import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.stereotype.Component;

/**
 * Reports the shared external storage tree in the actuator health: DOWN when the
 * directory is missing or not writable, UP otherwise.
 */
@Component
public class StorageHealthIndicator implements HealthIndicator {

    private final StorageLayout layout;

    public StorageHealthIndicator(final StorageLayout layout) {
        this.layout = layout;
    }

    @Override
    public Health health() {
        final Path external = layout.external();
        final boolean present = Files.isDirectory(external);
        // Writability is only tested when the directory exists, so a missing directory reports
        // writable as false as well as present as false.
        final boolean writable = present && Files.isWritable(external);
        if (present && writable) {
            return Health.up()
                    .withDetail("external", external.toString())
                    .withDetail("writable", true)
                    .build();
        }
        return Health.down()
                .withDetail("external", external.toString())
                .withDetail("present", present)
                .withDetail("writable", writable)
                .build();
    }
}
