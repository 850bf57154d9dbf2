/*
 * Collects the page editor's posted fields and turns them into a Page in one call to toPage. The
 * setters only store what the binder hands over, and all cleanup happens in the helpers toPage
 * calls. Those helpers trim names and texts, drop blank or unparsable entries, pair the param rows
 * by index and read the date, and none of them throws on bad input. A field missing from the post
 * keeps its initial value: an empty collection, an empty body, or null.
 */
package mx.raldaro.runway.console;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mx.raldaro.runway.page.Page;

/**
 * The page editor's form ({@code POST /__admin/pages/{slug}}), bound by field name and turned into a {@link Page}.
 *
 * <p>Fields: {@code path}; per language {@code localizedPaths[<lang>]}, {@code title[<lang>]} and
 * {@code description[<lang>]}; {@code locales} (one value per language tag); {@code activeNav}; {@code template} (the
 * master); the checkboxes {@code noindex}, {@code nosnippet}, {@code gone}; {@code canonical}; {@code cacheControl};
 * {@code author}; {@code publishedOn} ({@code yyyy-MM-dd}, UTC); the param rows {@code paramKey[i]} /
 * {@code paramValue[i]}; and the body {@code html} and logic {@code thxml}. The rows are best posted indexed: an
 * unindexed single value is split at commas by the binder.</p>
 */
public class PageForm {

    private String path;
    /**
     * Passed to the page as bound, unlike titles and descriptions, so its keys and values are
     * neither trimmed nor filtered here.
     */
    private Map<String, String> localizedPaths = new LinkedHashMap<>();
    /**
     * Raw tags as posted; parsedLocales does all the parsing and filtering.
     */
    private List<String> locales = new ArrayList<>();
    private Map<String, String> title = new LinkedHashMap<>();
    private Map<String, String> description = new LinkedHashMap<>();
    private String activeNav;
    private String template;
    private boolean noindex;
    private boolean nosnippet;
    private boolean gone;
    private String canonical;
    private String cacheControl;
    private String author;
    private String publishedOn;
    private List<String> paramKey = new ArrayList<>();
    private List<String> paramValue = new ArrayList<>();
    /**
     * Starts empty, and setHtml maps null to empty, so the body is never null.
     */
    private String html = "";
    private String thxml;

    /**
     * The page this form describes.
     *
     * <p>The draft flag is not a form field: the caller passes the stored page's. A blank path becomes
     * {@code /<slug>}, so every locale of the page has a path. Blank titles and descriptions are left out, so the
     * page falls back to another language for them.</p>
     *
     * @param slug  the page's id (from the URL)
     * @param draft the draft flag to keep
     * @return the candidate page
     */
    public Page toPage(final String slug, final boolean draft) {
        // The draft flag goes in the slot after template. The path, activeNav and template are
        // trimmed, while canonical, cacheControl and author go through untrimmed. withSlug is then
        // called with the same slug the constructor already received.
        return new Page(slug, trimmed(path), localizedPaths, parsedLocales(), texts(title), texts(description),
                trimmed(activeNav), trimmed(template), draft, noindex, canonical, cacheControl, params(), author,
                publishedAt(), nosnippet, gone).withSlug(slug);
    }

    /** The declared locales, parsed as language tags; blank, unknown and repeated tags are dropped. */
    private List<Locale> parsedLocales() {
        // A linked set keeps the order tags first appear in and drops repeats: ["en", " es-MX ",
        // "EN"] gives [en, es_MX], because forLanguageTag folds the case of "EN" to "en".
        final Set<Locale> parsed = new LinkedHashSet<>();
        if (locales != null) {
            for (final String tag : locales) {
                if (tag != null && !tag.isBlank()) {
                    final Locale locale = Locale.forLanguageTag(tag.trim());
                    // A tag that yields no language, as an ill-formed tag does, is dropped.
                    if (!locale.getLanguage().isEmpty()) {
                        parsed.add(locale);
                    }
                }
            }
        }
        // The returned list can't be modified.
        return List.copyOf(parsed);
    }

