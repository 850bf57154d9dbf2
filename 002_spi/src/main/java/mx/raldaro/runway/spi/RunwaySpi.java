package mx.raldaro.runway.spi;

/**
 * Anchor for the {@code mx.raldaro.runway.spi} package, providing the library-version
 * accessor.
 */
public final class RunwaySpi {

	public static final String VERSION = "1.2.0";

	private RunwaySpi() {
	}

	/**
	 * javac inlines VERSION into callers, whereas this call reports the value of the library
	 * actually loaded.
	 */
	public static String runtimeVersion() {
		return VERSION;
	}

}
