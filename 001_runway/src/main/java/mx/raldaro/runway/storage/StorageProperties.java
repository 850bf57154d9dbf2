package mx.raldaro.runway.storage;

import java.nio.file.Path;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The {@code runway.storage.*} properties: the external storage root (default
 * {@code external}) plus optional overrides for the sites and backups folders.
 */
@ConfigurationProperties("runway.storage")
public class StorageProperties {

    /**
     * This stays relative here. StorageLayout resolves it against the working directory.
     */
    private Path external = Path.of("external");
    /**
     * null means "derive it": sites becomes <external>/sites and backups becomes ./backups.
     */
    private Path sites;
    private Path backups;

    public Path getExternal() {
        return external;
    }

    public void setExternal(Path external) {
        this.external = external;
    }

    public Path getSites() {
        return sites;
    }

    public void setSites(Path sites) {
        this.sites = sites;
    }

    public Path getBackups() {
        return backups;
    }

    public void setBackups(Path backups) {
        this.backups = backups;
    }
}
