package mx.raldaro.runway.spi;

import mx.raldaro.runway.spi.model.CaptchaWidget;

/**
 * Anti-abuse protection for site login forms: renders the widget for a site and
 * verifies a posted token.
 */
public interface CaptchaService {

	CaptchaWidget widgetForSite(String siteKey);

	/**
	 * True means the posted token was accepted for this site's login form.
	 */
	boolean verify(String siteKey, String token, String remoteAddr);

}
