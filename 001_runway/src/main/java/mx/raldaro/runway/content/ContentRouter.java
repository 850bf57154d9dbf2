package mx.raldaro.runway.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.spi.ContentSource;
import mx.raldaro.runway.spi.model.ContentBody;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.storage.PathSafety;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Routing helper: resolves a public site path to the single {@link ContentSource}
 * that serves it and fetches that source's body. It keeps no state — the
 * {@link ContentSourceRegistry} is the source of truth.
 *
 * <p><b>Collision policy:</b> at most one source may serve a given path. If two or
 * more sources resolve the same site path, resolution fails with an
 * {@link IllegalStateException} naming the first two contributors. A guarded source
 * call that fails is treated as "this source does not resolve the path", not a
 * request failure.
 */
@Component
public class ContentRouter {

    private static final Logger log = LoggerFactory.getLogger(ContentRouter.class);

    private final ContentSourceRegistry registry;

    /** A resolved page, carried with the source that owns it so the body can be
     *  fetched from the same source. */
    public record ContentMatch(ContentSource source, RoutableContent content) {}

    public ContentRouter(ContentSourceRegistry registry) {
        this.registry = registry;
    }

    /** Whether any content source other than {@code pages} is registered. */
    public boolean hasVirtualSources() {
        // The pages source alone does not count.
        return registry.sources().stream().anyMatch(s -> !"pages".equals(s.key()));
    }

    /**
     * Resolves {@code sitePath} for {@code site} in {@code lookupLocale} across all
     * sources except {@code pages}. Empty if none serves it; more than one match
     * throws — see the class Javadoc.
     */
    public Optional<ContentMatch> resolve(SiteView site, String sitePath, Locale lookupLocale) {
        // A capacity of one reflects the normal case of a single match.
        List<ContentMatch> matches = new ArrayList<>(1);
        for (ContentSource source : registry.sources()) {
            // The pages source is not resolved here.
            if ("pages".equals(source.key())) {
                continue;
            }
            // A failing source call simply does not resolve the path.
            Optional<ContentRef> answer = registry.guard().call(source,
                    ContributionGuard.Axis.CONTENT_SOURCE, source.key(),
                    () -> source.resolve(site, sitePath, lookupLocale),
                    Optional::empty);
            // A null answer is treated like an empty one.
            if (answer != null && answer.isPresent() && sanitize(source, answer.get(), site, sitePath, lookupLocale)) {
                matches.add(new ContentMatch(source, new RoutableContent(source.key(), answer.get())));
            }
        }
        // Every source is queried before this check, so a collision is reported even when the
        // first match alone would be fine. The message names the first two in registry order.
        if (matches.size() > 1) {
            throw new IllegalStateException("virtual-path collision on '" + sitePath + "' for site '" + site.id()
                    + "': " + matches.get(0).source().key() + ":" + matches.get(0).content().ref().id()
                    + " and " + matches.get(1).source().key() + ":" + matches.get(1).content().ref().id());
        }
        return matches.isEmpty() ? Optional.empty() : Optional.of(matches.get(0));
    }

    /**
     * Fetches the body for a resolved match in {@code locale}. Empty if the owning
     * source gives none, or if its guarded call fails.
     */
    public Optional<ContentBody> body(ContentMatch match, SiteView site, Locale locale) {
        ContentSource source = match.source();
        // The fallback returns null, which ofNullable turns into empty.
        return Optional.ofNullable(registry.guard().callNonNull(source, ContributionGuard.Axis.CONTENT_SOURCE,
                source.key(), () -> source.body(site, match.content().ref().id(), locale), () -> null));
    }

    /**
     * Enforces the {@link ContentSource} contract on a resolved ref, so that an
     * unpublished, mismatched, unsafe or foreign-template ref never reaches the
     * renderer.
     */
    private boolean sanitize(ContentSource source, ContentRef ref, SiteView site, String sitePath, Locale lookupLocale) {
        // (1) An unpublished ref is not served.
        if (!ref.published()) {
            log.warn("content source '{}' answered an UNPUBLISHED ref '{}' for '{}' (site '{}') — dropped",
                    source.key(), ref.id(), sitePath, site.id());
            return false;
        }
        // (2) The ref must actually serve this path in the locale being looked up.
        String matched = ref.pathFor(lookupLocale);
        // The path check runs against the lookup locale. For example, a ref whose path is "blog/a"
        // answering for "blog/b" is dropped.
        if (!sitePath.equals(matched)) {
            log.warn("content source '{}' ref '{}' does not actually serve '{}' in {} (its path is '{}') — dropped",
                    source.key(), ref.id(), sitePath, lookupLocale.toLanguageTag(), matched);
            return false;
        }
        // (2b) The path must be a safe relative page path.
        if (!PathSafety.isSafePagePath(matched)) {
            log.warn("content source '{}' ref '{}' has an unsafe path '{}' — dropped",
                    source.key(), ref.id(), matched);
            return false;
        }
        // (3) The body template must live in the plugin namespace (__plugin__/…) or
        // this site's own namespace (__site__/<id>/…).
        String template = ref.bodyTemplate();
        // The trailing slash matters: site "a" must not accept "__site__/ab/…".
        boolean allowedNamespace = (template.startsWith("__plugin__/")
                || template.startsWith("__site__/" + site.id() + "/")) && !template.contains("..");
        if (!allowedNamespace) {
            log.warn("content source '{}' ref '{}' names a body template outside the allowed namespaces: '{}' — dropped",
                    source.key(), ref.id(), template);
            return false;
        }
        // (4) The master template must not contain traversal patterns.
        String master = new RoutableContent(source.key(), ref).masterTemplate();
        // These three patterns are the only checks applied to the master template.
        if (master.contains("..") || master.startsWith("/") || master.contains("\\")) {
            log.warn("content source '{}' ref '{}' names a suspicious master template '{}' — dropped",
                    source.key(), ref.id(), master);
            return false;
        }
        return true;
    }
}
