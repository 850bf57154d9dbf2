package mx.raldaro.runway.spi.model;

/** Pre-rendered HTML fragment, injected as-is. {@link #of} never throws -- a null/empty input
 *  degrades to {@link #empty()}. */
public record RenderFragment(String html) {

	private static final RenderFragment EMPTY = new RenderFragment("");

	public RenderFragment {
		html = html == null ? "" : html;
	}

	public static RenderFragment empty() {
		return EMPTY;
	}

	public static RenderFragment of(String html) {
		// Null or empty input returns the shared EMPTY instead of a new record.
		return (html == null || html.isEmpty()) ? EMPTY : new RenderFragment(html);
	}

	/** True when there is nothing to inject. */
	public boolean isEmpty() {
		return html.isEmpty();
	}
}
