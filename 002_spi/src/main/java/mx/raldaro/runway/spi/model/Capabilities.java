/*
 * An immutable set of capability strings. none() and an empty call to of() both return one shared
 * empty instance, and with() builds a new record instead of changing this one. Duplicate flags
 * collapse into one.
 */
package mx.raldaro.runway.spi.model;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An immutable set of capability flags.
 */
public record Capabilities(Set<String> flags) {

	private static final Capabilities NONE = new Capabilities(Set.of());

	public Capabilities {
		// Set.copyOf throws NullPointerException on any null element, so a null flag fails here. A
		// null set becomes empty.
		flags = flags == null ? Set.of() : Set.copyOf(flags);
	}

	public static Capabilities none() {
		return NONE;
	}

	public static Capabilities of(String... flags) {
		if (flags == null || flags.length == 0) {
			return NONE;
		}
		return new Capabilities(new LinkedHashSet<>(Arrays.asList(flags)));
	}

	public boolean has(String flag) {
		return flag != null && flags.contains(flag);
	}

	public boolean isEmpty() {
		return flags.isEmpty();
	}

	/**
	 * A copy of this set with {@code more} added; rejects null flags.
	 */
	public Capabilities with(String... more) {
		if (more == null || more.length == 0) {
			return this;
		}
		LinkedHashSet<String> set = new LinkedHashSet<>(flags);
		set.addAll(Arrays.asList(more));
		for (String f : set) {
			Objects.requireNonNull(f, "capability flag");
		}
		return new Capabilities(set);
	}

}
