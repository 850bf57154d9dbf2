package mx.raldaro.runway.spi.model;

import java.util.List;

/**
 * Icon-kind presence hints.
 *
 * @param iconKeys icon-kind plugin keys present (e.g. List.of("favicons")).
 * @param hasManifest true when the manifest plugin is present.
 * @param themeColor the theme color, or null.
 */
public record IconHints(List<String> iconKeys, boolean hasManifest, String themeColor) {

	/** No theme-color, no hints, no manifest. */
	public static final IconHints NONE = new IconHints(List.of(), false, null);

	public IconHints {
		// List.copyOf throws on a null key.
		iconKeys = iconKeys == null ? List.of() : List.copyOf(iconKeys);
	}

	public boolean isEmpty() {
		// A blank theme color counts as absent; all three hints must be absent for this to be
		// true.
		return iconKeys.isEmpty() && !hasManifest && (themeColor == null || themeColor.isBlank());
	}

}
