package mx.raldaro.runway.page;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.storage.PathSafety;

/**
 * An immutable page record: identity, paths, per-locale titles and descriptions, nav emphasis, master template and
 * render options.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Page(
        String slug,
        String path,
        Map<String, String> localizedPaths,
        List<Locale> locales,
        Map<String, String> title,
        Map<String, String> description,
        String activeNav,
        String template,
        boolean draft,
        boolean noindex,
        String canonical,
        String cacheControl,
        Map<String, String> params,
        String author,
        Instant publishedAt,
        boolean nosnippet,
        boolean gone) implements Routable {

    /** Canonicalizes the record: defaults the nav name, the master name, and every map, and defensively copies. */
    public Page {
        // A blank path becomes null, which is what lets withSlug derive "/<slug>" later.
        path = path == null || path.isBlank() ? null : path;
        // Localized-path overrides are sanitized the same way page paths are validated.
        localizedPaths = sanitizeLocalizedPaths(localizedPaths);
        // List.copyOf and Map.copyOf throw on null elements, keys or values, so a title map
        // holding a null value fails construction.
        locales = locales == null ? List.of() : List.copyOf(locales);
        title = title == null ? Map.of() : Map.copyOf(title);
        description = description == null ? Map.of() : Map.copyOf(description);
        // activeNav is never null.
        activeNav = activeNav == null ? "" : activeNav;
        // A null/blank template defaults to the `_master` layout.
        template = template == null || template.isBlank() ? "_master" : template;
        // Blank SEO overrides collapse to "absent" so templates can treat canonical/cacheControl as present-or-null.
        canonical = canonical == null || canonical.isBlank() ? null : canonical.trim();
        // Both SEO fields are stored trimmed.
        cacheControl = cacheControl == null || cacheControl.isBlank() ? null : cacheControl.trim();
        // Slot variables are a blank-free name→value map; null keys drop, null values become "".
        params = sanitizeParams(params);
        // Author is present-or-null exactly like the SEO fields.
        author = author == null || author.isBlank() ? null : author.trim();
    }

    /** Constructor without SEO/cache/params overrides or origin; defaults them to absent/empty. */
    public Page(final String slug, final String path, final Map<String, String> localizedPaths,
                final List<Locale> locales, final Map<String, String> title, final Map<String, String> description,
                final String activeNav, final String template, final boolean draft) {
        // This chains to the 13-argument constructor, which fills author, publishedAt, nosnippet
        // and gone in turn.
        this(slug, path, localizedPaths, locales, title, description, activeNav, template,
                draft, false, null, null, null);
    }

    /** Constructor without author/publishedAt and the {@code nosnippet}/{@code gone} flags; defaults them to absent/{@code false}. */
    public Page(final String slug, final String path, final Map<String, String> localizedPaths,
                final List<Locale> locales, final Map<String, String> title, final Map<String, String> description,
                final String activeNav, final String template, final boolean draft, final boolean noindex,
                final String canonical, final String cacheControl, final Map<String, String> params) {
        this(slug, path, localizedPaths, locales, title, description, activeNav, template,
                draft, noindex, canonical, cacheControl, params, null, null, false, false);
    }

    /** Constructor without the {@code gone} flag or snippet control; defaults {@code nosnippet}/{@code gone} to {@code false}. */
    public Page(final String slug, final String path, final Map<String, String> localizedPaths,
                final List<Locale> locales, final Map<String, String> title, final Map<String, String> description,
                final String activeNav, final String template, final boolean draft, final boolean noindex,
                final String canonical, final String cacheControl, final Map<String, String> params,
                final String author, final Instant publishedAt) {
        this(slug, path, localizedPaths, locales, title, description, activeNav, template,
                draft, noindex, canonical, cacheControl, params, author, publishedAt, false, false);
    }

    /** Constructor without the {@code gone} flag; defaults it to {@code false}. */
    public Page(final String slug, final String path, final Map<String, String> localizedPaths,
                final List<Locale> locales, final Map<String, String> title, final Map<String, String> description,
                final String activeNav, final String template, final boolean draft, final boolean noindex,
                final String canonical, final String cacheControl, final Map<String, String> params,
                final String author, final Instant publishedAt, final boolean nosnippet) {
        this(slug, path, localizedPaths, locales, title, description, activeNav, template,
                draft, noindex, canonical, cacheControl, params, author, publishedAt, nosnippet, false);
    }

    /** Constructor without params; defaults them to empty. */
    public Page(final String slug, final String path, final Map<String, String> localizedPaths,
                final List<Locale> locales, final Map<String, String> title, final Map<String, String> description,
                final String activeNav, final String template, final boolean draft, final boolean noindex,
                final String canonical, final String cacheControl) {
        this(slug, path, localizedPaths, locales, title, description, activeNav, template,
                draft, noindex, canonical, cacheControl, null);
    }

    /** Rebuild preserving every field, with a new slug/{@code path}/{@code draft}. */
    private Page rebuild(final String newSlug, final String newPath, final boolean newDraft) {
        // Every copy goes back through the canonical constructor, so sanitizing runs again; it
        // changes nothing on values that are already sanitized.
        return new Page(newSlug, newPath, localizedPaths, locales, title, description, activeNav, template,
                newDraft, noindex, canonical, cacheControl, params, author, publishedAt, nosnippet, gone);
    }

    /**
     * Give this page a slug, keeping its path (or deriving {@code /<slug>} when it has none), locales, and draft flag.
     *
     * @param slug the URL-safe id
     * @return a copy of this page with {@code slug} set
     */
    public Page withSlug(final String slug) {
        final var safe = PathSafety.requireSafeId(slug);
        // For example, slug "about" on a page with no path gets path "/about"; an existing path is
        // kept as it is.
        return rebuild(safe, path == null ? "/" + safe : path, draft);
    }

    /**
     * Move a page to a new slug plus a new URL, keeping every other field including the draft flag.
     *
     * @param slug the URL-safe new id
     * @param path the new URL
     * @return a copy with both slug and {@code path} set, draft preserved
     */
    public Page renamedTo(final String slug, final String path) {
        // The new path is not checked for safety here. A null or blank path stays absent and is
        // not derived from the slug.
        return rebuild(PathSafety.requireSafeId(slug), path, draft);
    }

    /**
     * Set the draft flag, preserving every other field.
     *
     * @param draft the desired draft state
     * @return a copy with {@code draft} set
     */
    public Page withDraft(final boolean draft) {
        return rebuild(slug, path, draft);
    }

    /** Strip {@code slug} from the page, keeping its path. */
    public Page withoutSlug() {
        return rebuild(null, path, draft);
    }

    /** @return {@code true} if this page is not a draft */
    public boolean published() {
        return !draft;
    }

    @Override
    public String titleFor(final Locale locale) {
        return localized(title, locale);
    }

    @Override
    public String descriptionFor(final Locale locale) {
        return localized(description, locale);
    }

    /**
     * The path for {@code locale}: the localized override when one exists for its language, else the base
     * {@link #path}.
     */
    @Override
    public String pathFor(final Locale locale) {
        // Overrides are keyed by language only, so en-US and en-GB share the "en" override. A null
        // locale throws.
        final var override = localizedPaths.get(locale.getLanguage());
        return override != null ? override : path;
    }

    /** @return {@code true} when this page declares {@code locale} in its {@code locales}
     * (an empty declaration means only the site default). */
    @Override
    public boolean hasLocale(final Locale locale, final Locale siteDefault) {
        // contains uses full Locale equality, so a declared en_US does not match a request for
        // plain en.
        return locales.isEmpty() ? locale.equals(siteDefault) : locales.contains(locale);
    }

    /** @return {@code siteDefault} when the page declares no locales or includes it, else the first declared locale. */
    @Override
    public Locale primaryLocale(final Locale siteDefault) {
        // For example, locales [fr, de] with site default en give fr; [en, fr] give en.
        return locales.isEmpty() || locales.contains(siteDefault) ? siteDefault : locales.get(0);
    }

    /** @return the master layout this page dresses. */
    @Override
    public String masterTemplate() {
        return template;
    }

    /** @return the {@link PageMeta} view of this page for {@code locale}. */
    @Override
    public PageMeta meta(final Locale locale, final Locale siteDefault) {
        return PageViews.toView(this, locale, siteDefault);
    }

    /**
     * Keeps only well-formed {@code lang → path} overrides — a non-null language and a non-blank, safe page path —
     * trimmed and defensively copied; anything else is dropped.
     *
     * @param raw the raw override map, possibly {@code null}
     * @return an unmodifiable, never-null map
     */
    private static Map<String, String> sanitizeLocalizedPaths(final Map<String, String> raw) {
        // A null or empty map yields Map.of(), so the field is never null.
        if (raw == null || raw.isEmpty()) {
            return Map.of();
        }
        final Map<String, String> safe = new LinkedHashMap<>();
        raw.forEach((lang, value) -> {
            if (lang != null && value != null) {
                final var trimmed = value.trim();
                // An unsafe override (traversal, control characters, …) must never reach routing.
                if (!trimmed.isEmpty() && PathSafety.isSafePagePath(trimmed)) {
                    safe.put(lang, trimmed);
                }
            }
        });
        // Map.copyOf gives an unmodifiable copy whose iteration order is unspecified; the
        // LinkedHashMap order does not carry over.
        return Map.copyOf(safe);
    }

    /**
     * Keeps only named slot variables with trimmed keys; null values become {@code ""}.
     *
     * @param raw the raw params map, possibly {@code null}
     * @return an unmodifiable, never-null map
     */
    private static Map<String, String> sanitizeParams(final Map<String, String> raw) {
        if (raw == null || raw.isEmpty()) {
            return Map.of();
        }
        final Map<String, String> clean = new LinkedHashMap<>();
        raw.forEach((key, value) -> {
            if (key != null) {
                final var trimmedKey = key.trim();
                if (!trimmedKey.isEmpty()) {
                    // Values are kept untrimmed. If two keys trim to the same name, such as " a"
                    // and "a", the one iterated later wins.
                    clean.put(trimmedKey, value == null ? "" : value);
                }
            }
        });
        // This is an unmodifiable view over a private LinkedHashMap, so unlike the other maps it
        // keeps insertion order.
        return Collections.unmodifiableMap(clean);
    }

    /**
     * Resolves a localized string, exact language first, then the first available value, so a partially translated page still
     * renders.
     *
     * @param map    the page's per-language strings
     * @param locale the locale to resolve
     * @return the string for {@code locale}, or an empty string if none is set
     */
    private static String localized(final Map<String, String> map, final Locale locale) {
        // The lookup uses only the locale's language, matching the keys of the title and
        // description maps.
        final var value = map.get(locale.getLanguage());
        if (value != null) {
            return value;
        }
        // The fallback is the first value in the map's iteration order. With only one entry, that
        // entry is returned.
        return map.isEmpty() ? "" : map.values().iterator().next();
    }
}
