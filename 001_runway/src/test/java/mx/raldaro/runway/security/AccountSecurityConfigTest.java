/*
 * Checks the password encoder built by AccountSecurityConfig and how the strength in force is
 * chosen. One test encodes under two strengths and verifies across them. The other saves strength
 * values through a PlatformSettingsStore in a temporary folder and reads the active strength back
 * after each change.
 */
package mx.raldaro.runway.security;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.storage.YamlStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.crypto.password.PasswordEncoder;

/** The shared password encoder and the strength in force. */
class AccountSecurityConfigTest {

    /**
     * Both factory methods take their inputs as arguments, so one plain instance serves every test
     * without a Spring context.
     */
    private final AccountSecurityConfig config = new AccountSecurityConfig();

    @TempDir
    Path root;

    @Test
    void passwordIsStoredAsArgon2idAndCheckedAcrossStrengths() {
        PasswordEncoder standard = config.passwordEncoder(new ActivePasswordStrength(PasswordStrength.STANDARD));
        String hash = standard.encode("s3cret-pass");
        // The Argon2id encoded form begins with its algorithm id and carries its cost parameters
        // inside the string.
        assertThat(hash).startsWith("$argon2id$");
        assertThat(standard.matches("s3cret-pass", hash)).isTrue();
        assertThat(standard.matches("s3cret-pasS", hash)).isFalse();
        // a hash made before the strength changed still verifies
        String high = config.passwordEncoder(new ActivePasswordStrength(PasswordStrength.HIGH)).encode("other");
        assertThat(high).contains("m=65536");
        // A STANDARD encoder accepts a HIGH hash whose parameters differ, so verification must
        // read the cost from the hash itself rather than from the encoder's own setting.
        assertThat(standard.matches("other", high)).isTrue();
    }

    @Test
    void savedStrengthWinsOverTheConfiguredOne() {
        StorageLayout layout = layout();
        PlatformSettingsStore platform = new PlatformSettingsStore(layout, new YamlStore());
        RunwaySecurityProperties properties = new RunwaySecurityProperties();
        assertThat(config.activePasswordStrength(platform, properties).strength())
                .isEqualTo(properties.getPasswordStrength());
        // The saved value is trimmed and matched regardless of case, so " maximum " selects
        // MAXIMUM.
        platform.update(settings -> settings.withPasswordStrength(" maximum "));
        assertThat(config.activePasswordStrength(platform, properties).strength())
                .isEqualTo(PasswordStrength.MAXIMUM);
        // An unrecognized saved value raises no error; the configured strength applies again.
        platform.update(settings -> settings.withPasswordStrength("bogus"));
        assertThat(config.activePasswordStrength(platform, properties).strength())
                .isEqualTo(properties.getPasswordStrength());
    }

    /**
     * Points the external storage folder at the JUnit temporary directory, so the platform
     * settings file is written there and discarded after the test.
     */
    private StorageLayout layout() {
        StorageProperties props = new StorageProperties();
        props.setExternal(root);
        return StorageLayout.from(props);
    }
}
