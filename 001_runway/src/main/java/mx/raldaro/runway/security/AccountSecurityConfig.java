/*
 * Registers the shared security beans in dependency order. The strength bean is worked out once
 * from the saved or configured setting, and the password encoder is built from it. The login
 * listener receives whichever LoginAttemptGate is in force when it is created. The permissive
 * gate, form guard and trusted-device issuer are plain defaults that other beans may outrank.
 */
package mx.raldaro.runway.security;

import java.util.Locale;

import mx.raldaro.runway.platform.PlatformSettingsStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.argon2.Argon2PasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Wires what both login realms share: the Argon2id password encoder at the strength in force, the
 * allow-all login protection defaults, the trusted-device hook that remembers no device, and the
 * listener that feeds sign-in outcomes to the attempt gate.
 *
 * <p>A protection plugin overrides the defaults with {@code @Primary} beans; the permissive ones
 * stay registered so the plugin manager can tell whether the override took.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(RunwaySecurityProperties.class)
public class AccountSecurityConfig {

    private static final Logger log = LoggerFactory.getLogger(AccountSecurityConfig.class);

    /**
     * The strength saved in platform.yml, else {@code runway.security.password-strength}. It is read
     * once here, so a newly saved strength applies after the next restart.
     */
    @Bean
    public ActivePasswordStrength activePasswordStrength(PlatformSettingsStore platform,
                                                         RunwaySecurityProperties properties) {
        // The saved name is trimmed and upper-cased, so ' high ' selects HIGH. An unknown name is
        // logged and the configured property is used instead, rather than failing startup.
        String saved = platform.get().strength().orElse(null);
        if (saved != null) {
            try {
                return new ActivePasswordStrength(PasswordStrength.valueOf(saved.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException unknown) {
                log.warn("platform.yml: unknown password strength '{}'; using {}", saved,
                        properties.getPasswordStrength());
            }
        }
        return new ActivePasswordStrength(properties.getPasswordStrength());
    }

    /**
     * Argon2id at the cost of the strength in force. A stored hash carries its own parameters, so
     * hashes made at another strength still verify.
     */
    @Bean
    public PasswordEncoder passwordEncoder(ActivePasswordStrength strength) {
        // salt 16 bytes, hash 32 bytes, one lane; memory in KiB and passes per level.
        return switch (strength.strength()) {
            // Memory is given in KiB: STANDARD uses 19 * 1024, or 19 MiB, with two passes; HIGH
            // uses 64 MiB with three; MAXIMUM uses 128 MiB with four. The switch has no default,
            // so adding a PasswordStrength constant stops this from compiling until a case is
            // added.
            case STANDARD -> new Argon2PasswordEncoder(16, 32, 1, 19 * 1024, 2);
            case HIGH -> new Argon2PasswordEncoder(16, 32, 1, 64 * 1024, 3);
            case MAXIMUM -> new Argon2PasswordEncoder(16, 32, 1, 128 * 1024, 4);
        };
    }

    /** The default gate: never locks. */
    @Bean
    public LoginAttemptGate permissiveLoginAttemptGate() {
        return new PermissiveLoginAttemptGate();
    }

    /** The default form guard: allows every form. */
    @Bean
    public LoginFormGuard permissiveLoginFormGuard() {
        return new PermissiveLoginFormGuard();
    }

    /** The default trusted-device issuer: remembers no device, so every sign-in stays session-only. */
    @Bean
    public TrustedDeviceIssuer trustedDeviceIssuer() {
        // The lambda ignores all three arguments and writes nothing to the response.
        return (request, response, scope) -> { };
    }

    /** Feeds authentication successes and failures to the gate in force. */
    @Bean
    public LoginAttemptEventListener loginAttemptEventListener(LoginAttemptGate loginAttemptGate) {
        // The gate is injected once, at creation, so the listener keeps the gate chosen then; when
        // an @Primary gate is registered, that is the one it receives.
        return new LoginAttemptEventListener(loginAttemptGate);
    }
}
