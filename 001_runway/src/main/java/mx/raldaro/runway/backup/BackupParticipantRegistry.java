package mx.raldaro.runway.backup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.spi.BackupParticipant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;

/**
 * Immutable index of every {@link BackupParticipant} Spring discovered.
 *
 * <p>Keyed by {@link BackupParticipant#key()} → participant, in {@code Ordered} order. Built once at startup.
 */
@Component
public class BackupParticipantRegistry {

	private final Map<String, BackupParticipant> byKey;
	private final ContributionGuard guard;

	public BackupParticipantRegistry(final List<BackupParticipant> participants) {
		// For construction outside Spring, where no guard bean is injected.
		this(participants, ContributionGuard.standalone());
	}

	@Autowired
	public BackupParticipantRegistry(final List<BackupParticipant> participants, final ContributionGuard guard) {
		// Copied because sort mutates the list, and the injected list may be unmodifiable.
		final List<BackupParticipant> ordered = new ArrayList<>(participants);
		// Sorted before indexing, so the guard receives participants in @Order/Ordered order and
		// all() iterates from its index.
		AnnotationAwareOrderComparator.sort(ordered);
		this.guard = guard;
		// The guard builds the key index, so duplicate keys are handled there rather than silently overwritten.
		this.byKey = Collections.unmodifiableMap(
			guard.index("BackupParticipant", ordered, BackupParticipant::key));
	}

	/** The contribution guard this registry was built with. */
	public ContributionGuard guard() {
		return guard;
	}

	/** All participants in order. */
	public Collection<BackupParticipant> all() {
		// A read-only view over the index; callers cannot add or remove participants.
		return byKey.values();
	}

	/** The participant bound to {@code key}, if any. */
	public Optional<BackupParticipant> find(final String key) {
		return Optional.ofNullable(byKey.get(key));
	}
}
