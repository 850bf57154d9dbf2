package mx.raldaro.runway.page;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mx.raldaro.runway.content.RoutableContent;
import mx.raldaro.runway.head.HeadContributorRegistry;
import mx.raldaro.runway.i18n.SiteAwareMessageSource;
import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.RunningPlugins;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.web.PublicPageNonce;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

/**
 * Computes the strong content validator (ETag) for a public page.
 *
 * <p>The token digests the renderer inputs: the page or content record, the page/body and master templates, the chrome
 * templates, the consulted i18n bundle(s), the site record, the head-contribution inputs, the active plugin set, the
 * build fingerprint, the CSP nonce fold and the query string — so a change to any of them produces a new ETag.
 *
 * <p>Files are folded by content, not by mtime. A file over {@link #MAX_FOLD_BYTES} gets size-and-mtime instead of a
 * content hash, to avoid reading very large files per request.
 */
@Component
public class PageValidatorService {

    private static final String TEMPLATES = "templates";
    private static final String I18N = "i18n";

    /** Largest file folded by content; beyond it size and mtime are folded instead. */
    private static final long MAX_FOLD_BYTES = 10L * 1024 * 1024;

    // Tagged field kinds, folded into the digest so different field shapes carrying the same bytes can't collide
    // (e.g. an absent file and an empty file, or a folded file and a token carrying the same bytes).
    private static final byte KIND_FILE = 'f';
    private static final byte KIND_ABSENT = 'a';
    private static final byte KIND_LARGE = 'L';
    private static final byte KIND_TOKEN = 't';
    private static final byte KIND_NULL = 'n';

    private final StorageLayout layout;
    private final HeadContributorRegistry headContributors;
    /** Memoised signature of the installed plugin set; computed once on first use. */
    private volatile String pluginSetToken;
    /** Source of the installed plugin set; may be {@code null}. */
    private final RunningPlugins runningPlugins;
    /** Product version + build version and time, so a redeploy churns every page's ETag. */
    private final String buildFingerprint;
    /** The public CSP nonce source, folded into the ETag; {@code null} folds "off". */
    private final PublicPageNonce publicNonce;
    /** Preloaded site inputs; when present their fingerprints are folded, else the on-disk files are read directly. */
    private final LoadedSiteInputs loaded;
    /** Fold of the site's chrome templates; see {@link ChromeTemplateFold}. */
    private final ChromeTemplateFold chrome = new ChromeTemplateFold();

    /** Convenience constructor with no plugin layer; the digest folds an empty plugin set. */
    public PageValidatorService(StorageLayout layout) {
        this(layout, null, null, null, null);
    }

    /** Constructor wiring the plugin-set token only; no head contributors. */
    public PageValidatorService(StorageLayout layout, RunningPlugins runningPlugins) {
        this(layout, runningPlugins, null, null, null);
    }

    /** Constructor wiring the plugin-set + head-contributor tokens; no build properties. */
    public PageValidatorService(StorageLayout layout, RunningPlugins runningPlugins, HeadContributorRegistry headContributors) {
        this(layout, runningPlugins, headContributors, null, null);
    }

    /** Constructor without a CSP nonce source. */
    public PageValidatorService(StorageLayout layout, RunningPlugins runningPlugins, HeadContributorRegistry headContributors, BuildProperties buildProperties) {
        this(layout, runningPlugins, headContributors, buildProperties, null);
    }

    /** Constructor without preloaded site inputs. */
    public PageValidatorService(StorageLayout layout, RunningPlugins runningPlugins, HeadContributorRegistry headContributors, BuildProperties buildProperties, PublicPageNonce publicNonce) {
        this(layout, runningPlugins, headContributors, buildProperties, publicNonce, null);
    }

    /** Explicit constructor with all optional inputs. */
    public PageValidatorService(StorageLayout layout, RunningPlugins runningPlugins, HeadContributorRegistry headContributors, BuildProperties buildProperties, PublicPageNonce publicNonce, LoadedSiteInputs loaded) {
        this.layout = layout;
        this.runningPlugins = runningPlugins;
        this.headContributors = headContributors;
        this.buildFingerprint = buildFingerprint(buildProperties);
        this.publicNonce = publicNonce;
        this.loaded = loaded;
    }

