package mx.raldaro.runway.spi;

/**
 * Operator control for the built-in login CAPTCHA of a site.
 */
public interface SiteLoginProtectionControl {

	boolean captchaEnabled(String siteKey);

	void disableCaptcha(String siteKey);

}
