package mx.raldaro.runway.quality;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageWriteService;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteViews;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.Severity;
import mx.raldaro.runway.web.DraftRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Turns the {@link PageQualityService} into a publish gate: a page with a {@link Severity#ERROR}
 * finding in any of its locales is reported as blocked. {@link Severity#WARNING} and
 * {@link Severity#INFO} findings never block.
 *
 * <p>A page that cannot be rendered yields a {@link #RENDER_FAILED} error, so it is blocked too.
 */
@Component
public class QualityGate {

  /**
   * Render failures are logged here with the stack trace, then turned into a finding instead of
   * propagating.
   */
  private static final Logger log = LoggerFactory.getLogger(QualityGate.class);

  /** Finding code emitted as a {@link Severity#ERROR} when the page fails to render. */
  public static final String RENDER_FAILED = "renderFailed";

  private final PageWriteService writer;
  private final DraftRenderer renderer;
  private final PageQualityService quality;

  public QualityGate(
      PageWriteService writer, DraftRenderer renderer, PageQualityService quality) {
    this.writer = writer;
    this.renderer = renderer;
    this.quality = quality;
  }

  /**
   * The full quality report for the body about to publish, rendered at {@code locale}.
   *
   * @param writerHtml Writer Mode body
   * @param thxml Thymeleaf markup
   */
  public QualityReport inspect(
      Site site, Page candidate, String writerHtml, String thxml, Locale locale) {
    String resolvedHtml;
    try {
      // By the time this catch runs, render's finally block has already deleted the scratch page.
      resolvedHtml = render(site, candidate, writerHtml, thxml, locale);
    } catch (RuntimeException ex) {
      log.warn("quality render failed for {}/{}", site.id(), candidate.slug(), ex);
      // The checks never run on a body that failed to render. The single error blocks the page in
      // this locale.
      return QualityReport.of(
          List.of(Finding.error(RENDER_FAILED, "the page could not be rendered")));
    }
    return quality.inspect(SiteViews.toView(site), candidate, locale, resolvedHtml);
  }

  /**
   * The {@link Severity#ERROR} findings the body trips in <em>any</em> of the candidate's locales,
   * deduplicated by code and message. Empty means the gate passes.
   */
  public List<Finding> blocking(Site site, Page candidate, String writerHtml, String thxml) {
    Map<String, Finding> errors = new LinkedHashMap<>();
    // Each locale is rendered and inspected on its own, so the body is written and deleted once
    // per locale.
    for (Locale locale : locales(site, candidate)) {
      for (Finding finding :
          inspect(site, candidate, writerHtml, thxml, locale).ofSeverity(Severity.ERROR)) {
        // The key joins code and message with "|", so an error repeated across locales appears
        // once. The instance from the earliest locale (default first) is the one kept.
        errors.putIfAbsent(finding.code() + "|" + finding.message(), finding);
      }
    }
    // Immutable copy. The order follows the locale order and then the findings' order within each
    // report.
    return List.copyOf(errors.values());
  }

  /** The candidate's locales, site default first; no declared locales means the site default. */
  private static List<Locale> locales(Site site, Page page) {
    if (page.locales().isEmpty()) {
      return List.of(site.defaultLocale());
    }
    List<Locale> ordered = new ArrayList<>(page.locales());
    // remove returns false when the default locale is not declared, and the list is then left as
    // the page declares it. For example, [fr, es] with default es becomes [es, fr].
    if (ordered.remove(site.defaultLocale())) {
      ordered.add(0, site.defaultLocale());
    }
    return ordered;
  }

  /** Writes the body as a throwaway draft page, renders it, and always deletes it again. */
  private String render(Site site, Page candidate, String writerHtml, String thxml, Locale locale) {
    // A random UUID with its four dashes stripped gives 32 hex characters. Concurrent inspections
    // of one page therefore never share a scratch slug.
    String slug = "rw-preview-" + UUID.randomUUID().toString().replace("-", "");
    Page scratch = candidate.renamedTo(slug, candidate.path()).withDraft(true);
    try {
      writer.writeScratch(site.id(), scratch, writerHtml, thxml);
      return renderer.render(site, scratch, locale, "");
    } finally {
      // Runs even when writeScratch or render throws, so no scratch page outlives the call.
      writer.delete(site.id(), slug);
    }
  }
}
