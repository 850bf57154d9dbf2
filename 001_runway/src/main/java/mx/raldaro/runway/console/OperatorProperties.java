package mx.raldaro.runway.console;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Operator Console UI settings. {@code runway.operator.ui-languages} lists the
 * chrome languages offered in the topbar switcher.
 */
@ConfigurationProperties("runway.operator")
public class OperatorProperties {

    /** Chrome languages for the Operator UI. */
    private List<String> uiLanguages = List.of("en", "es");

    /** The default chrome language. */
    private String defaultLanguage = "en";

    public List<String> getUiLanguages() {
        return uiLanguages;
    }

    /**
     * Bound from runway.operator.ui-languages. Every operator page receives this list as
     * operatorLanguages, in the order given here.
     */
    public void setUiLanguages(List<String> uiLanguages) {
        this.uiLanguages = uiLanguages;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }
}
