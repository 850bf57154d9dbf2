package mx.raldaro.runway.console;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mx.raldaro.runway.content.ContentChangedEvent;
import mx.raldaro.runway.i18n.SiteAwareMessageSource;
import mx.raldaro.runway.i18n.SiteMessagesStore;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The tenant operator's message-bundle editor: a grid of the site's own
 * override files, one cell per message key and per-site locale.
 *
 * <p>The grid is gated by {@code CONFIGURE_SITE}. {@link #save} is the
 * whole-grid Save path that rewrites every per-locale bundle from the grid,
 * and {@link #apply} is the inline (per-cell/per-key, JSON) path that merges
 * only the cells the operator touched via {@link SiteMessagesStore#merge}.
 *
 * <p>After a successful write both paths evict the site's messages explicitly
 * and publish a {@link ContentChangedEvent}.
 */
@Controller
public class TenantMessagesController {

    /**
     * The most cells + removed keys a single {@link #apply} may carry. A larger
     * body is refused before any per-cell work (grouping, tag resolution) is
     * done, so the check is the cheapest possible.
     */
    static final int MAX_EDITS_PER_REQUEST = 100_000;

    private static final Logger log = LoggerFactory.getLogger(TenantMessagesController.class);

    private final SiteResolver siteResolver;
    private final SiteMessagesStore store;
    private final SiteAwareMessageSource siteMessages;
    private final MessageSource messages;
    private final ApplicationEventPublisher events;

    public TenantMessagesController(SiteResolver siteResolver,
                                    SiteMessagesStore store,
                                    SiteAwareMessageSource siteMessages,
                                    @Qualifier("operatorAwareMessageSource") MessageSource messages,
                                    ApplicationEventPublisher events) {
        this.siteResolver = siteResolver;
        this.store = store;
        this.siteMessages = siteMessages;
        this.messages = messages;
        this.events = events;
    }

    /**
     * The change has landed: drop the site's parsed bundles (so the editor reads
     * the override just written) and announce the change. The announcement is
     * best-effort: the data is already stored, so a failure there is only logged
     * and does not turn the save into a "failed".
     */
    private void messagesChanged(String siteId) {
        // Evict before announcing, so any listener that reloads messages sees the file just
        // written. The eviction happens even if the announcement then fails.
        siteMessages.evictSite(siteId);
        try {
            events.publishEvent(new ContentChangedEvent(siteId, "pages", null));
        } catch (RuntimeException e) {
            // SLF4J prints a trailing exception argument as a stack trace, not as a placeholder
            // value.
            log.warn("messages of site '{}' saved, but the change announcement failed", siteId, e);
        }
    }

    /**
     * One row of the grid: a message key and its value in each locale, ordered
     * exactly like the page's {@code localeTags}.
     */
    public record MessageRow(String key, List<String> values) {}

    /**
     * One grid cell on the wire: which key, which locale (a language tag), and its
     * new value. The unit of the inline-edit {@link MessageEdits#cells payload}.
     */
    public record Cell(String key, String locale, String value) {}

    /**
     * The inline-edit payload: the cells the operator changed, plus the keys they
     * asked to delete. Both are applied to the store via {@link SiteMessagesStore#merge}.
     */
    public record MessageEdits(List<Cell> cells, List<String> removedKeys) {}

    @GetMapping("/__admin/messages")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String form(Model model) {
        // With no site bound to the request, this throws a 400 before anything is read.
        Site site = boundTenancy();
        // The column order of the grid.
        List<Locale> locales = site.locales();

        // The column order: each row's values below are indexed the same way, so both must use
        // site.locales() in the same order.
        model.addAttribute("localeTags",
                locales.stream().map(Locale::toLanguageTag).toList());
        model.addAttribute("defaultLocaleTag", site.defaultLocale().toLanguageTag());
        model.addAttribute("rows", rows(store.load(site.id(), locales), locales));
        model.addAttribute("localeCount", locales.size());

        model.addAttribute("pageTitleKey", "op.messages.title");
        model.addAttribute("contentTemplate", "operator/admin/messages");
        model.addAttribute("contentScripts", "operator/admin/messages");
        return "operator/op-layout";
    }

    /**
     * The Save path: write the WHOLE grid back to the override files, one file
     * per site locale. Only the rows kept in the posted form are written, plus
     * the optional new-key row. Inline per-cell edits go through {@link #apply},
     * which merges instead of rewriting.
     */
    @PostMapping("/__admin/messages")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String save(@RequestParam(name = "key", required = false) List<String> keys,
                       @RequestParam(name = "keep", required = false) List<String> keptKeys,
                       @RequestParam(name = "newKey", required = false) String newKey,
                       @RequestParam MultiValueMap<String, String> allParams,
                       RedirectAttributes redirect) {
        Site site = boundTenancy();
        List<Locale> locales = site.locales();

        // The grid, row by row: existing keys read their values at their posted
        // slot index, the new-key row reads index 0. Only the rows KEPT in the
        // posted form are written, so a row dropped from the form is deleted.
        Map<String, Map<String, String>> grid = new LinkedHashMap<>();
        // A missing keep list means no posted row is kept, so the save writes only the new-key
        // row, if there is one.
        Set<String> keep = keptKeys == null ? Set.of() : new HashSet<>(keptKeys);
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                // Each posted key's position i is also its index into every value_<tag> list, so
                // the key and value fields must be posted in the same row order.
                String key = keys.get(i) == null ? "" : keys.get(i).strip();
                // Keep is matched against the raw posted key, not the stripped one. With keys [a,
                // b] and keep [b], only b is written, from value_<tag> index 1.
                if (key.isEmpty() || !keep.contains(keys.get(i))) continue; // deleted row, i-th slot
                // A key posted twice keeps the values of its last kept slot.
                grid.put(key, rowValues(allParams, "value", locales, i));
            }
        }
        if (newKey != null && !newKey.isBlank()) {
            String nk = newKey.strip();
            // The new-key row has a single slot, so its values are always read at index 0.
            Map<String, String> addValues = rowValues(allParams, "newValue", locales, 0);
            // When the new key collides with a kept key, merge the new row's
            // non-blank values over the existing row instead of replacing it.
            Map<String, String> existing = grid.get(nk);
            // A blank new value never overwrites. With existing {en: "Hi", es: "Hola"} and new
            // {en: "", es: "Buenas"}, the result is {en: "Hi", es: "Buenas"}.
            if (existing != null) {
                addValues.forEach((tag, val) -> {
                    if (val != null && !val.isBlank()) existing.put(tag, val);
                });
            } else {
                grid.put(nk, addValues);
            }
        }

        try {
            // This rewrites every per-locale bundle from the grid, so a key absent from the grid
            // is deleted.
            store.save(site.id(), locales, grid);
            // Runs only after a successful save. A failed save leaves the cache and listeners
            // untouched.
            messagesChanged(site.id());
            redirect.addFlashAttribute("flash", message("op.messages.saved", "Messages saved."));
        } catch (IOException | RuntimeException e) {
            redirect.addFlashAttribute("error", message("op.messages.failed", "Could not save the messages."));
        }
        // Post-redirect-get: the flash attribute lasts for this one redirect.
        return "redirect:/__admin/messages";
    }

    /**
     * The inline (per-cell) edit path: merge ONLY the cells the operator changed
     * (and any keys they removed) into the site's override files, then evict and
     * announce exactly as {@link #save} does. Returns JSON {@code {saved: n}} or
     * {@code {error}}.
     *
     * <p>A cell whose locale tag is not one of the site's locales rejects the
     * whole request. A null cell value is merged as an empty value.
     */
    @PostMapping(value = "/__admin/messages/apply", consumes = org.springframework.http.MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> apply(@RequestBody MessageEdits edits) {
        Site site = boundTenancy();
        List<Locale> locales = site.locales();
        // Size guard, before any grouping/resolution work, over cells + removed keys.
        int requested = (edits.cells() == null ? 0 : edits.cells().size())
                + (edits.removedKeys() == null ? 0 : edits.removedKeys().size());
        if (requested > MAX_EDITS_PER_REQUEST) {
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE)
                    .body(Map.<String, Object>of("error",
                            message("op.messages.failed", "Could not save the messages.")));
        }
        // Only the site's own locales may be written.
        Set<String> allowedTags = new HashSet<>();
        // Tags are compared as exact strings, so a cell must send "en-US", not "en_US".
        for (Locale locale : locales) allowedTags.add(locale.toLanguageTag());

        // Upserts grouped per locale tag; removals apply to every bundle.
        Map<String, Map<String, String>> upserts = new LinkedHashMap<>();
        if (edits.cells() != null) {
            for (Cell cell : edits.cells()) {
                // Incomplete cells are skipped silently, not rejected.
                if (cell == null || cell.key() == null || cell.locale() == null) continue;
                String key = cell.key().strip();
                if (key.isEmpty()) continue;
                // Rejection happens before merge is called, so one bad tag means nothing is
                // written. The offending tag is echoed back.
                if (!allowedTags.contains(cell.locale())) {
                    return ResponseEntity.badRequest().body(Map.<String, Object>of(
                            "error", message("op.messages.failed", "Could not save the messages."),
                            "locale", cell.locale()));
                }
                // A repeated (locale, key) pair keeps its last value and counts once.
                upserts.computeIfAbsent(cell.locale(), t -> new LinkedHashMap<>())
                        .put(key, cell.value() == null ? "" : cell.value());
            }
        }
        Set<String> removed = new LinkedHashSet<>();
        if (edits.removedKeys() != null) {
            for (String k : edits.removedKeys()) {
                // Removed keys are stripped and deduplicated.
                if (k != null && !k.strip().isEmpty()) removed.add(k.strip());
            }
        }

        // Counts distinct (locale, key) upserts plus distinct removals. For example, key k set in
        // en and es plus one removal gives 3. A key that is both set and removed counts in both.
        int saved = upserts.values().stream().mapToInt(Map::size).sum() + removed.size();
        // Nothing to apply: no write, no eviction, no event.
        if (saved == 0) return ResponseEntity.ok(Map.<String, Object>of("saved", 0));

        try {
            store.merge(site.id(), locales, upserts, removed);
            messagesChanged(site.id());
            return ResponseEntity.ok(Map.<String, Object>of("saved", saved));
        } catch (IOException | RuntimeException e) {
            // Any store failure becomes a 500 with the generic message. The cache is not evicted.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.<String, Object>of("error",
                            message("op.messages.failed", "Could not save the messages.")));
        }
    }

    /**
     * The values posted for one row: the form fields are named after the
     * locale column ({@code <prefix>_<tag>}), and the row's value is the one at
     * {@code index}; a missing value is empty.
     */
    private static Map<String, String> rowValues(MultiValueMap<String, String> params, String prefix,
                                                  List<Locale> locales, int index) {
        // Insertion order follows the site's locale order.
        Map<String, String> values = new LinkedHashMap<>();
        for (Locale locale : locales) {
            String tag = locale.toLanguageTag();
            // For example, prefix "value" and tag "en-US" read the field "value_en-US".
            List<String> list = params.get(prefix + "_" + tag);
            // A list shorter than index, a missing field or a null entry all give "".
            String value = list != null && index < list.size() && list.get(index) != null
                    ? list.get(index) : "";
            values.put(tag, value);
        }
        return values;
    }

    /**
     * Flatten the stored grid into rows in the site's locale order -- a key a
     * locale does not override renders an empty value.
     */
    private static List<MessageRow> rows(Map<String, Map<String, String>> grid, List<Locale> locales) {
        // Rows keep the iteration order of the map returned by store.load.
        List<MessageRow> rows = new ArrayList<>(grid.size());
        grid.forEach((key, row) -> {
            List<String> values = new ArrayList<>(locales.size());
            for (Locale locale : locales) {
                // A key that a locale does not override shows an empty cell.
                values.add(row.getOrDefault(locale.toLanguageTag(), ""));
            }
            rows.add(new MessageRow(key, values));
        });
        return rows;
    }

    private Site boundTenancy() {
        return siteResolver.current().orElseThrow(() ->
                new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"));
    }

    private String message(String key, String fallback) {
        // The fallback text is returned when the key has no entry for the request locale.
        return messages.getMessage(key, null, fallback, LocaleContextHolder.getLocale());
    }
}
