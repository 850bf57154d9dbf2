package mx.raldaro.runway.quality;

import java.util.Comparator;
import java.util.List;

import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.Severity;

/**
 * The quality review of a page. Findings are ordered by severity, errors first, in a stable order.
 */
public record QualityReport(List<Finding> findings) {

  public QualityReport {
    // Stored as an immutable copy. List.copyOf throws NullPointerException on a null list or a
    // null finding.
    findings = List.copyOf(findings);
  }

  /** Sorts the findings by severity, errors first (the stream is stable within a severity). */
  public static QualityReport of(List<Finding> raw) {
    List<Finding> ordered =
        raw.stream().sorted(Comparator.comparingInt(f -> rank(f.severity()))).toList();
    return new QualityReport(ordered);
  }

  public boolean isEmpty() {
    return findings.isEmpty();
  }

  public boolean hasFindings() {
    return !findings.isEmpty();
  }

  public List<Finding> ofSeverity(Severity severity) {
    return findings.stream().filter(f -> f.severity() == severity).toList();
  }

  public long errors() {
    return count(Severity.ERROR);
  }

  public long warnings() {
    return count(Severity.WARNING);
  }

  public long infos() {
    return count(Severity.INFO);
  }

  private long count(Severity severity) {
    return findings.stream().filter(f -> f.severity() == severity).count();
  }

  private static int rank(Severity severity) {
    // No default branch. A new Severity constant fails to compile until it is given a rank.
    return switch (severity) {
      case ERROR -> 0;
      case WARNING -> 1;
      case INFO -> 2;
    };
  }
}