    /** Spring injection constructor; each optional dependency comes through an {@link ObjectProvider} and may be
     *  absent. */
    @Autowired
    public PageValidatorService(StorageLayout layout, ObjectProvider<RunningPlugins> runningPlugins,
                                ObjectProvider<HeadContributorRegistry> headContributors,
                                ObjectProvider<BuildProperties> buildProperties, ObjectProvider<PublicPageNonce> publicNonce,
                                ObjectProvider<LoadedSiteInputs> loaded) {
        this(layout, runningPlugins.getIfAvailable(), headContributors.getIfAvailable(),
                buildProperties.getIfAvailable(), publicNonce.getIfAvailable(), loaded.getIfAvailable());
    }

    /** Identity of the rendering artefact: product version plus, when known, build version and build time. */
    static String buildFingerprint(BuildProperties buildProperties) {
        // Without build properties this yields "runway/1.2.0". With them it becomes
        // "runway/1.2.0/<version>@<epochMillis>", and a null version or time leaves its part
        // empty, e.g. "runway/1.2.0/@".
        StringBuilder fp = new StringBuilder("runway/").append("1.2.0");
        if (buildProperties != null) {
            fp.append('/').append(buildProperties.getVersion() == null ? "" : buildProperties.getVersion())
                    .append('@').append(buildProperties.getTime() == null ? "" : buildProperties.getTime().toEpochMilli());
        }
        return fp.toString();
    }

    /** Computes the validator for a catalogued page, without a query string. */
    public PageValidator compute(Site site, Page page, Locale locale) {
        return compute(site, page, locale, null);
    }

    /**
     * Computes the validator for a catalogued page: its slug and path, its {@code .html}/{@code .th.xml}/{@code .meta.yml}
     * files, the master template, chrome, bundles, site record, head inputs, site data, locale, build, CSP and query.
     */
    public PageValidator compute(Site site, Page page, Locale locale, String queryString) {
        // The order and labels of the fields below are part of the token. Reordering or renaming
        // any of them changes every ETag once.
        MessageDigest digest = sha256();
        Path templates = layout.siteDir(site.id()).resolve(TEMPLATES);
        Path i18n = layout.siteDir(site.id()).resolve(I18N);
        token(digest, "page.slug", page.slug());
        token(digest, "page.path", page.pathFor(locale));
        // The page's own files are resolved from the slug directly. The master template name comes
        // from page data, so it goes through confine().
        fold(digest, "page.html", templates.resolve(page.slug() + ".html"));
        fold(digest, "page.thxml", templates.resolve(page.slug() + ".th.xml"));
        fold(digest, "page.meta", templates.resolve(page.slug() + ".meta.yml"));
        fold(digest, "master.html", confine(templates, page.template() + ".html"));
        fold(digest, "master.thxml", confine(templates, page.template() + ".th.xml"));
        token(digest, "chrome", chrome.token(templates));
        // A catalogued page has no serving plugin, so only site bundles are folded.
        foldBundles(digest, site.id(), i18n, locale, null);
        token(digest, "site", siteRecord(site));
        foldHeadInputs(digest, site.id());
        foldSiteData(digest, site);
        token(digest, "locale", locale.toLanguageTag());
        token(digest, "build", buildFingerprint);
        // Turning the nonce source on or off changes every page's ETag.
        token(digest, "csp", publicNonce == null ? "off" : publicNonce.etagFold());
        // The query is folded verbatim. "a=1&b=2" and "b=2&a=1" give different ETags, while null
        // and "" give the same one.
        token(digest, "query", queryString == null ? "" : queryString);
        // Keeps the first 16 of the 32 SHA-256 bytes, i.e. 32 lowercase hex characters, quoted as
        // a strong ETag.
        return new PageValidator("\"" + hex(digest.digest(), 16) + "\"", 0L);
    }

