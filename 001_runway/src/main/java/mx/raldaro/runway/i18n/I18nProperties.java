/*
 * Carries a single bundle-cache setting as a bean property that Spring Boot binds from
 * configuration.
 */
package mx.raldaro.runway.i18n;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Message-bundle settings, bound from {@code runway.i18n.*}.
 *
 * <p>{@code cache-seconds} is how long a loaded bundle is kept before its file is checked again for
 * changes; {@code 0} checks on every access, a negative value counts as {@code 0}.
 */
@ConfigurationProperties("runway.i18n")
public class I18nProperties {

    private int cacheSeconds = 60;

    public int getCacheSeconds() {
        return cacheSeconds;
    }

    /**
     * Stores the value exactly as given, negatives included; nothing in this class clamps them to
     * zero.
     */
    public void setCacheSeconds(int cacheSeconds) {
        this.cacheSeconds = cacheSeconds;
    }
}
