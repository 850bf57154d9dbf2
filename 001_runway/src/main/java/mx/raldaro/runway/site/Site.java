package mx.raldaro.runway.site;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import mx.raldaro.runway.storage.PathSafety;

/**
 * A site = one tenant's website, with its own hosts, locales, lifecycle status and editorial
 * settings.
 *
 * @param id the stable, safe slug
 * @param name the human-facing display name
 * @param hosts the hostname(s) ({@code Host} header values) that select this site;
 *     {@code null} becomes empty
 * @param defaultLocale the locale used when a request doesn't name one
 * @param locales the locales this site offers. {@code null} becomes empty; a non-empty list that
 *     does not start with {@link #defaultLocale()} gets it put first (and dropped from later
 *     positions).
 * @param baseUrl the absolute public origin the site is served at
 * @param status the lifecycle status; {@code null} becomes {@link SiteStatus#ACTIVE}
 * @param maintenance when {@code true}, the public site serves a {@code 503} maintenance page, while
 *     the editing surfaces (the {@linkplain mx.raldaro.runway.web.AppRealmPaths app realm} and the
 *     tenant {@linkplain mx.raldaro.runway.web.TenantConsolePaths console}) remain available (see
 *     {@link MaintenanceSiteFilter})
 * @param maintenanceMessage an optional note shown on the maintenance page; kept only while
 *     {@link #maintenance()} is on, stripped and bounded to {@link #MAX_MAINTENANCE_MESSAGE}
 *     characters; blank stores as absent. HTML-escaped on render.
 * @param editorial the site's level of editorial governance (see {@link EditorialLevel});
 *     {@code null} becomes {@link EditorialLevel#ADVISORY}
 */
