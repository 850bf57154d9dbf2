/*
 * Reads and rewrites each site's signature file through PluginSiteFiles. add reads the whole list,
 * appends, trims to the newest max and writes everything back, while replace writes the given text
 * unchanged. The two writing methods are synchronized on the instance, so two adds cannot
 * interleave their read and write. names and text are not synchronized.
 */
package com.example.hello;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mx.raldaro.runway.spi.service.PluginSiteFiles;

/**
 * The plugin's per-site data: the names signed through {@code POST /hello/sign}, one a line in
 * {@code sites/<site>/plugins/hello/signatures.txt}. Only the newest {@code max} names are kept.
 */
public class HelloSignatures {

	/** The file, relative to the plugin's folder of each site. */
	static final String FILE = "signatures.txt";

	private final PluginSiteFiles files;
	private final int max;

	public HelloSignatures(PluginSiteFiles files, int max) {
		this.files = files;
		this.max = max;
	}

	/** The names signed on a site, oldest first. */
	public List<String> names(String siteId) throws IOException {
		// Blank lines are dropped, so the file's final newline or blank lines in restored text
		// never give empty names.
		return text(siteId).map(t -> t.lines().filter(l -> !l.isBlank()).toList()).orElse(List.of());
	}

	/**
	 * Adds a name: trimmed, line breaks and control characters turned into spaces.
	 *
	 * @return the name as stored, or empty when nothing is left of it
	 */
	public synchronized Optional<String> add(String siteId, String name) throws IOException {
		// Every control character, such as a line break or tab, becomes a space before stripping.
		// So "Bo\nb" is stored as "Bo b" and each name stays on one line.
		String clean = name == null ? "" : name.replaceAll("\\p{Cntrl}", " ").strip();
		if (clean.isEmpty()) {
			return Optional.empty();
		}
		List<String> names = new ArrayList<>(names(siteId));
		names.add(clean);
		// With max 2 and stored [Ana, Bo b], adding Cy gives size 3, so the list is kept from
		// index 1: [Bo b, Cy].
		List<String> kept = names.subList(Math.max(0, names.size() - max), names.size());
		files.writeText(siteId, FILE, String.join("\n", kept) + "\n");
		return Optional.of(clean);
	}

	/** The file's whole text, or empty when nothing was signed yet. */
	public Optional<String> text(String siteId) throws IOException {
		return files.readText(siteId, FILE);
	}

	/** Replaces the file's whole text (a restore). */
	public synchronized void replace(String siteId, String text) throws IOException {
		// The text is written as given, without the cleaning and trimming that add applies.
		files.writeText(siteId, FILE, text);
	}
}
