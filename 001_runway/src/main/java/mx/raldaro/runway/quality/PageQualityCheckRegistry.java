package mx.raldaro.runway.quality;

import java.util.ArrayList;
import java.util.List;

import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;

/**
 * Runs every registered {@link PageQualityCheck} against a page and collects their findings.
 *
 * <p>Checks run in Spring order, each through the {@link ContributionGuard}. A check that fails
 * to run is reported as a warning naming it, so a broken check neither hides the rest of the
 * report nor vanishes silently.
 */
@Component
public class PageQualityCheckRegistry {

    /** The finding code for a check that failed to run. */
    public static final String CHECK_FAILED = "check.failed";

    private final List<PageQualityCheck> checks;
    private final ContributionGuard guard;

    /** Convenience constructor using a standalone guard. */
    public PageQualityCheckRegistry(List<PageQualityCheck> checks) {
        // Uses a standalone guard, so no injected ContributionGuard is needed.
        this(checks, ContributionGuard.standalone());
    }

    @Autowired
    public PageQualityCheckRegistry(List<PageQualityCheck> checks, ContributionGuard guard) {
        // The list is copied before sorting so the injected list is left as given. The order
        // follows Ordered, @Order and @Priority.
        var ordered = new ArrayList<>(checks);
        AnnotationAwareOrderComparator.sort(ordered);
        this.guard = guard;
        // Indexed by key once, at construction.
        this.checks = List.copyOf(guard.index(
                "PageQualityCheck", ordered, PageQualityCheck::key).values());
    }

    /** True when no checks are registered. */
    public boolean isEmpty() {
        return checks.isEmpty();
    }

    public List<Finding> inspect(PageView page) {
        var findings = new ArrayList<Finding>();
        for (PageQualityCheck check : checks) {
            // A check that throws is replaced by a single check.failed warning naming its key, and
            // the loop continues with the next check.
            List<Finding> reported = guard.call(check, ContributionGuard.Axis.QUALITY,
                    check.key(), () -> check.inspect(page),
                    () -> List.of(Finding.warning(CHECK_FAILED,
                            "the quality check '" + check.key()
                                    + "' failed to run, so its result is missing")));
            // A check may return null or a list with null entries; both are skipped rather than
            // failing the report.
            if (reported != null) {
                for (Finding finding : reported) {
                    if (finding != null) findings.add(finding);
                }
            }
        }
        // An immutable copy. Findings appear in check order, then in each check's own order.
        return List.copyOf(findings);
    }
}