public record Site(
    String id, String name, List<String> hosts, Locale defaultLocale, List<Locale> locales,
    String baseUrl, SiteStatus status, boolean maintenance, String maintenanceMessage,
    EditorialLevel editorial) {

  /** Upper bound for a stored {@link #maintenanceMessage}; an over-long value is truncated. */
  static final int MAX_MAINTENANCE_MESSAGE = 2000;

  public Site {
    PathSafety.requireSafeId(id); // doubles as the null guard for the id
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(defaultLocale, "defaultLocale");
    // null collapses to empty; otherwise the list is copied (unmodifiable, no caller mutation).
    hosts = hosts == null ? List.of() : List.copyOf(hosts);
    // This runs after the defaultLocale null check, since normalization puts that locale first.
    locales = normalizeLocales(defaultLocale, locales);
    // A missing status reads as ACTIVE.
    status = status == null ? SiteStatus.ACTIVE : status;
    // The note is kept only while maintenance is on, so the flag and the note stay a coherent pair.
    maintenanceMessage = normalizeMessage(maintenance, maintenanceMessage);
    // A missing editorial level reads as ADVISORY.
    editorial = editorial == null ? EditorialLevel.ADVISORY : editorial;
  }

  /**
   * Constructor without the {@link #editorial} level — defaults it to {@link EditorialLevel#ADVISORY}.
   */
  public Site(String id, String name, List<String> hosts, Locale defaultLocale, List<Locale> locales,
      String baseUrl, SiteStatus status, boolean maintenance, String maintenanceMessage) {
    // A null level lets the canonical constructor apply the ADVISORY default.
    this(id, name, hosts, defaultLocale, locales, baseUrl, status, maintenance, maintenanceMessage,
        null);
  }

  /**
   * Constructor without {@link #maintenance}/{@link #maintenanceMessage} and {@link #editorial} —
   * defaults them to {@code false}/{@code null}/{@link EditorialLevel#ADVISORY}.
   */
  public Site(String id, String name, List<String> hosts, Locale defaultLocale, List<Locale> locales,
      String baseUrl, SiteStatus status) {
    // Passing maintenance false means any note is dropped.
    this(id, name, hosts, defaultLocale, locales, baseUrl, status, false, null);
  }

  /**
   * Resolves the stored locale list: {@code null} becomes empty; a non-empty list whose first entry
   * is not {@code defaultLocale} is front-loaded with it, with any other occurrence of it removed.
   * Returned as an unmodifiable copy so callers can't mutate the record's state.
   */
  private static List<Locale> normalizeLocales(Locale defaultLocale, List<Locale> locales) {
    List<Locale> copy = locales == null ? List.<Locale>of() : List.copyOf(locales);
    // For example, with default es, [en, es, fr] becomes [es, en, fr]. A list that already starts
    // with es is kept as is, later repeats of es included.
    if (!copy.isEmpty() && !copy.get(0).equals(defaultLocale)) {
      // The extra slot is for the inserted default.
      List<Locale> reordered = new ArrayList<>(copy.size() + 1);
      reordered.add(defaultLocale);
      for (Locale locale : copy) {
        if (!locale.equals(defaultLocale)) {
          reordered.add(locale);
        }
      }
      return List.copyOf(reordered);
    }
    return copy;
  }

  /**
   * Stores the maintenance note only while maintenance is on, stripped and cut to
   * {@link #MAX_MAINTENANCE_MESSAGE} chars; an off toggle drops any note, and a blank note stores
   * as absent (the page falls back to a generic message).
   */
  private static String normalizeMessage(boolean maintenance, String message) {
    // Turning maintenance off drops the note, so turning it on again needs the note supplied
    // again.
    if (!maintenance || message == null || message.isBlank()) {
      return null;
    }
    // strip removes Unicode whitespace, and the cut applies after it. A 2,500-character note keeps
    // its first 2,000 characters.
    String stripped = message.strip();
    return stripped.length() <= MAX_MAINTENANCE_MESSAGE
        ? stripped
        : stripped.substring(0, MAX_MAINTENANCE_MESSAGE);
  }

  /** Whether the site is {@link SiteStatus#ACTIVE}. */
  public boolean active() {
    return status == SiteStatus.ACTIVE;
  }

  /** Whether the site is {@link SiteStatus#SUSPENDED}. */
  public boolean suspended() {
    return status == SiteStatus.SUSPENDED;
  }

  /** Returns this site with its status replaced. */
  public Site withStatus(SiteStatus newStatus) {
    // Every with-method goes through the canonical constructor, so all normalization is applied
    // again.
    return new Site(
        id,
        name,
        hosts,
        defaultLocale,
        locales,
        baseUrl,
        newStatus,
        maintenance,
        maintenanceMessage,
        editorial);
  }

  /**
   * Returns this site with its maintenance flag and note replaced. The note is normalized by the
   * canonical constructor (dropped when {@code on} is {@code false}).
   */
  public Site withMaintenance(boolean on, String message) {
    return new Site(id, name, hosts, defaultLocale, locales, baseUrl, status, on, message, editorial);
  }

  /**
   * Returns this site with its display name, default locale, and offered locales replaced;
   * {@code locales} is re-normalized by the canonical constructor.
   */
  public Site withConfig(String newName, Locale newDefaultLocale, List<Locale> newLocales) {
    // The new locale list is reordered against the new default locale, not the old one.
    return new Site(
        id,
        newName,
        hosts,
        newDefaultLocale,
        newLocales,
        baseUrl,
        status,
        maintenance,
        maintenanceMessage,
        editorial);
  }

  /** Returns this site with its routing hosts replaced. */
  public Site withHosts(List<String> newHosts) {
    return new Site(id, name, newHosts, defaultLocale, locales, baseUrl, status,
        maintenance, maintenanceMessage, editorial);
  }

  /** Returns this site with its public origin replaced. */
  public Site withBaseUrl(String newBaseUrl) {
    return new Site(id, name, hosts, defaultLocale, locales, newBaseUrl, status,
        maintenance, maintenanceMessage, editorial);
  }

  /**
   * Returns this site with its editorial level replaced. The level drives whether the submit-time
   * checks block ({@link EditorialLevel#enforcesChecks()}) and whether a submission needs review
   * ({@link EditorialLevel#requiresReview()}).
   */
  public Site withEditorial(EditorialLevel level) {
    return new Site(id, name, hosts, defaultLocale, locales, baseUrl, status,
        maintenance, maintenanceMessage, level);
  }
}