    /** Language → text with trimmed values; null keys and blank values are dropped. */
    private static Map<String, String> texts(final Map<String, String> raw) {
        final Map<String, String> clean = new LinkedHashMap<>();
        if (raw != null) {
            raw.forEach((lang, text) -> {
                // Keys are trimmed too, so {" en ": " Hi "} becomes {"en": "Hi"}. When two keys
                // trim to the same language, the one later in the map's order wins.
                if (lang != null && !lang.isBlank() && text != null && !text.isBlank()) {
                    clean.put(lang.trim(), text.trim());
                }
            });
        }
        return clean;
    }

    /** The param rows as a map in row order; rows without a key are dropped, a missing value is {@code ""}. */
    private Map<String, String> params() {
        final Map<String, String> rows = new LinkedHashMap<>();
        if (paramKey != null) {
            // Keys and values are paired by index, so a skipped blank key does not shift later
            // rows. Keys ["a", " ", "b"] with values ["1", "2"] give {a=1, b=""}, because b is row
            // 2 and has no value.
            for (int i = 0; i < paramKey.size(); i++) {
                final String key = paramKey.get(i);
                if (key != null && !key.isBlank()) {
                    final String value = paramValue != null && i < paramValue.size() ? paramValue.get(i) : null;
                    // The key is trimmed but the value is kept exactly. A repeated key keeps its
                    // first position in the map and takes the later row's value.
                    rows.put(key.trim(), value == null ? "" : value);
                }
            }
        }
        return rows;
    }

    /** The publication date as the start of that day in UTC; blank or malformed gives none. */
    private Instant publishedAt() {
        if (publishedOn == null || publishedOn.isBlank()) {
            return null;
        }
        try {
            // Text in yyyy-MM-dd form becomes midnight of that day in UTC. Malformed text or a day
            // that doesn't exist gives null, so the page has no publication time and nothing
            // fails.
            return LocalDate.parse(publishedOn.trim()).atStartOfDay(ZoneOffset.UTC).toInstant();
        } catch (DateTimeParseException malformed) {
            return null;
        }
    }

    private static String trimmed(final String value) {
        return value == null ? null : value.trim();
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public Map<String, String> getLocalizedPaths() {
        return localizedPaths;
    }

    public void setLocalizedPaths(final Map<String, String> localizedPaths) {
        this.localizedPaths = localizedPaths;
    }

    public void setLocales(final List<String> locales) {
        this.locales = locales;
    }

    public Map<String, String> getTitle() {
        return title;
    }

    public void setTitle(final Map<String, String> title) {
        this.title = title;
    }

    public Map<String, String> getDescription() {
        return description;
    }

    public void setDescription(final Map<String, String> description) {
        this.description = description;
    }

    public void setActiveNav(final String activeNav) {
        this.activeNav = activeNav;
    }

    public void setTemplate(final String template) {
        this.template = template;
    }

    public void setNoindex(final boolean noindex) {
        this.noindex = noindex;
    }

    public void setNosnippet(final boolean nosnippet) {
        this.nosnippet = nosnippet;
    }

    public void setGone(final boolean gone) {
        this.gone = gone;
    }

    public void setCanonical(final String canonical) {
        this.canonical = canonical;
    }

    public void setCacheControl(final String cacheControl) {
        this.cacheControl = cacheControl;
    }

    public void setAuthor(final String author) {
        this.author = author;
    }

    public void setPublishedOn(final String publishedOn) {
        this.publishedOn = publishedOn;
    }

    public List<String> getParamKey() {
        return paramKey;
    }

    public void setParamKey(final List<String> paramKey) {
        this.paramKey = paramKey;
    }

    public List<String> getParamValue() {
        return paramValue;
    }

    public void setParamValue(final List<String> paramValue) {
        this.paramValue = paramValue;
    }

    /** @return the body, never {@code null} */
    public String getHtml() {
        return html;
    }

    public void setHtml(final String html) {
        // Null becomes "", so getHtml never returns null.
        this.html = html == null ? "" : html;
    }

    /** @return the decoupled logic, or {@code null} when the form had none */
    public String getThxml() {
        return thxml;
    }

    public void setThxml(final String thxml) {
        // Stored as given, so null stays null and marks that the form sent no logic, while an
        // empty string stays empty.
        this.thxml = thxml;
    }
}
