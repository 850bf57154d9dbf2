package mx.raldaro.runway.security;

import java.util.Objects;

/**
 * The password composition-strength level in effect.
 */
public record ActivePasswordStrength(PasswordStrength strength) {

    /**
     * A null strength fails here, so holders never see one.
     */
    public ActivePasswordStrength {
        Objects.requireNonNull(strength, "strength");
    }
}
