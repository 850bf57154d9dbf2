package mx.raldaro.runway.spi;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.RenderFragment;
import mx.raldaro.runway.spi.model.WidgetView;

/**
 * A rendered piece of content contributed to a page body (a slider, a related-links block,
 * a feed aggregator, ...).
 */
public interface ContentWidget {

	/** Stable spec key identifying this widget. */
	String key();

	/** The renderable fragment for {@code view}. */
	RenderFragment render(WidgetView view);

	/**
	 * Optional capability flags this widget declares. The default is
	 * {@link Capabilities#none()}.
	 */
	default Capabilities capabilities() {
		// Shared empty instance; a widget has flags only by overriding this method.
		return Capabilities.none();
	}

}
