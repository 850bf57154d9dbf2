package mx.raldaro.runway.quality;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.BiFunction;

import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

import org.springframework.stereotype.Component;

/**
 * The title or description isn't a copy of another published page's on the same site.
 *
 * <p>This is the only check that reads across pages rather than at one, so it reads
 * {@link PageStore} directly: a {@link PageQualityCheck} receives one {@link PageView}
 * and nothing about the rest of the site.
 *
 * <p>Only pages that have the inspected locale are compared, so the same title in two
 * languages is not a duplicate. Virtual pages are not checked.
 */
@Component
public class DuplicateMetaCheck implements PageQualityCheck {

    private final PageStore pages;

    public DuplicateMetaCheck(PageStore pages) {
        this.pages = pages;
    }

    @Override public String key() { return "core.duplicates"; }

    @Override
    public List<Finding> inspect(PageView view) {
        // Virtual pages get no findings, not even for a blank title.
        if (view.page().isVirtual()) return List.of();

        Locale locale = view.locale();
        var siteDefault = view.site().defaultLocale();
        // Only published pages with this locale are compared, and the inspected page is excluded
        // by slug. The inspected page itself does not need to be published.
        List<Page> others = pages.findAll(view.site().id()).stream()
                .filter(Page::published)
                .filter(p -> !p.slug().equals(view.page().slug()))
                .filter(p -> p.hasLocale(locale, siteDefault))
                .toList();

        var findings = new ArrayList<Finding>(2);
        // Each other page's title is read in the inspected locale via titleFor, so each language
        // is compared against the same language.
        duplicate(view.page().title(), others, Page::titleFor, locale)
                .ifPresent(slugs -> findings.add(Finding.warning("title.duplicate",
                        "the title is also used by: " + slugs)));
        duplicate(view.page().description(), others, Page::descriptionFor, locale)
                .ifPresent(slugs -> findings.add(Finding.warning("description.duplicate",
                        "the description is also used by: " + slugs)));
        return findings;
    }

    private static Optional<String> duplicate(String mine, List<Page> others,
                                              BiFunction<Page, Locale, String> value,
                                              Locale locale) {
        // A blank value reports no duplicate, so pages with blank values never clash with each
        // other.
        if (mine == null || mine.isBlank()) return Optional.empty();
        String key = key(mine);
        // A null value on another page maps to the empty key, which can never equal the non-blank
        // key of this page.
        List<String> clashes = others.stream()
                .filter(p -> key.equals(key(value.apply(p, locale))))
                .map(Page::slug)
                .toList();
        // The slugs are joined in findAll order, for example "about, team".
        return clashes.isEmpty() ? Optional.empty() : Optional.of(String.join(", ", clashes));
    }

    /** Collapsed whitespace, case-folded: the comparison a human makes, not a byte diff. */
    private static String key(String value) {
        // For example, "  About   Us\n" and "about us" both become "about us". Locale.ROOT keeps
        // the case folding independent of the server's default locale.
        return value == null ? "" : value.strip().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
