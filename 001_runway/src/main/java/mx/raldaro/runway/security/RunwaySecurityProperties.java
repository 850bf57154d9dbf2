package mx.raldaro.runway.security;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Security settings, bound from {@code runway.security.*}.
 *
 * <p>{@code app-master-id} pins the one application superadmin; while it is unset the server runs the
 * first-run wizard. {@code secret-key} is the passphrase stored secrets are encrypted with; without one no
 * secret can be stored. {@code password-strength} is the Argon2id cost used when {@code platform.yml} names
 * none.
 */
@ConfigurationProperties("runway.security")
public class RunwaySecurityProperties {

    /** Principal id of the application superadmin; null or blank pins nobody (wizard mode). */
    private String appMasterId;

    /** Passphrase for encrypting stored secrets; null or blank leaves the secret cipher unavailable. */
    private String secretKey;

    /** The default password-hashing strength. Never null. */
    private PasswordStrength passwordStrength = PasswordStrength.STANDARD;

    public String getAppMasterId() {
        return appMasterId;
    }

    public void setAppMasterId(String appMasterId) {
        this.appMasterId = appMasterId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public PasswordStrength getPasswordStrength() {
        return passwordStrength;
    }

    public void setPasswordStrength(PasswordStrength passwordStrength) {
        this.passwordStrength = passwordStrength;
    }
}