    /**
     * Computes the validator for virtual (routable) content: its record fingerprint and path, its body template
     * (site or plugin), the serving plugin, the master template, and the same shared inputs as {@link #compute}.
     *
     * @param content     the routable content
     * @param locale      the render locale
     * @param queryString the request query string, folded as-is ({@code null} folds as empty)
     */
    public PageValidator computeVirtual(Site site, RoutableContent content, Locale locale, String queryString) {
        MessageDigest digest = sha256();
        Path templates = layout.siteDir(site.id()).resolve(TEMPLATES);
        Path i18n = layout.siteDir(site.id()).resolve(I18N);

        // Content record fingerprint and the locale's access path.
        token(digest, "content", contentFingerprint(content));
        token(digest, "content.path", content.pathFor(locale));

        // Body + master templates. The body is a namespaced bodyTemplate: a site virtual `__site__/<siteId>/<template>`
        // (confined to this site's templates dir) or a plugin virtual `__plugin__/<pluginId>/<template>` (inside that
        // plugin's `templates/` dir).
        Path bodyHtml = bodyTemplateFile(site.id(), templates, content.ref().bodyTemplate(), ".html");
        Path bodyThxml = bodyTemplateFile(site.id(), templates, content.ref().bodyTemplate(), ".th.xml");
        fold(digest, "body.html", bodyHtml);
        fold(digest, "body.thxml", bodyThxml);
        // A plugin-served body folds which plugin and version served it, so installing, upgrading or removing it churns
        // the ETag even if the site files are byte-identical.
        LoadedPlugin servingPlugin = pluginFor(content.ref().bodyTemplate());
        // Only plugin-served bodies carry this field. Fields are labelled, so its absence cannot
        // collide with another field.
        if (servingPlugin != null) {
            token(digest, "plugin", servingPlugin.id() + "/" + servingPlugin.descriptor().version());
        }
        fold(digest, "master.html", confine(templates, content.masterTemplate() + ".html"));
        fold(digest, "master.thxml", confine(templates, content.masterTemplate() + ".th.xml"));
        token(digest, "chrome", chrome.token(templates));

        foldBundles(digest, site.id(), i18n, locale, servingPlugin);
        token(digest, "site", siteRecord(site));
        foldHeadInputs(digest, site.id());
        // Shared inputs follow in the same order as compute(), under the same labels.
        foldSiteData(digest, site);

        token(digest, "locale", locale.toLanguageTag());
        token(digest, "build", buildFingerprint);
        token(digest, "csp", publicNonce == null ? "off" : publicNonce.etagFold());
        token(digest, "query", queryString == null ? "" : queryString);

        return new PageValidator("\"" + hex(digest.digest(), 16) + "\"", 0L);
    }

    /**
     * Folds the site data inputs from {@link LoadedSiteInputs}: site params, contact, widget instances and URL map
     * inputs. Without {@code loaded} nothing is folded.
     */
    private void foldSiteData(MessageDigest digest, Site site) {
        if (loaded != null) {
            token(digest, "site.params", loaded.siteParams(site.id()));
            token(digest, "site.contact", loaded.siteContact(site.id()));
            token(digest, "widgets.config", loaded.widgetInstances(site.id()));
            token(digest, "urls", loaded.urlMapInputs(site));
        }
    }

