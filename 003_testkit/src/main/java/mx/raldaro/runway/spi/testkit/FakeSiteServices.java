/*
 * Implements site lookup, current-site resolution, permission checks, message formatting and page
 * installation against in-memory maps, so one object can stand in for all five collaborators.
 * Builder methods register sites, pick the current site, grant permissions, program messages and
 * page paths, and set the result that install returns. install records every page it receives and
 * answers ALREADY_EXISTS when pathOf finds the slug; otherwise it stores the new path, so later
 * pathOf and install calls see it. A message resolves to the programmed text, then the fallback,
 * then the code, and goes through MessageFormat only when arguments are given.
 */
package mx.raldaro.runway.spi.testkit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.InstallResult;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.model.StarterPage;
import mx.raldaro.runway.spi.service.AccessCheck;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.RequestContext;
import mx.raldaro.runway.spi.service.SitePages;
import mx.raldaro.runway.spi.service.Sites;

/**
 * A single in-memory fake covering the site/request/localization/pages surface, so a plugin constructs
 * one instance for every collaborator it needs.
 */
public final class FakeSiteServices implements Sites, RequestContext, AccessCheck, Messages, SitePages {

    /**
     * requireSafe also rejects exactly "." and ".."; an id such as "a..b" matches and is accepted.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private final Map<String, SiteView> sites = new ConcurrentHashMap<>();
    /**
     * Not validated or checked against sites; site() returns empty until this id is also
     * registered.
     */
    private volatile String current;
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private final Map<String, String> messages = new ConcurrentHashMap<>();
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final List<StarterPage> installs = new CopyOnWriteArrayList<>();
    /**
     * Not reset after an install, so the value set by nextInstall applies to every later install.
     */
    private volatile InstallResult.Outcome nextOutcome = InstallResult.Outcome.PUBLISHED;
    private volatile List<Finding> nextBlocking = List.of();

    /** Register a {@link SiteView} fixture. */
    public FakeSiteServices site(SiteView site) {
        // Keyed by site.id() without validation; a fixture whose id requireSafe rejects is stored,
        // but find throws for that id.
        sites.put(Objects.requireNonNull(site, "site").id(), site);
        return this;
    }

    /** Make {@code siteId} the current site (must be registered to resolve via {@link #site()}). */
    public FakeSiteServices current(String siteId) {
        this.current = siteId;
        return this;
    }

    /** Grant a permission key (absent keys are denied). */
    public FakeSiteServices grant(String permissionKey) {
        granted.add(permissionKey);
        return this;
    }

    /** Program a message; a null site id programs a console message. */
    public FakeSiteServices message(String siteId, String code, String text) {
        // A null site maps to "", giving the console key "|code". Site lookups require a non-empty
        // safe id, so a console key cannot clash with a site key such as "s1|code".
        messages.put((siteId == null ? "" : siteId) + "|" + code, text);
        return this;
    }

    /** Program the live path resolved for a page slug on a site. */
    public FakeSiteServices page(String siteId, String slug, String path) {
        // SAFE_ID excludes "|", so neither part can contain the separator and "site|slug" keys
        // stay unambiguous.
        pages.put(requireSafe(siteId) + "|" + requireSafe(slug), path);
        return this;
    }

    /** Program the outcome (and any blocking findings) the next {@link #install} returns. */
    public FakeSiteServices nextInstall(InstallResult.Outcome outcome, Finding... blocking) {
        this.nextOutcome = Objects.requireNonNull(outcome, "outcome");
        // List.of rejects null elements, so a null Finding throws NullPointerException.
        this.nextBlocking = List.of(blocking);
        return this;
    }

    /** Every page definition passed to {@link #install}, in call order. */
    public List<StarterPage> installs() {
        return List.copyOf(installs);
    }

    @Override
    public Optional<SiteView> find(String siteId) {
        return Optional.ofNullable(sites.get(requireSafe(siteId)));
    }

    @Override
    public Optional<SiteView> site() {
        String id = current;
        // Reads the volatile field once, so the null check and the lookup use the same value.
        return id == null ? Optional.empty() : Optional.ofNullable(sites.get(id));
    }

    @Override
    public boolean may(String permissionKey) {
        // A null key is denied rather than passed on, because contains(null) on a
        // ConcurrentHashMap key set throws.
        return permissionKey != null && granted.contains(permissionKey);
    }

    @Override
    public String site(String code, Locale locale, String siteId, String fallback, Object... args) {
        requireSafe(siteId);
        // For site "s1" and code "greet" the key is "s1|greet"; with nothing programmed and a null
        // fallback, "greet" itself is returned.
        return format(messages.get(siteId + "|" + code), code, fallback, locale, args);
    }

    @Override
    public String console(String code, String fallback, Object... args) {
        return format(messages.get("|" + code), code, fallback, Locale.ENGLISH, args);
    }

    @Override
    public Optional<String> pathOf(String siteId, String slug) {
        return Optional.ofNullable(pages.get(requireSafe(siteId) + "|" + requireSafe(slug)));
    }

    @Override
    public InstallResult install(String siteId, StarterPage page) {
        Objects.requireNonNull(page, "page");
        // Recorded before any check, so installs() also lists pages that come back ALREADY_EXISTS
        // or throw.
        installs.add(page);
        // pathOf validates siteId and slug, so an unsafe id throws here, after the page was
        // recorded.
        Optional<String> existing = pathOf(siteId, page.slug());
        if (existing.isPresent()) {
            return new InstallResult(InstallResult.Outcome.ALREADY_EXISTS, existing.get(), List.of());
        }
        // Refuse paths that are not absolute or that fall under the reserved "/__" family.
        if (!page.path().startsWith("/") || page.path().startsWith("/__")) {
            // Reached only for new slugs, since an existing slug has already returned, whatever
            // its path.
            throw new IllegalArgumentException("unsafe or reserved page path: " + page.path());
        }
        // A second install of the same slug then returns ALREADY_EXISTS with this path.
        pages.put(siteId + "|" + page.slug(), page.path());
        InstallResult.Outcome outcome = nextOutcome;
        // Findings are attached only for DRAFT_BLOCKED: nextInstall(DRAFT_BLOCKED, f) yields [f],
        // and nextInstall(PUBLISHED, f) yields an empty list.
        return new InstallResult(outcome, page.path(),
                outcome == InstallResult.Outcome.DRAFT_BLOCKED ? new ArrayList<>(nextBlocking) : List.of());
    }

    private static String format(String found, String code, String fallback, Locale locale, Object[] args) {
        String base = found != null ? found : (fallback != null ? fallback : code);
        // With no arguments the text is returned exactly as stored. With arguments it goes through
        // MessageFormat, which fills {0}-style placeholders and treats single quotes as quoting.
        return args == null || args.length == 0 ? base : new MessageFormat(base, locale).format(args);
    }

    private static String requireSafe(String id) {
        if (id == null || id.equals(".") || id.equals("..") || !SAFE_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("unsafe identifier: " + id);
        }
        return id;
    }
}
