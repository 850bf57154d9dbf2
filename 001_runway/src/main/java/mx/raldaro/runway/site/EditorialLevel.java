package mx.raldaro.runway.site;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * How much editorial governance a {@link Site} runs under: whether the submit-time style checks
 * are enforced and whether a submission must be reviewed before it goes live.
 *
 * <p>The value is serialized by its {@linkplain #key() key} ({@code "advisory"} /
 * {@code "enforced"} / {@code "reviewed"}) rather than the enum name. A missing or unknown value
 * reads as {@link #ADVISORY}.
 */
public enum EditorialLevel {

  /** Checks run and their findings are <em>advisory</em> only — nothing is blocked. The default. */
  ADVISORY,

  /** The style checks are <em>enforced</em>. */
  ENFORCED,

  /** Checks are enforced <em>and</em> every submission must be reviewed. */
  REVIEWED;

  private static final Logger log = LoggerFactory.getLogger(EditorialLevel.class);

  /** Whether the submit-time style checks are enforced (blocking); {@code false} leaves them
    * advisory. */
  public boolean enforcesChecks() {
    // Both ENFORCED and REVIEWED enforce. Only ADVISORY leaves the checks non-blocking, so any
    // constant added later enforces unless this line changes.
    return this != ADVISORY;
  }

  /** Whether a submission must go through review before it can publish. */
  public boolean requiresReview() {
    return this == REVIEWED;
  }

  /**
   * Stable, lower-case key ({@code "advisory"} / {@code "enforced"} / {@code "reviewed"}) used for
   * serialization and accepted back by {@link #fromKey}.
   */
  @JsonValue
  public String key() {
    // The key is derived from the constant name. Renaming a constant changes its stored value, and
    // keys stored under the old name then read as ADVISORY.
    return name().toLowerCase(Locale.ROOT);
  }

  /**
   * Parses a stored key, tolerating {@code null}/blank and case/whitespace, defaulting to
   * {@link #ADVISORY}. An unknown value also reads as {@link #ADVISORY} (logged).
   */
  @JsonCreator
  public static EditorialLevel fromKey(String key) {
    if (key == null || key.isBlank()) {
      return ADVISORY;
    }
    for (EditorialLevel level : values()) {
      // The input is trimmed and lower-cased, so " Enforced " matches "enforced".
      if (level.key().equals(key.trim().toLowerCase(Locale.ROOT))) {
        return level;
      }
    }
    log.warn("unknown editorial level '{}' — treating the site as advisory", key);
    return ADVISORY;
  }

  /**
   * The level for the exact (trimmed) {@link #key() key}, or empty when {@code key} isn't one — the
   * strict counterpart to {@link #fromKey}.
   */
  public static Optional<EditorialLevel> parseStrict(String key) {
    if (key == null) {
      return Optional.empty();
    }
    for (EditorialLevel level : values()) {
      // The input is trimmed but not lower-cased, so "ENFORCED" yields empty here even though
      // fromKey accepts it.
      if (level.key().equals(key.trim())) {
        return Optional.of(level);
      }
    }
    return Optional.empty();
  }
}
