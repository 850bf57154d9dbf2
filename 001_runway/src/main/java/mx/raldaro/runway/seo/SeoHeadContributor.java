package mx.raldaro.runway.seo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.model.Alternate;
import mx.raldaro.runway.spi.model.HeadContext;
import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.SeoTags;
import mx.raldaro.runway.spi.model.SiteView;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Renders the OpenGraph and Twitter-card meta tags from the context's
 * {@link SeoTags}, the page and the site. All content is attribute-escaped;
 * empty values are omitted; tenant {@code extraHead} is passed through verbatim.
 *
 * <p>The social block is skipped when the site's {@code extraHead} already
 * declares any {@code og:}/{@code twitter:} tag, so a tenant authoring its own
 * card markup does not end up with duplicate tags. The search-engine
 * verification tags still render.
 */
@Component
@Order(100)
public class SeoHeadContributor implements HeadContributor {

    @Override
    public String key() {
        return "runway-core-seo";
    }

    @Override
    public String render(final HeadContext context) {
        final SeoTags seo = context.seo() == null ? SeoTags.empty() : context.seo();
        final PageMeta page = context.page();
        final SiteView site = context.site();

        // If the page has no title, the site's display name stands in for it.
        final String title = firstNonBlank(page == null ? null : page.title(),
                site == null ? null : site.displayName());
        final String description = page == null ? null : page.description();
        final String url = context.canonical();
        final String siteName = site == null ? null : site.displayName();
        final String image = seo.ogImage();
        // A site image defaults the card kind to summary_large_image; without an image
        // a large-image card falls back to summary.
        final boolean hasImage = image != null && !image.isBlank();
        // When seo.yml sets nothing, og:type is "website".
        final String ogType = firstNonBlank(seo.ogType(), "website");
        String twitterCard = firstNonBlank(seo.twitterCard(),
                hasImage ? "summary_large_image" : "summary");
        // The downgrade is case-insensitive, so an explicitly configured "SUMMARY_LARGE_IMAGE"
        // with no image also becomes summary.
        if (!hasImage && "summary_large_image".equalsIgnoreCase(twitterCard)) {
            twitterCard = "summary";
        }

        final StringBuilder out = new StringBuilder();

        // social tags — skipped wholesale when the tenant's extraHead owns og:/twitter: tags
        final String extraHead = seo.extraHead();
        // This is a plain substring test. Only the quoted forms with nothing around "=" count,
        // e.g. property="og: or name='twitter:.
        final boolean tenantOwnsCard = extraHead != null
                && (extraHead.contains("property=\"og:") || extraHead.contains("property='og:")
                || extraHead.contains("name=\"twitter:") || extraHead.contains("name='twitter:"));
        if (!tenantOwnsCard) {
            // open graph
            meta(out, "property", "og:title", title);
            meta(out, "property", "og:description", description);
            meta(out, "property", "og:url", url);
            meta(out, "property", "og:site_name", siteName);
            meta(out, "property", "og:type", ogType);
            meta(out, "property", "og:image", image);
            // og:locale names the rendered language; each distinct locale of the
            // alternates follows as og:locale:alternate.
            final String ogLocale = ogLocale(context.locale());
            meta(out, "property", "og:locale", ogLocale);
            // Without a usable page locale, no og:locale:alternate tags are written either.
            if (ogLocale != null) {
                // The set is seeded with the page's own locale so it never repeats as an
                // alternate. For en_US with alternates en_US, es_MX and es_MX, only es_MX is
                // emitted.
                final Set<String> emitted = new LinkedHashSet<>();
                emitted.add(ogLocale);
                for (final Alternate alt : context.alternates()) {
                    final String altLocale = ogLocale(alt == null ? null : alt.locale());
                    if (altLocale != null && emitted.add(altLocale)) {
                        meta(out, "property", "og:locale:alternate", altLocale);
                    }
                }
            }

            // twitter card
            meta(out, "name", "twitter:card", twitterCard);
            meta(out, "name", "twitter:title", title);
            meta(out, "name", "twitter:description", description);
            meta(out, "name", "twitter:image", image);
            meta(out, "name", "twitter:site", seo.twitterSite());
        }

        // search-engine verification — always, independently of any tenant head markup
        meta(out, "name", "google-site-verification", seo.googleVerification());
        meta(out, "name", "msvalidate.01", seo.bingVerification());

        // tenant-injected head fragment, verbatim
        if (seo.extraHead() != null) {
            newlineIfNeeded(out);
            out.append(seo.extraHead());
        }
        return out.toString();
    }

    /**
     * Appends a {@code <meta>} tag when {@code content} is present. Absent values
     * are skipped, so an empty config renders nothing.
     */
    private static void meta(final StringBuilder out, final String attr, final String key,
                             final String content) {
        if (content == null || content.isBlank()) {
            return;
        }
        newlineIfNeeded(out);
        out.append("<meta ").append(attr).append("=\"").append(key)
                .append("\" content=\"").append(escapeAttribute(content)).append("\">");
    }

    /**
     * The Open Graph locale tag value for a Java {@link Locale}: {@code "en_US"}
     * for {language, country}, the bare language when the country is absent, or
     * {@code null} for a null or language-less (ROOT) locale.
     */
    private static String ogLocale(final Locale locale) {
        if (locale == null) {
            return null;
        }
        final String language = locale.getLanguage();
        if (language.isEmpty()) {
            return null;
        }
        final String country = locale.getCountry();
        // Locale("es", "MX") gives "es_MX", and Locale("es") gives "es".
        return country.isEmpty() ? language : language + "_" + country;
    }

    /** The first non-blank of {@code first}, then {@code second}; {@code null} when both are blank. */
    private static String firstNonBlank(final String first, final String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return second != null && !second.isBlank() ? second : null;
    }

    /** Separates tags with a newline; a no-op for the first tag in the block. */
    private static void newlineIfNeeded(final StringBuilder out) {
        if (out.length() > 0) {
            out.append('\n');
        }
    }

    /** The four characters with meaning inside a double-quoted attribute, escaped; the rest as-is. */
    private static String escapeAttribute(final String value) {
        final StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }

    @Override
    public List<String> headInputs(final String siteId) {
        // The rendered output depends on this site file.
        return List.of("seo.yml");
    }
}
