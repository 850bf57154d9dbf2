package mx.raldaro.runway.head;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.spi.model.HeadContext;
import mx.raldaro.runway.web.CspScriptAllowlist;
import mx.raldaro.runway.web.PublicPageNonce;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Buffers the response and, for HTML pages, rewrites the {@code <html>} {@code lang} attribute, inserts the
 * assembled head fragments immediately before {@code </head>} and stamps scripts with the public-page CSP nonce.
 * Non-HTML responses are passed through byte-for-byte.
 *
 * <p>App-agnostic: concrete behavior comes from the contributors collected by the {@link HeadContributorRegistry}.
 *
 * <p>A page whose nonce had to be withdrawn, or whose contributors failed, is served {@code Cache-Control: no-store}.
 */
public class HeadInjectionFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(HeadInjectionFilter.class);

    /**
     * Request attribute that may carry the page's {@link HeadContext}. When present the filter rewrites the
     * response's {@code <html>} {@code lang} attribute to the context's locale and injects the rendered head
     * fragments.
     */
    public static final String HEAD_CONTEXT_ATTRIBUTE = "runway.head.context";

    /** Default cap on how much of the response is buffered. */
    private static final long DEFAULT_MAX_BUFFER_BYTES = 8L * 1024 * 1024; // 8 MiB

    private static final String CLOSE_HEAD = "</head>";

    /** The document's {@code <html …>} open tag (tolerating attributes), for the {@code lang} rewrite. */
    private static final Pattern HTML_TAG = Pattern.compile("<html\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    /** A {@code lang} attribute within a tag's attribute span, for in-place replacement when one is already present. */
    private static final Pattern LANG_ATTR = Pattern.compile("\\blang\\s*=\\s*([\"'])[^\"']*\\1",
            Pattern.CASE_INSENSITIVE);

    private final HeadContributorRegistry registry;
    /**
     * Default is 8 × 1024 × 1024 = 8,388,608 bytes. A body past the cap overflows and is streamed
     * unchanged.
     */
    private final long maxBufferBytes;

    private final PublicPageNonce publicNonce;
    private final CspScriptAllowlist scriptAllowlist;

    public HeadInjectionFilter(HeadContributorRegistry registry) {
        this(registry, DEFAULT_MAX_BUFFER_BYTES);
    }

    public HeadInjectionFilter(HeadContributorRegistry registry, PublicPageNonce publicNonce) {
        this(registry, DEFAULT_MAX_BUFFER_BYTES, publicNonce);
    }

    public HeadInjectionFilter(HeadContributorRegistry registry, PublicPageNonce publicNonce,
                               CspScriptAllowlist scriptAllowlist) {
        this(registry, DEFAULT_MAX_BUFFER_BYTES, publicNonce, scriptAllowlist);
    }

    HeadInjectionFilter(HeadContributorRegistry registry, long maxBufferBytes) {
        this(registry, maxBufferBytes, null);
    }

    HeadInjectionFilter(HeadContributorRegistry registry, long maxBufferBytes, PublicPageNonce publicNonce) {
        this(registry, maxBufferBytes, publicNonce, null);
    }

    HeadInjectionFilter(HeadContributorRegistry registry, long maxBufferBytes, PublicPageNonce publicNonce,
            CspScriptAllowlist scriptAllowlist) {
        this.registry = registry;
        this.maxBufferBytes = maxBufferBytes;
        this.publicNonce = publicNonce;
        // A null allowlist is replaced here, so the stripper and stamper never receive null.
        this.scriptAllowlist = scriptAllowlist != null ? scriptAllowlist : CspScriptAllowlist.selfOnly();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {

        // Nothing to inject and no nonce to stamp, or a HEAD request: pass straight through.
        boolean nonceStamping = publicNonce != null && publicNonce.configured();
        // A HEAD response has no body to rewrite or stamp.
        if ((registry.isEmpty() && !nonceStamping) || "HEAD".equalsIgnoreCase(request.getMethod())) {
            chain.doFilter(request, response);
            return;
        }

        // The overflow callback needs the wrapper it is handed to, so it reads it through a holder.
        final ValidatorHoldingResponse[] holder = new ValidatorHoldingResponse[1];
        Runnable onOverflow = () -> {
            // Validators are released before the overflowed body streams, so an unchanged page
            // keeps them.
            holder[0].releaseValidators();
            // Withdraw only when a nonce was actually issued for this request.
            if (nonceStamping && request.getAttribute("runway.csp.publicNonce") != null) {
                // An overflowed page is streamed unchanged and so stays unstamped: withdraw the nonce and keep
                // the response out of caches.
                PublicPageNonce.withdraw(request);
                response.setHeader("Cache-Control", "no-store");
            }
        };
        ValidatorHoldingResponse wrapper = new ValidatorHoldingResponse(response, maxBufferBytes, onOverflow);
        holder[0] = wrapper;
        chain.doFilter(request, wrapper);
        // Flush anything the downstream still buffers so it is part of the captured body.
        wrapper.flushBuffer();

        // An overflowed body was already streamed to the client unchanged; nothing is left to write.
        if (wrapper.isOverflowed()) {
            return;
        }
        // A response sent through sendError is left as the container wrote it.
        if (wrapper.isErrorSent()) {
            return;
        }

        byte[] body = wrapper.capturedBytes();
        HeadContext ctx = headContext(request);
        // A nonce attribute of any type other than String is ignored.
        String nonce = request.getAttribute("runway.csp.publicNonce") instanceof String n ? n : null;

        // Nothing to do if there is no head context AND no nonce, or it is not HTML —
        // pass the captured bytes through byte-for-byte.
        if ((ctx == null && nonce == null) || !isHtml(wrapper.getContentType())) {
            wrapper.releaseValidators();
            write(response, body);
            return;
        }

        Charset charset = charsetOf(wrapper);
        // Decoding with the response's own charset keeps the later comparison against the original
        // bytes meaningful.
        String html = new String(body, charset);
        String out = html;
        boolean degraded = false;
        if (ctx != null) {
            // The lang rewrite applies even when no contributor returns markup.
            out = applyHtmlLang(out, ctx.locale().toLanguageTag());
            // "Degraded" means a contributor's render failed in this pass.
            HeadContributorRegistry.Rendered rendered = registry.renderChecked(ctx);
            degraded = rendered.degraded();
            String fragment = rendered.markup();
            if (!fragment.isBlank()) {
                // Only the first closing head tag is used. With none present, the fragment is
                // dropped but the lang rewrite stays.
                int idx = indexOfClosingHead(out);
                if (idx >= 0) {
                    // For example, "<title>x</title></head>" becomes "<title>x</title>" + fragment
                    // + "\n</head>".
                    out = out.substring(0, idx) + fragment + "\n" + out.substring(idx);
                }
            }
        }

        // Stamp scripts with the per-request page nonce. The nonce is withdrawn instead when the page already
        // contains it, or when the preload stripper reports a script preload it could not remove.
        boolean nonceWithdrawn = false;
        if (nonce != null) {
            URI document = documentUrl(request);
            // This checks the page after injection, so a nonce appearing in contributor markup
            // also leads to withdrawal.
            if (ScriptNonceStamper.carriesNonce(out, nonce)) {
                nonceWithdrawn = true;
                PublicPageNonce.withdraw(request);
                log.warn("Public page {} already contains its own CSP nonce (copied into the markup); served on the"
                        + " host-allowlist policy, unstamped and no-store", request.getRequestURI());
            } else {
                ScriptPreloadStripper.Result preloads = ScriptPreloadStripper.strip(out, scriptAllowlist,
                        document);
                if (preloads.hidden()) {
                    nonceWithdrawn = true;
                    PublicPageNonce.withdraw(request);
                    log.debug("Public page {} hides a foreign script preload where the edge cannot remove it"
                            + " (or markup the edge cannot read with certainty); served on the host-allowlist"
                            + " policy, unstamped and no-store", request.getRequestURI());
                } else {
                    // Stamping works on the preload-stripped markup, not on the original.
                    out = ScriptNonceStamper.stamp(preloads.html(), nonce, scriptAllowlist,
                            document);
                }
            }
        }
        // Cache posture: a healthy page keeps its validators; a withdrawn nonce, a failed contributor in this
        // pass, or a request the contribution guard marked degraded makes the response no-store.
        if (!nonceWithdrawn && !degraded && !ContributionGuard.isDegraded(request)) {
            wrapper.releaseValidators();
        } else {
            // Dropped validators keep a no-store page from being revalidated into a cached copy.
            wrapper.dropValidators();
            response.setHeader("Cache-Control", "no-store");
        }

        // If nothing changed, write the captured bytes unchanged instead of re-encoding.
        write(response, out.equals(html) ? body : out.getBytes(charset));
    }

    /**
     * Rewrites the {@code lang} attribute on the document's {@code <html>} open tag to the given locale.
     * Case-insensitive on the tag name; replaces an existing {@code lang} (either quoting) or inserts one right
     * after the tag name. Returns the source unchanged when the locale is blank or no {@code <html>} tag exists.
     */
    private static String applyHtmlLang(String html, String langTag) {
        if (langTag == null || langTag.isBlank()) {
            return html;
        }
        // Only the first tag counts. The \b keeps names like "<htmlx" from matching.
        Matcher tag = HTML_TAG.matcher(html);
        if (!tag.find()) {
            return html;
        }
        String opening = tag.group();
        Matcher lang = LANG_ATTR.matcher(opening);
        // Locale.toLanguageTag yields only letters, digits and hyphens, so the value needs no
        // escaping inside double quotes.
        String replacement = "lang=\"" + langTag + "\"";
        String newOpening;
        if (lang.find()) {
            // For "en-US", <HTML LANG='fr'> becomes <HTML lang="en-US">. Other attributes keep
            // their position.
            newOpening = opening.substring(0, lang.start()) + replacement + opening.substring(lang.end());
        } else {
            // Insert directly after the tag name token ("<html") so attributes stay well-formed.
            int afterName = "<html".length();
            // afterName is 5, so <html class="a"> becomes <html lang="en-US" class="a">.
            newOpening = opening.substring(0, afterName) + " " + replacement + opening.substring(afterName);
        }
        return html.substring(0, tag.start()) + newOpening + html.substring(tag.end());
    }

    /**
     * The request's document URL (scheme, host, port and request path), used by the nonce stamper and the
     * preload stripper. Falls back to the origin root when the path does not parse, and is null when the
     * origin itself does not parse.
     */
    static URI documentUrl(HttpServletRequest request) {
        String host = request.getServerName();
        // A bare IPv6 literal needs brackets to form a valid authority.
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        String origin = request.getScheme() + "://" + host + ":" + request.getServerPort();
        String path = request.getRequestURI();
        try {
            // A missing path, or one not starting with "/", is replaced by the root path.
            return new URI(origin + (path != null && path.startsWith("/") ? path : "/"));
        } catch (URISyntaxException badPath) {
            try {
                return new URI(origin + "/");
            } catch (URISyntaxException badOrigin) {
                // Callers of the stamper and stripper receive null here and must accept it.
                return null;
            }
        }
    }

    private static HeadContext headContext(HttpServletRequest request) {
        Object attr = request.getAttribute(HEAD_CONTEXT_ATTRIBUTE);
        return attr instanceof HeadContext ctx ? ctx : null;
    }

    private static boolean isHtml(String contentType) {
        // A prefix match, so parameters such as "text/html; charset=UTF-8" still count as HTML.
        return contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("text/html");
    }

    /**
     * The charset the body was encoded in, so the decode/encode round-trip is exact. An absent or unrecognized
     * charset falls back to UTF-8.
     */
    private static Charset charsetOf(HttpServletResponse response) {
        String name = response.getCharacterEncoding();
        if (name == null || name.isBlank()) {
            return StandardCharsets.UTF_8;
        }
        try {
            // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException.
            // Both are RuntimeExceptions caught below.
            return Charset.forName(name);
        } catch (RuntimeException unsupported) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * Finds the start index of {@code </head>} case-insensitively, or -1 if the page has none (then nothing to inject). Case-insensitive
     * because HTML tag names are.
     */
    private static int indexOfClosingHead(String html) {
        // For input shorter than 7 characters, max is negative, the loop never runs and the result
        // is -1.
        int max = html.length() - CLOSE_HEAD.length();
        for (int i = 0; i <= max; i++) {
            if (html.regionMatches(true, i, CLOSE_HEAD, 0, CLOSE_HEAD.length())) {
                return i;
            }
        }
        return -1;
    }

    private static void write(HttpServletResponse response, byte[] bytes) throws IOException {
        // The length is set from the final bytes. Injection changes the size, and in multi-byte
        // charsets the byte count differs from the character count.
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
    }
}
