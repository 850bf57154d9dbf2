/*
 * Resolves site messages for Spring's AbstractMessageSource: resolveCode and
 * resolveCodeWithoutArguments take the request's site, and message serves callers that name the
 * site themselves. All of these go through lookup. Lookup walks an ordered list of folders, the
 * site's own i18n folder first and then each plugin folder. In each folder it tries the language
 * file before the base file. Every file access goes through bundle, which reads the file's size
 * and modification time and reuses a parsed copy from the shared Caffeine cache only while both
 * still match. bundleState hashes the same file set into a fingerprint, and evictSite or a
 * wholesale site change clears the cached parses for one site.
 */
package mx.raldaro.runway.i18n;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.PluginRuntime;
import mx.raldaro.runway.site.SiteChangedEvent;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.event.EventListener;
import org.springframework.context.support.AbstractMessageSource;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * The site-side message source: a site's own bundles {@code sites/<id>/i18n/messages_<lang>.properties}
 * then {@code messages.properties} (the site's default locale), followed by the same pair of every
 * loaded plugin that ships an {@code i18n/} directory. The site is the one bound to the current
 * request ({@link SiteResolver#current()}); with none bound, nothing resolves.
 *
 * <p>Only the locale's language picks the file, so {@code pl-PL} and {@code pl} both read
 * {@code messages_pl.properties}. Files are read as UTF-8 and re-read when their size or
 * modification time changes, which is checked on every lookup; {@link #evictSite} drops a site's
 * parsed files at once.
 */
@Component
public class SiteAwareMessageSource extends AbstractMessageSource {

    private static final Logger log = LoggerFactory.getLogger(SiteAwareMessageSource.class);

    /**
     * Package-visible so SiteMessagesStore builds the same folder and file names that lookup
     * reads.
     */
    static final String DIR = "i18n";
    static final String BASENAME = "messages";
    static final String SUFFIX = ".properties";

    /**
     * A fingerprint of the bundle files a site's messages come from, for validators and ETags: it
     * changes whenever one of them is added, removed or rewritten.
     */
    public record BundleState(String fingerprint) {
    }

    /** One parsed file with the stamp it was parsed at. */
    private record Bundle(long modified, long size, Map<String, String> values) {
    }

    private final StorageLayout layout;
    private final SiteResolver sites;
    /** The {@code i18n/} folders of the loaded plugins, read once at construction. */
    private final List<Path> pluginDirs;
    /**
     * Keyed by the full file path, so each site's files and each plugin's files have their own
     * entries. Beyond 4096 files Caffeine evicts entries, and an evicted file is simply parsed
     * again on its next lookup.
     */
    private final Cache<Path, Bundle> bundles = Caffeine.newBuilder().maximumSize(4096).build();

    public SiteAwareMessageSource(StorageLayout layout, SiteResolver sites,
                                  ObjectProvider<PluginRuntime> pluginRuntime) {
        this.layout = layout;
        this.sites = sites;
        // Without a PluginRuntime bean an empty runtime is used, so pluginDirs stays empty and
        // only the site's own files are consulted.
        PluginRuntime runtime = pluginRuntime.getIfAvailable(
                () -> PluginRuntime.empty(SiteAwareMessageSource.class.getClassLoader()));
        List<Path> dirs = new ArrayList<>();
        for (LoadedPlugin plugin : runtime.loaded()) {
            Path dir = plugin.installDir().resolve(DIR);
            // A plugin without an i18n folder adds nothing. The list is built once here, so a
            // plugin loaded after construction is never searched.
            if (Files.isDirectory(dir)) {
                dirs.add(dir);
            }
        }
        // The order of runtime.loaded() becomes lookup precedence: an earlier plugin's text
        // shadows a later one's for the same code.
        this.pluginDirs = List.copyOf(dirs);
    }

    @Override
    protected String resolveCodeWithoutArguments(String code, Locale locale) {
        // With no site bound, the empty Optional yields null, which AbstractMessageSource treats
        // as this source not knowing the code.
        return sites.current().map(site -> lookup(site.id(), code, locale)).orElse(null);
    }

    @Override
    protected MessageFormat resolveCode(String code, Locale locale) {
        // Reuses the argument-free lookup and only wraps a found pattern in a MessageFormat for
        // the locale; not found stays null.
        String pattern = resolveCodeWithoutArguments(code, locale);
        return pattern == null ? null : createMessageFormat(pattern, locale);
    }

    /**
     * A message of an explicitly named site: its text, else {@code fallback}, else the code itself.
     * The text is formatted only when arguments are given.
     */
    public String message(String siteId, String code, Locale locale, String fallback, Object... args) {
        // A null locale becomes ROOT, whose language is "", so lookup skips every language file
        // and reads only the base files.
        Locale effective = locale == null ? Locale.ROOT : locale;
        String found = lookup(siteId, code, effective);
        // With no text found and a fallback of "Hello", the result is "Hello". With both missing,
        // the code itself is returned, so the caller never receives null.
        String text = found != null ? found : fallback != null ? fallback : code;
        return formatMessage(text, args, effective);
    }

    /** Drops the site's parsed bundles, so the next lookup reads its files again. */
    public void evictSite(String siteId) {
        Path dir = layout.siteDir(siteId).resolve(DIR);
        // Path.startsWith compares whole name elements, so evicting site "a" leaves the entries
        // under "ab" in place. Plugin bundles are never touched here. Removing through the asMap
        // view removes the entries from the cache itself.
        bundles.asMap().keySet().removeIf(file -> file.startsWith(dir));
    }

    /** A wholesale replacement of the site drops its parsed bundles. */
    @EventListener
    @Order(KernelEventOrder.STORES)
    public void onSiteChanged(SiteChangedEvent event) {
        // Other changes evict nothing, because a rewritten file is still caught by the size and
        // time check that bundle makes on every lookup.
        if (event.isWholesaleReplacement()) {
            evictSite(event.siteId());
        }
    }

    /** The current fingerprint of the site's bundle files and the plugins' bundle files. */
    public BundleState bundleState(String siteId) {
        MessageDigest digest;
        try {
            // Every Java SE implementation must provide SHA-256, so this failure is not expected
            // in practice.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        List<Path> dirs = new ArrayList<>();
        // The same folder order as lookup, so moving precedence between folders also changes the
        // fingerprint.
        dirs.add(layout.siteDir(siteId).resolve(DIR));
        dirs.addAll(pluginDirs);
        for (Path dir : dirs) {
            // Each folder is closed by a separator, so a file cannot move between folders unseen.
            digest.update((dir + "\n").getBytes(StandardCharsets.UTF_8));
            // A missing folder still contributed its path line above. Creating it later, and
            // listing files into it, therefore changes the digest.
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(dir)) {
                // Sorting makes the digest independent of the order in which the file system lists
                // entries. Files not named messages*.properties are left out.
                for (Path file : files.filter(SiteAwareMessageSource::isBundleFile).sorted().toList()) {
                    BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
                    // Each file adds a line such as "messages_pl.properties:42:1000" (name, size
                    // in bytes, modification milliseconds), so any add, remove or rewrite that
                    // alters size or time changes the hash.
                    digest.update((file.getFileName() + ":" + attrs.size() + ":"
                            + attrs.lastModifiedTime().toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // A folder that cannot be listed hashes the exception type instead. Switching
                // between readable and unreadable then also changes the fingerprint, and any files
                // already hashed before the failure stay in the digest.
                digest.update(("?" + e.getClass().getSimpleName() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Always 64 lowercase hex characters, because a SHA-256 digest is 32 bytes.
        return new BundleState(HexFormat.of().formatHex(digest.digest()));
    }

    private static boolean isBundleFile(Path file) {
        String name = file.getFileName().toString();
        // A prefix-and-suffix match, so both messages.properties and every
        // messages_<lang>.properties count.
        return name.startsWith(BASENAME) && name.endsWith(SUFFIX);
    }

    /** The first value for {@code code} along the site's and then the plugins' language and base files. */
    private String lookup(String siteId, String code, Locale locale) {
        // A null code can match nothing, so the walk is skipped entirely.
        if (code == null) {
            return null;
        }
        List<Path> dirs = new ArrayList<>(1 + pluginDirs.size());
        dirs.add(layout.siteDir(siteId).resolve(DIR));
        dirs.addAll(pluginDirs);
        // A null locale can arrive through the Spring entry points (message maps it to ROOT
        // itself); here it means base files only.
        String language = locale == null ? "" : locale.getLanguage();
        for (Path dir : dirs) {
            // For "pl-PL" and site "s", the order is s/i18n/messages_pl, then s/i18n/messages,
            // then each plugin's messages_pl and messages. The site's base text therefore wins
            // over any plugin's language text.
            if (!language.isEmpty()) {
                String value = value(dir.resolve(BASENAME + "_" + language + SUFFIX), code);
                if (value != null) {
                    return value;
                }
            }
            String value = value(dir.resolve(BASENAME + SUFFIX), code);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private String value(Path file, String code) {
        Bundle bundle = bundle(file);
        // A key defined with an empty value returns "" rather than null, which ends the walk at
        // this file.
        return bundle == null ? null : bundle.values().get(code);
    }

    /** The parsed file, re-read when its stamp changed; null when it does not exist or cannot be read. */
    private Bundle bundle(Path file) {
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(file, BasicFileAttributes.class);
        } catch (NoSuchFileException e) {
            bundles.invalidate(file);
            return null;
        } catch (IOException e) {
            // Other read errors leave the cache as it is but do not use it for this lookup, so the
            // code counts as absent in this file.
            return null;
        }
        long modified = attrs.lastModifiedTime().toMillis();
        Bundle cached = bundles.getIfPresent(file);
        // Both the millisecond modification time and the size must match the stamp recorded at
        // parse time for the cached parse to be reused.
        if (cached != null && cached.modified() == modified && cached.size() == attrs.size()) {
            return cached;
        }
        // Runs without any lock. Two concurrent lookups may both parse the file, and the later put
        // replaces an equivalent entry.
        Bundle loaded = new Bundle(modified, attrs.size(), read(file));
        // A file that failed to parse is cached as an empty map with its stamp, so it is not
        // parsed again until it changes.
        bundles.put(file, loaded);
        return loaded;
    }

    /** Reads one bundle as UTF-8; an unreadable file counts as empty. */
    static Map<String, String> read(Path file) {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (NoSuchFileException e) {
            return Map.of();
        } catch (IOException | RuntimeException e) {
            log.warn("could not read message bundle {}: {}", file, e.toString());
            return Map.of();
        }
        Map<String, String> values = new HashMap<>();
        // Copies into a plain String-to-String map, so lookups need no casts from the Object-typed
        // Properties.
        properties.forEach((k, v) -> values.put(String.valueOf(k), String.valueOf(v)));
        return values;
    }
}
