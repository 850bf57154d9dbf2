package mx.raldaro.runway.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.storage.YamlStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.crypto.password.PasswordEncoder;

/** The shared password encoder, the strength in force, and the application realm's sign-in. */
class AccountSecurityConfigTest {

    private final AccountSecurityConfig config = new AccountSecurityConfig();

    @TempDir
    Path root;

    @Test
    void passwordIsStoredAsArgon2idAndCheckedAcrossStrengths() {
        PasswordEncoder standard = config.passwordEncoder(new ActivePasswordStrength(PasswordStrength.STANDARD));
        String hash = standard.encode("s3cret-pass");
        assertThat(hash).startsWith("$argon2id$");
        assertThat(standard.matches("s3cret-pass", hash)).isTrue();
        assertThat(standard.matches("s3cret-pasS", hash)).isFalse();
        // a hash made before the strength changed still verifies
        String high = config.passwordEncoder(new ActivePasswordStrength(PasswordStrength.HIGH)).encode("other");
        assertThat(high).contains("m=65536");
        assertThat(standard.matches("other", high)).isTrue();
    }

    @Test
    void savedStrengthWinsOverTheConfiguredOne() {
        StorageLayout layout = layout();
        PlatformSettingsStore platform = new PlatformSettingsStore(layout, new YamlStore());
        RunwaySecurityProperties properties = new RunwaySecurityProperties();
        assertThat(config.activePasswordStrength(platform, properties).strength())
                .isEqualTo(properties.getPasswordStrength());
        platform.update(settings -> settings.withPasswordStrength(" maximum "));
        assertThat(config.activePasswordStrength(platform, properties).strength())
                .isEqualTo(PasswordStrength.MAXIMUM);
        platform.update(settings -> settings.withPasswordStrength("bogus"));
        assertThat(config.activePasswordStrength(platform, properties).strength())
                .isEqualTo(properties.getPasswordStrength());
    }

    @Test
    void suspendedOperatorIsRefused() {
        StorageLayout layout = layout();
        AppUserStore store = new AppUserStore(layout, new UserStore(new YamlStore()), new RunwaySecurityProperties());
        PasswordEncoder encoder = config.passwordEncoder(new ActivePasswordStrength(PasswordStrength.STANDARD));
        store.save(new User("op1", "olga", encoder.encode("s3cret-pass"), "Olga", "", false, false,
                Realm.APPLICATION, Set.of("SYSTEMADMIN"), List.of()));
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider(new AppUserDetailsService(store));
        provider.setPasswordEncoder(encoder);
        AccountStatusChecks.verifyPasswordFirst(provider);
        assertThatThrownBy(() -> provider.authenticate(
                UsernamePasswordAuthenticationToken.unauthenticated("olga", "s3cret-pass")))
                .isInstanceOf(DisabledException.class);
    }

    private StorageLayout layout() {
        StorageProperties props = new StorageProperties();
        props.setExternal(root);
        return StorageLayout.from(props);
    }
}
