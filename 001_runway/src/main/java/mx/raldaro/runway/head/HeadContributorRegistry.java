package mx.raldaro.runway.head;

import java.util.ArrayList;
import java.util.List;

import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.model.HeadContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;

/**
 * Collects {@link HeadContributor} beans, renders their contributions for the page {@code <head>} and
 * reports which source paths the contributions declare.
 *
 * <p>This is the generic part of any head-injection mechanism: it has no knowledge of any specific
 * integration. Each concrete integration ships its own contributor bean and this registry picks it up
 * automatically.
 *
 * <p>Iteration order follows {@link AnnotationAwareOrderComparator} (so {@code @Order} applies). Each
 * contributor is then indexed by its {@link HeadContributor#key()} through the {@link ContributionGuard},
 * which also guards every {@code render} ({@link ContributionGuard.Axis#HEAD}) and {@code headInputs}
 * ({@link ContributionGuard.Axis#HEAD_INPUTS}) call.
 */
@Component
public class HeadContributorRegistry {

    private final List<HeadContributor> contributors;
    private final ContributionGuard guard;

    // Convenience constructor for call sites without a container-supplied guard: uses the standalone guard.
    public HeadContributorRegistry(List<HeadContributor> contributors) {
        this(contributors, ContributionGuard.standalone());
    }

    /** Container-supplied guard. */
    @Autowired
    public HeadContributorRegistry(List<HeadContributor> contributors, ContributionGuard guard) {
        // Sort before indexing so iteration order (and so the injected markup) is deterministic regardless of
        // the order of the injected List.
        List<HeadContributor> ordered = new ArrayList<>(contributors);
        AnnotationAwareOrderComparator.sort(ordered);
        this.guard = guard;
        // Only the values the guard's index returns are kept, in the map's iteration order, so how
        // the guard treats duplicate keys decides which contributors render. List.copyOf makes the
        // list unmodifiable and rejects null elements.
        this.contributors = List.copyOf(guard.index("HeadContributor", ordered, HeadContributor::key).values());
    }

    public boolean isEmpty() {
        return contributors.isEmpty();
    }

    /**
     * One render pass's result: the joined markup and whether any contributor's render failed.
     */
    public record Rendered(String markup, boolean degraded) {
    }

    /** All contributions for a context, joined into a single fragment for the page {@code <head>}, plus the per-pass degraded signal. */
    public Rendered renderChecked(HeadContext ctx) {
        StringBuilder out = new StringBuilder();
        boolean degraded = false;
        for (HeadContributor contributor : contributors) {
            // A one-element array because the lambda can only capture effectively final locals. It
            // stays null when the guard does not complete the call.
            String html[] = {null};
            // A failed render marks the whole pass degraded and adds nothing, but the remaining
            // contributors still render.
            if (!guard.run(contributor, ContributionGuard.Axis.HEAD, contributor.key(),
                    () -> html[0] = contributor.render(ctx))) {
                degraded = true;
                continue;
            }
            // Null or blank output is skipped without marking the pass degraded.
            if (html[0] == null || html[0].isBlank()) {
                continue;
            }
            // The separator goes only between non-empty fragments. For example, "a", a blank and "
            // b " give "a\nb".
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(html[0].strip());
        }
        return new Rendered(out.toString(), degraded);
    }

    /**
     * All contributions for a context, joined into a single fragment for the page {@code <head>}. Each
     * contributor's markup is kept on its own line. Delegates to {@link #renderChecked}.
     */
    public String render(HeadContext ctx) {
        return renderChecked(ctx).markup();
    }

    /**
     * The deduplicated, sorted source paths every contributor declared for {@code siteId}. A contributor whose
     * {@code headInputs} fails or returns null contributes an empty list.
     */
    public List<String> declaredInputs(String siteId) {
        // Null or blank paths are dropped, then duplicates are removed and the rest sorted. For
        // example, ["b", "a", "", "b"] gives ["a", "b"].
        return contributors.stream()
                .flatMap(contributor -> guard.callNonNull(contributor, ContributionGuard.Axis.HEAD_INPUTS,
                                contributor.key(), () -> contributor.headInputs(siteId), List::<String>of)
                        .stream())
                .filter(p -> p != null && !p.isBlank())
                .distinct()
                .sorted()
                .toList();
    }
}
