package mx.raldaro.runway.protect;

import mx.raldaro.runway.spi.SiteLoginProtectionControl;

import org.springframework.stereotype.Component;

/** Default {@link SiteLoginProtectionControl}: the captcha is never enabled, and disabling it does nothing. */
@Component
public class NoSiteLoginProtectionControl implements SiteLoginProtectionControl {

    @Override
    public boolean captchaEnabled(String siteId) {
        // Always false, so there is never anything for disableCaptcha to turn off.
        return false;
    }

    @Override
    public void disableCaptcha(String siteId) {
    }
}
