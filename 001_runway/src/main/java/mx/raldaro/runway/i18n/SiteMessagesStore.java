/*
 * Translates between a grid of key to language tag to text and the per-locale bundle files that
 * SiteAwareMessageSource reads. Locale index 0 is always backed by the base file and every other
 * index by messages_<language>.properties. The private read and write pair holds that mapping,
 * including merging in and then deleting a stray file of the default language. load, save and
 * merge differ only in how they build each locale's map before write. store filters out empty
 * entries, strips the date line that Properties adds, and writes the file. This class evicts
 * nothing from the message source; lookups there notice rewritten files by their size and time.
 */
package mx.raldaro.runway.i18n;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import mx.raldaro.runway.storage.AtomicFiles;
import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.stereotype.Service;

/**
 * Reads and writes a site's own message bundles, the files {@link SiteAwareMessageSource} resolves
 * from. The site's default locale (the first of its locales) lives in {@code i18n/messages.properties},
 * which every other locale falls back to; each other locale in
 * {@code i18n/messages_<language>.properties}. A blank value is not stored, so that locale falls
 * back to the default text.
 *
 * <p>A {@code messages_<language>.properties} of the default language would shadow the base file;
 * it is read as part of the default column and folded into the base file on the next write.
 */
@Service
public class SiteMessagesStore {

    private final StorageLayout layout;

    public SiteMessagesStore(StorageLayout layout) {
        this.layout = layout;
    }

    /**
     * The site's messages as key → (language tag → value), keys in sorted order. A locale that does
     * not define a key has no entry for it.
     */
    public Map<String, Map<String, String>> load(String siteId, List<Locale> locales) {
        // The TreeMap sorts keys. Each row's LinkedHashMap keeps tags in locale order, because
        // locales are visited in list order.
        Map<String, Map<String, String>> grid = new TreeMap<>();
        for (int i = 0; i < locales.size(); i++) {
            // The tag carries the region ("pt-BR"), but the file uses only the language. Two
            // locales such as pt-BR and pt-PT therefore read and write the same messages_pt file.
            String tag = locales.get(i).toLanguageTag();
            read(siteId, locales, i).forEach((key, value) ->
                    grid.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(tag, value));
        }
        return grid;
    }

    /**
     * Rewrites every locale's file from {@code grid} (key → (language tag → value)): a key absent
     * from the grid, or blank for a locale, is deleted from that locale's file.
     */
    public void save(String siteId, List<Locale> locales, Map<String, Map<String, String>> grid) throws IOException {
        for (int i = 0; i < locales.size(); i++) {
            String tag = locales.get(i).toLanguageTag();
            // A key whose row lacks this tag maps to null here, and store then leaves it out of
            // the file.
            Map<String, String> values = new HashMap<>();
            grid.forEach((key, row) -> {
                // A null row contributes to no locale, so that key disappears from every file.
                if (row != null) {
                    values.put(key, row.get(tag));
                }
            });
            // Every locale's file is rewritten even when its values are unchanged; for index 0
            // this also removes the stray default-language file.
            write(siteId, locales, i, values);
        }
    }

    /**
     * Applies changed cells, {@code upsertsByTag} as language tag → (key → value), and deletes
     * {@code removedKeys} from every locale's file. Other keys stay as they are.
     */
    public void merge(String siteId, List<Locale> locales, Map<String, Map<String, String>> upsertsByTag,
                      Set<String> removedKeys) throws IOException {
        for (int i = 0; i < locales.size(); i++) {
            // Upserts are keyed by language tag, so an entry whose tag matches none of the given
            // locales is never applied.
            Map<String, String> upserts = upsertsByTag.getOrDefault(locales.get(i).toLanguageTag(), Map.of());
            // Skipping here keeps an untouched locale's file from being rewritten at all.
            if (upserts.isEmpty() && removedKeys.isEmpty()) {
                continue;
            }
            // Copied because the read may return an immutable Map.of() for a missing file, and
            // putAll needs a mutable map.
            Map<String, String> values = new HashMap<>(read(siteId, locales, i));
            // Upserts go in before removals, so a key that is both upserted and removed ends up
            // removed. An upsert with an empty value is dropped by store, which deletes that key.
            values.putAll(upserts);
            removedKeys.forEach(values::remove);
            write(siteId, locales, i, values);
        }
    }