    /**
     * Stable canonical fingerprint of a content record: its source key and {@link ContentRef} fields, each
     * length-prefixed, with map fields folded as sorted pairs so separator characters in values can't alias another
     * record.
     */
    static String contentFingerprint(RoutableContent content) {
        ContentRef ref = content.ref();
        StringBuilder fp = new StringBuilder();
        // Fields are length-prefixed: "abc" appends "3:abc" and null appends "-". A value
        // containing ':' therefore can't shift into the next field. The length counts chars, not
        // bytes.
        lengthPrefixed(fp, content.sourceKey());
        lengthPrefixed(fp, ref.id());
        lengthPrefixed(fp, ref.path());
        lengthPrefixed(fp, ref.bodyTemplate());
        lengthPrefixed(fp, String.valueOf(ref.published()));
        lengthPrefixed(fp, String.valueOf(ref.noindex()));
        lengthPrefixed(fp, ref.canonical());
        lengthPrefixed(fp, ref.cacheControl());
        lengthPrefixed(fp, ref.activeNav());
        lengthPrefixed(fp, ref.updatedAt() == null ? null : Long.toString(ref.updatedAt().toEpochMilli()));
        // Counted, length-prefixed lists rather than separator-joined ones.
        fp.append("locales#").append(ref.locales().size()).append(';');
        // Example: locales [en, pl] append "locales#2;2:en2:pl".
        ref.locales().forEach(l -> lengthPrefixed(fp, l.toLanguageTag()));
        sortedPairs(fp, "lp", ref.localizedPaths());
        sortedPairs(fp, "t", ref.title());
        sortedPairs(fp, "d", ref.description());
        sortedPairs(fp, "p", ref.params());
        return fp.toString();
    }

    /** A counted, length-prefixed {@code key}/{@code value} fold over one map, sorted by key so insertion order does
     *  not matter. */
    private static void sortedPairs(StringBuilder fp, String label, Map<String, String> map) {
        // Example: label "t" with {b=2, a=1} appends "t#2;1:a1:11:b1:2". A null value appends "-".
        fp.append(label).append('#').append(map.size()).append(';');
        map.keySet().stream().sorted().forEach(key -> {
            lengthPrefixed(fp, key);
            lengthPrefixed(fp, map.get(key));
        });
    }

    private static void lengthPrefixed(StringBuilder fp, String value) {
        if (value == null) {
            fp.append('-');
        } else {
            fp.append(value.length()).append(':').append(value);
        }
    }

    /**
     * Folds the i18n bundle state: the preloaded bundle fingerprint when available, else the site's default and
     * locale bundles on disk plus, for a plugin-served body, that plugin's bundles.
     */
    private void foldBundles(MessageDigest digest, String siteId, Path i18n, Locale locale, LoadedPlugin servingPlugin) {
        // A preloaded state replaces the whole on-disk fold, including the serving plugin's
        // bundles.
        SiteAwareMessageSource.BundleState state = loaded == null ? null : loaded.bundles(siteId);
        if (state != null) {
            token(digest, "i18n", state.fingerprint());
            return;
        }
        // No preloaded state: fold the on-disk bundles directly.
        fold(digest, "i18n.default", i18n.resolve("messages.properties"));
        // Only the language is used, so pl-PL and pl both read messages_pl.properties.
        fold(digest, "i18n.locale", i18n.resolve("messages_" + locale.getLanguage() + ".properties"));
        if (servingPlugin != null) {
            // Only the serving plugin's bundle, not every installed plugin's.
            Path pluginI18n = servingPlugin.installDir().resolve("i18n");
            fold(digest, "plugin.i18n.default", pluginI18n.resolve("messages.properties"));
            fold(digest, "plugin.i18n.locale", pluginI18n.resolve("messages_" + locale.getLanguage() + ".properties"));
        }
    }

    /**
     * The site record folded as one token: the preloaded fingerprint when {@code loaded} is present, else
     * {@link CanonicalFingerprint#digest} of the site.
     */
    private String siteRecord(Site site) {
        return loaded == null ? CanonicalFingerprint.digest(site) : loaded.siteRecord(site);
    }

