/*
 * Starts a bare Spring Boot application so that only the shipped resources act: the registered
 * initializer, the import of the host's external/application.yml, and the declared kernel-settings
 * keys. KernelSettingsService saves console settings into platform.yml in the same external
 * folder. A second start then checks which values are in force. Host-set keys win and are reported
 * as locks, undeclared keys in platform.yml are ignored, and a bad value is refused with a message
 * code before anything is stored.
 */
package mx.raldaro.runway.platform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.crypto.AesGcmSecretCipher;
import mx.raldaro.runway.plugin.SettingValidationException;
import mx.raldaro.runway.security.RunwaySecurityProperties;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.storage.YamlStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Console-saved kernel settings through the shipped resources: spring.factories registers the
 * initializer, application.yml imports the host's external/application.yml, kernel-settings.yml declares
 * the keys.
 */
class KernelSettingsStartupTest {

    @TempDir
    Path external;

    /**
     * This configuration has no beans, so every property in the environment comes from the shipped
     * resources and the command-line argument.
     */
    @Configuration(proxyBeanMethods = false)
    static class Empty {
    }

    /**
     * The external folder is passed as an argument, so the initializer and the yml import both
     * read from the test's temporary folder.
     */
    private ConfigurableApplicationContext start() {
        return new SpringApplicationBuilder(Empty.class).web(WebApplicationType.NONE)
                .bannerMode(Banner.Mode.OFF).logStartupInfo(false)
                .run("--runway.storage.external=" + external);
    }

    /**
     * The service writes platform.yml in the same external folder that start() reads. A later
     * start therefore sees what was saved here.
     */
    private KernelSettingsService service(ConfigurableEnvironment env) {
        StorageProperties props = new StorageProperties();
        props.setExternal(external);
        PlatformSettingsStore store = new PlatformSettingsStore(StorageLayout.from(props, null), new YamlStore());
        return new KernelSettingsService(store, new HostSettings(env), env,
                new AesGcmSecretCipher(new RunwaySecurityProperties()));
    }

    @Test
    void savedSettingIsInForceAfterRestartAndHostSetKeyStaysLocked() throws Exception {
        // The host file pins app-master-id and sets max-retention-days to 7. That second key
        // becomes locked, so the console cannot change it.
        Files.writeString(external.resolve("application.yml"), """
                runway:
                  security:
                    app-master-id: app-master
                  logs:
                    max-retention-days: 7
                """);
        try (ConfigurableApplicationContext first = start()) {
            KernelSettingsService settings = service(first.getEnvironment());
            // A lock maps the key to the file that set it. The unlocked activity key remains
            // editable.
            assertThat(settings.locks("activity"))
                    .containsEntry("runway.logs.max-retention-days", "external/application.yml")
                    .doesNotContainKey("runway.activity.retention-days");

            // The toggle is saved as "on", and the test later reads it back as "true". Trusted
            // CIDRs are given one per line.
            settings.save("backups", Map.of("runway.backups.schedule.enabled", "on",
                    "runway.backups.schedule.cron", "0 0 4 * * *", "runway.backups.retention.max-count", "5"));
            settings.save("activity", Map.of("runway.logs.max-retention-days", "30",
                    "runway.activity.retention-days", "90"));
            settings.save("server", Map.of("runway.proxy.trusted-cidrs", "203.0.113.0/24\n198.51.100.0/24",
                    "server.servlet.session.timeout", "30m"));
            // A value that was saved is reported as pending until a restart puts it in force.
            assertThat(settings.pendingKeys("backups")).contains("runway.backups.schedule.cron");
        }
        String stored = Files.readString(external.resolve("platform.yml"));
        // the host-set key is never stored; a value equal to the default is not stored either
        assertThat(stored).contains("runway.activity.retention-days")
                .doesNotContain("max-retention-days").doesNotContain("session.timeout");

        // A fresh context rereads platform.yml, so the saved values come from the initializer
        // rather than from the service.
        try (ConfigurableApplicationContext second = start()) {
            ConfigurableEnvironment env = second.getEnvironment();
            assertThat(env.getProperty("runway.security.app-master-id")).isEqualTo("app-master");
            assertThat(env.getProperty("runway.backups.schedule.enabled")).isEqualTo("true");
            assertThat(env.getProperty("runway.backups.schedule.cron")).isEqualTo("0 0 4 * * *");
            assertThat(env.getProperty("runway.activity.retention-days")).isEqualTo("90");
            // The host's 7 still holds, because the console's 30 was never stored.
            assertThat(env.getProperty("runway.logs.max-retention-days")).isEqualTo("7");
            // The newline-separated CIDRs bind as a two-element list.
            assertThat(Binder.get(env).bind("runway.proxy.trusted-cidrs", Bindable.listOf(String.class)).get())
                    .containsExactly("203.0.113.0/24", "198.51.100.0/24");
            // shipped defaults stay below the console's values
            assertThat(env.getProperty("spring.security.filter.order")).isEqualTo("100");
            // A console-saved key has no host origin, so it is not shown as locked.
            assertThat(new HostSettings(env).origin("runway.backups.schedule.cron")).isEmpty();
        }
    }

    @Test
    void undeclaredKeysInPlatformYmlAreIgnored() throws Exception {
        // This platform.yml is written by hand. It holds a declared key with a value, an
        // undeclared key, and a declared key with an empty value.
        Files.writeString(external.resolve("platform.yml"), """
                settings:
                  runway.bandwidth.retention-days: "30"
                  runway.security.app-master-id: intruder
                  runway.activity.retention-days:
                """);
        try (ConfigurableApplicationContext context = start()) {
            // Only the declared key with a value reaches the environment. The undeclared
            // app-master-id is dropped, and so is the empty activity entry.
            assertThat(context.getEnvironment().getProperty("runway.bandwidth.retention-days")).isEqualTo("30");
            assertThat(context.getEnvironment().getProperty("runway.activity.retention-days")).isNull();
            assertThat(context.getEnvironment().getProperty("runway.security.app-master-id")).isNull();
        }
    }

    @Test
    void saveRefusesBadFormatsAndCrossCheckFailures() {
        // This test writes no host file, so nothing is locked here.
        try (ConfigurableApplicationContext context = start()) {
            KernelSettingsService settings = service(context.getEnvironment());
            // The screen list comes back in a fixed order.
            assertThat(KernelSettings.screens()).containsExactly("server", "backups", "bandwidth", "activity",
                    "plugins");
            // Each refusal carries its own code: an out-of-range thread count, a language the
            // console does not offer, and a size that cannot be parsed.
            assertThatThrownBy(() -> settings.save("server", Map.of("server.jetty.threads.min", "300")))
                    .extracting(e -> ((SettingValidationException) e).code()).isEqualTo("op.config.invalid.threads");
            assertThatThrownBy(() -> settings.save("server", Map.of("runway.operator.default-language", "fr")))
                    .extracting(e -> ((SettingValidationException) e).code())
                    .isEqualTo("op.config.invalid.languageNotOffered");
            assertThatThrownBy(() -> settings.save("server", Map.of("spring.servlet.multipart.max-file-size", "big")))
                    .extracting(e -> ((SettingValidationException) e).code()).isEqualTo("op.config.invalid.size");
            assertThat(List.copyOf(settings.locks("server").keySet())).isEmpty();
        }
    }
}