    /**
     * Moves the bundles to a new default locale: the old default's text moves to its own language
     * file, and the new default's file becomes the base file. A key the new default lacks keeps the
     * old default's text as its fallback, so no visitor loses a text.
     */
    public void migrateDefaultLocale(String siteId, Locale oldDefault, Locale newDefault) throws IOException {
        Path dir = dir(siteId);
        String oldLanguage = oldDefault.getLanguage();
        String newLanguage = newDefault.getLanguage();
        // With no i18n folder there is nothing to move. Two locales of one language, such as en-US
        // and en-GB, already map to the same file names.
        if (!Files.isDirectory(dir) || oldLanguage.equals(newLanguage)) {
            return;
        }
        // The old default's full text is the base file overlaid with any stray old-language file,
        // the same merge that read applies to index 0.
        Map<String, String> oldTexts = new HashMap<>(SiteAwareMessageSource.read(base(dir)));
        oldTexts.putAll(SiteAwareMessageSource.read(languageFile(dir, oldLanguage)));
        // Example: old texts {a=Hi, b=Bye} and a new-language file {a=Ola} give base {a=Ola,
        // b=Bye}, so key b keeps the old text as its fallback.
        Map<String, String> base = new HashMap<>(oldTexts);
        base.putAll(SiteAwareMessageSource.read(languageFile(dir, newLanguage)));
        // The old texts are saved first, so a failure part way never loses them.
        store(languageFile(dir, oldLanguage), oldTexts);
        // The new base is written only after the old texts are safe in their own language file.
        store(base(dir), base);
        // Its texts are now in the base file; it is deleted last, so an earlier failure leaves it
        // in place.
        Files.deleteIfExists(languageFile(dir, newLanguage));
    }

    /** The stored values of the locale at {@code index} (0 is the default locale). */
    private Map<String, String> read(String siteId, List<Locale> locales, int index) {
        Path dir = dir(siteId);
        // A non-default locale shows only what its own file defines, with no fallback merge, so
        // the grid reveals which keys still need translating.
        if (index > 0) {
            return SiteAwareMessageSource.read(languageFile(dir, locales.get(index).getLanguage()));
        }
        // Copied into a HashMap so the stray file can be laid over the base without changing the
        // map that read returned.
        Map<String, String> values = new HashMap<>(SiteAwareMessageSource.read(base(dir)));
        // The stray default-language file overrides the base, just as lookup reads a language file
        // before the base file.
        values.putAll(SiteAwareMessageSource.read(languageFile(dir, locales.get(0).getLanguage())));
        return values;
    }

    private void write(String siteId, List<Locale> locales, int index, Map<String, String> values) throws IOException {
        Path dir = dir(siteId);
        if (index > 0) {
            store(languageFile(dir, locales.get(index).getLanguage()), values);
            return;
        }
        store(base(dir), values);
        // Folded into the base file above; left in place it would shadow it.
        Files.deleteIfExists(languageFile(dir, locales.get(0).getLanguage()));
    }

    /** Writes the non-blank values as a UTF-8 bundle, keys sorted, without the date comment. */
    private static void store(Path file, Map<String, String> values) throws IOException {
        Properties properties = new Properties();
        values.forEach((key, value) -> {
            // A key must be non-null and non-blank. A value is dropped only when it is null or
            // empty, so a value of only spaces is still written.
            if (key != null && !key.isBlank() && value != null && !value.isEmpty()) {
                properties.setProperty(key, value);
            }
        });
        StringWriter out = new StringWriter();
        // With a null comment, the only comment line that store writes is the leading date line.
        properties.store(out, null);
        String text = out.toString();
        // Cutting through the first '\n' removes exactly that date line, whether the platform's
        // line separator is "\n" or "\r\n".
        if (text.startsWith("#")) {
            text = text.substring(text.indexOf('\n') + 1);
        }
        // Creates the i18n folder on a site's first write.
        Files.createDirectories(file.getParent());
        AtomicFiles.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private Path dir(String siteId) {
        return layout.siteDir(siteId).resolve(SiteAwareMessageSource.DIR);
    }

    private static Path base(Path dir) {
        return dir.resolve(SiteAwareMessageSource.BASENAME + SiteAwareMessageSource.SUFFIX);
    }

    private static Path languageFile(Path dir, String language) {
        return dir.resolve(SiteAwareMessageSource.BASENAME + "_" + language + SiteAwareMessageSource.SUFFIX);
    }
}
