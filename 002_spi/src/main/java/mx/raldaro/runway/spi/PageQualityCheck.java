package mx.raldaro.runway.spi;

import java.util.List;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

/**
 * An advisory page-quality check whose findings are surfaced to the operator.
 */
public interface PageQualityCheck {

	/** Stable key, plugin-prefixed (e.g. "open-resources/leftover"). */
	String key();

	/**
	 * Inspect one rendered page and return the findings for it. An empty list declares the
	 * page clean.
	 */
	List<Finding> inspect(PageView page);

	/**
	 * Optional capability flags this check declares. The default is
	 * {@link Capabilities#none()}.
	 */
	default Capabilities capabilities() {
		// No flags unless overridden; callers receive the shared empty instance rather than a new
		// set.
		return Capabilities.none();
	}

}
