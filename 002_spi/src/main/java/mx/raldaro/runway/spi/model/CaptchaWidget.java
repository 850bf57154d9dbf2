package mx.raldaro.runway.spi.model;

/**
 * Provider-owned login CAPTCHA markup plus the hidden token field name that the engine can
 * render into a login form. {@link #active()} is false when the provider renders nothing.
 */
public record CaptchaWidget(boolean active, String tokenField, String html) {

	public CaptchaWidget {
		// Null fields become empty strings, so renderers never see a null field name or null
		// markup.
		tokenField = tokenField == null ? "" : tokenField;
		html = html == null ? "" : html;
	}

	public static CaptchaWidget inactive() {
		return new CaptchaWidget(false, "", "");
	}

}
