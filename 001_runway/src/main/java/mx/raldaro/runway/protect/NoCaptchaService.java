package mx.raldaro.runway.protect;

import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.model.CaptchaWidget;

import org.springframework.stereotype.Component;

/**
 * Default {@link CaptchaService}: off. The widget is inactive and every verification
 * passes, so no captcha provider or key is needed.
 */
@Component
public class NoCaptchaService implements CaptchaService {

    @Override
    public CaptchaWidget widgetForSite(String siteId) {
        return CaptchaWidget.inactive();
    }

    @Override
    public boolean verify(String siteId, String token, String clientIp) {
        // Every token passes, including null or empty, and siteId and clientIp are ignored.
        return true;
    }
}