    private LoadedPlugin pluginFor(String bodyTemplate) {
        String pluginPrefix = "__plugin__/";
        // Without a plugin layer no body resolves to a plugin, and its template folds as absent.
        if (runningPlugins == null || !bodyTemplate.startsWith(pluginPrefix)) {
            return null;
        }
        // Malformed virtual names (no plugin id, or nothing after it) resolve to no plugin.
        String rest = bodyTemplate.substring(pluginPrefix.length());
        int slash = rest.indexOf('/');
        // slash <= 0 rejects an empty id ("__plugin__//x"); the second test rejects a trailing
        // slash ("__plugin__/p/").
        if (slash <= 0 || slash == rest.length() - 1) {
            return null;
        }
        String pluginId = rest.substring(0, slash);
        // First plugin with a matching id wins.
        for (LoadedPlugin plugin : runningPlugins.installed()) {
            if (plugin.id().equals(pluginId)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Resolves a content ref's body template to its on-disk file for the given suffix, or {@code null} when it names
     * no resolvable file: a site virtual reads under this site's {@code templates/}, a plugin virtual under the
     * plugin's {@code templates/}.
     */
    private Path bodyTemplateFile(String siteId, Path siteTemplates, String bodyTemplate, String suffix) {
        String pluginPrefix = "__plugin__/";
        // The prefix includes this site's id, so a body naming another site's virtual resolves to
        // null and folds as absent.
        String sitePrefix = "__site__/" + siteId + "/";
        try {
            if (bodyTemplate.startsWith(pluginPrefix)) {
                LoadedPlugin plugin = pluginFor(bodyTemplate);
                if (plugin == null) {
                    return null;
                }
                // pluginFor() has guaranteed the slash after the id, so this keeps everything
                // after it, nested slashes included. Example: "__plugin__/p/cards/item" gives
                // "cards/item".
                String name = bodyTemplate.substring(bodyTemplate.indexOf('/', pluginPrefix.length()) + 1);
                return PathSafety.resolveConfined(plugin.installDir().resolve("templates"), name + suffix);
            }
            if (!bodyTemplate.startsWith(sitePrefix)) {
                return null;
            }
            return PathSafety.resolveConfined(siteTemplates, bodyTemplate.substring(sitePrefix.length()) + suffix);
        } catch (RuntimeException escapes) {
            // An escaping bodyTemplate folds as "absent"; the path is never touched.
            return null;
        }
    }

    /**
     * Confined resolve for template names derived from data: escaping names fold as absent instead of touching a path
     * outside {@code templates}.
     */
    private static Path confine(Path templates, String leaf) {
        try {
            return PathSafety.resolveConfined(templates, leaf);
        } catch (RuntimeException escapes) {          // escaping name — fold as absent
            return null;
        }
    }

    private static void fold(MessageDigest digest, String label, Path file) {
        try {
            // A null path and a missing file both fold as absent, which stays distinct from an
            // empty file (KIND_FILE with zero bytes).
            if (file == null || !Files.isRegularFile(file)) {
                field(digest, label, KIND_ABSENT, new byte[0]);
                return;
            }
            long size = Files.size(file);
            // Files of exactly 10 MiB (10,485,760 bytes) are still hashed by content. Only larger
            // ones fold size and mtime, e.g. "20971520:<mtime>", so an edit that keeps both
            // unchanged is not seen.
            if (size > MAX_FOLD_BYTES) {
                long mtime = Files.getLastModifiedTime(file).toMillis();
                field(digest, label, KIND_LARGE, (size + ":" + mtime).getBytes(StandardCharsets.UTF_8));
            } else {
                // The whole file is held in memory, at most MAX_FOLD_BYTES.
                field(digest, label, KIND_FILE, Files.readAllBytes(file));
            }
        } catch (IOException ex) {
            // An I/O failure after the existence check is thrown, not folded as absent.
            throw new UncheckedIOException("hashing validator input " + file, ex);
        }
    }

    private static void token(MessageDigest digest, String label, String value) {
        if (value == null) {
            field(digest, label, KIND_NULL, new byte[0]);
        } else {
            field(digest, label, KIND_TOKEN, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Folds one length-framed field: label and value are each prefixed with their byte length, with the kind tag
     * between them, so adjacent fields can't be re-split into a different field list ({@code ("ab","c")} digests
     * differently from {@code ("a","bc")}).
     */
    static void field(MessageDigest digest, String label, byte kind, byte[] value) {
        byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
        // Lengths are in bytes. Example: label "site" frames as "4:site", then the kind byte, then
        // "<n>:" and the value bytes.
        digest.update((labelBytes.length + ":").getBytes(StandardCharsets.US_ASCII));
        digest.update(labelBytes);
        digest.update(kind);
        digest.update((value.length + ":").getBytes(StandardCharsets.US_ASCII));
        digest.update(value);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private static String hex(byte[] digest, int bytes) {
        StringBuilder out = new StringBuilder(bytes * 2);
        // Stops at whichever is shorter: the requested count or the digest.
        for (int i = 0; i < bytes && i < digest.length; i++) {
            out.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
            out.append(Character.forDigit(digest[i] & 0xF, 16));
        }
        return out.toString();
    }

    /**
     * Folds the head-contribution inputs: every site-relative input the {@link HeadContributorRegistry} declares
     * (a directory as a listing, a file by content) plus the installed plugin set, and, when {@code loaded} is
     * present, the preloaded head state and plugin settings.
     */
    private void foldHeadInputs(MessageDigest digest, String siteId) {
        Path siteDir = layout.siteDir(siteId);
        if (headContributors != null) {
            // Inputs listed by `loaded` as replaced are skipped here.
            Set<String> replaced = loaded == null ? Set.of() : loaded.replacedDeclaredInputs();
            for (String relative : headContributors.declaredInputs(siteId)) {
                // An escaping declared input yields null and still folds an absent field under its
                // label.
                Path target = confine(siteDir, relative);
                if (target != null && replaced.contains(siteRelative(siteDir, target))) {
                    continue;
                }
                if (target != null && Files.isDirectory(target)) {
                    // Directories fold as a listing (names, sizes, mtimes), not per-file content.
                    foldListing(digest, "head." + relative, target);
                } else {
                    fold(digest, "head." + relative, target);
                }
            }
            // The plugin-set token is folded only when head contributors are wired.
            token(digest, "plugins", pluginSetToken());
        }
        if (loaded != null) {
            token(digest, "head.loaded", loaded.headState(siteId));
            token(digest, "plugins.site", loaded.pluginSiteSettings(siteId));
            token(digest, "plugins.app", loaded.pluginAppSettings());
        }
    }

    /** Path of {@code target} relative to {@code siteDir}, {@code /}-joined. */
    private static String siteRelative(Path siteDir, Path target) {
        // Backslashes become '/' so the path compares equal to '/'-joined names on every platform.
        return siteDir.normalize().relativize(target.normalize()).toString().replace('\\', '/');
    }

    /**
     * Folds a directory as a sorted listing of length-prefixed name plus {@code size:mtime;} per entry (size -1 for
     * non-regular files) — adding, removing or changing a file changes the token; an unchanged directory yields a
     * stable one.
     */
    private static void foldListing(MessageDigest digest, String label, Path dir) {
        try (Stream<Path> children = Files.list(dir)) {
            List<String> entries = new ArrayList<>();
            for (Path child : children.toList()) {
                long mtime = Files.getLastModifiedTime(child).toMillis();
                // Non-regular entries record size -1, but their mtime is still read.
                long size = Files.isRegularFile(child) ? Files.size(child) : -1;
                StringBuilder entry = new StringBuilder();
                lengthPrefixed(entry, child.getFileName().toString());
                // Example entry: "9:style.css1234:<mtime>;".
                entries.add(entry.append(size).append(':').append(mtime).append(';').toString());
            }
            // Sorted because Files.list gives no defined order.
            Collections.sort(entries);
            // The trailing "/" keeps a listing's label distinct from a file folded under the same
            // relative name.
            field(digest, label + "/", KIND_TOKEN, String.join("", entries).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new UncheckedIOException("hashing validator input " + dir, ex);
        }
    }

    private String pluginSetToken() {
        // The field is volatile, so a computed token is visible across threads. Racing first calls
        // may each compute and store it.
        String token = pluginSetToken;
        if (token == null) {
            token = runningPlugins == null ? ""
                    : runningPlugins.installed().stream()
                            .map(p -> p.id() + "/" + p.descriptor().version())
                            .sorted()
                            .collect(Collectors.joining(","));
            pluginSetToken = token;
        }
        return token;
    }
}
