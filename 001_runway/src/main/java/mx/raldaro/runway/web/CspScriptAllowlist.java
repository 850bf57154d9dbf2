/*
 * Parses a CSP script source list once into flags plus lists of scheme-sources and host-sources,
 * then answers whether inline script runs and whether a given URL may load. A URL is cleaned and
 * resolved against a base by resolve, reduced by targetOf to a Target (scheme, lowercased host,
 * effective port, normalized path), and then tested in order: 'self' against the document origin,
 * the bare wildcard, scheme-sources, then host-sources. The document URI is reduced the same way,
 * so both sides compare on equal terms. Instances are immutable, and fingerprint hashes only the
 * normalized source list.
 */
package mx.raldaro.runway.web;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal CSP script-source allowlist evaluator: a pure value type that
 * classifies proposed URLs against a source list and encodes the
 * inline/hash blocking rules, without any network access.
 */
public final class CspScriptAllowlist {

    /**
     * Schemes that must carry a "//" authority and get host/port matching; any other scheme is
     * accepted only as an opaque URI with no host.
     */
    private static final Set<String> SPECIAL_SCHEMES =
            Set.of("http", "https", "ws", "wss", "ftp", "file");
    private static final Pattern SCHEME_SOURCE = Pattern.compile("^([a-z][a-z0-9+.-]*):$");
    private static final Pattern HOST_SOURCE = Pattern.compile(
            "^(?:([a-z][a-z0-9+.-]*)://)?(\\*|(?:\\*\\.)?[a-z0-9-]+(?:\\.[a-z0-9-]+)*)"
                    + "(?::(\\*|[0-9]+))?(/[^?#]*)?$");
    /** Any URI scheme shape, special or opaque. */
    private static final Pattern URL_SCHEME = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*):");

    /** One parsed host-source. */
    private record HostSource(String scheme, String host, String port, String path) {}

    /** A classified script URL: scheme plus host/port for host-bearing URIs. */
    record Target(String scheme, String host, int port, String path) {}

    /**
     * Trimmed with whitespace runs collapsed to one space, so lists differing only in spacing
     * share a fingerprint.
     */
    private final String sourceList;
    private final boolean self;
    private final boolean wildcard;
    private final boolean unsafeInline;
    private final boolean nonceOrHash;
    private final boolean strictDynamic;
    private final List<String> schemeSources;
    private final List<HostSource> hostSources;

    private CspScriptAllowlist(String sourceList) {
        this.sourceList = sourceList == null ? "" : sourceList.trim().replaceAll("\\s+", " ");
        boolean self = false, wildcard = false, unsafeInline = false, nonceOrHash = false, strictDynamic = false;
        List<String> schemes = new ArrayList<>();
        List<HostSource> hosts = new ArrayList<>();
        // The empty check matters because "".split(" ") would yield one empty token.
        for (String raw : this.sourceList.isEmpty() ? new String[0] : this.sourceList.split(" ")) {
            String token = raw.toLowerCase(Locale.ROOT);
            if (token.startsWith("'")) {
                switch (token) {
                    case "'self'" -> self = true;
                    case "'unsafe-inline'" -> unsafeInline = true;
                    case "'strict-dynamic'" -> strictDynamic = true;
                    // Nonce and hash values are never checked; their presence only switches off
                    // 'unsafe-inline'.
                    default -> {
                        if (token.startsWith("'nonce-") || token.startsWith("'sha256-")
                                || token.startsWith("'sha384-") || token.startsWith("'sha512-")) {
                            nonceOrHash = true;
                        }
                    }
                }
            } else if ("*".equals(token)) {
                wildcard = true; // bare "*" still needs a host-bearing URL
            } else {
                Matcher s = SCHEME_SOURCE.matcher(token);
                // "https:" becomes the scheme-source "https"; tokens matching neither pattern are
                // dropped without error.
                if (s.matches()) { schemes.add(s.group(1)); continue; }
                // Host parsing uses the raw token so a path keeps its case while scheme and host
                // are lowercased.
                Matcher hm = HOST_SOURCE.matcher(lowerExceptPath(raw));
                if (hm.matches()) hosts.add(new HostSource(hm.group(1), hm.group(2), hm.group(3), hm.group(4)));
            }
        }
        this.self = self;
        this.wildcard = wildcard;
        this.unsafeInline = unsafeInline;
        this.nonceOrHash = nonceOrHash;
        this.strictDynamic = strictDynamic;
        this.schemeSources = List.copyOf(schemes);
        this.hostSources = List.copyOf(hosts);
    }

    /** Parse a script-side source list. */
    public static CspScriptAllowlist parse(String sourceList) {
        return new CspScriptAllowlist(sourceList);
    }

    /** An allowlist holding only {@code 'self'}. */
    public static CspScriptAllowlist selfOnly() {
        return parse("'self'");
    }

    public String sourceList() {
        return sourceList;
    }

    /** Inline needs unsafe-inline and no nonce/hash, no 'strict-dynamic'. */
    public boolean allowsInline() {
        // "'unsafe-inline' 'nonce-abc'" gives false, because a nonce, hash or 'strict-dynamic'
        // overrides 'unsafe-inline'.
        return unsafeInline && !nonceOrHash && !strictDynamic;
    }

    /**
     * Whether a proposed URL is allowed against the list.
     * Relative URLs resolve against {@code base}; {@code document} is the
     * origin {@code 'self'} matches. With 'strict-dynamic' in the source list
     * no URL is allowed by the list.
     */
    public boolean allowsUrl(String url, URI base, URI document) {
        // Under 'strict-dynamic' the host and scheme entries are ignored entirely, so even 'self'
        // yields false.
        if (strictDynamic) return false;
        Target target = classify(url, base);
        Target origin = originOf(document);
        if (target == null || origin == null) return false;
        if (self && matchesSelf(target, origin)) return true;
        // Bare "*" matches any host-bearing http or https URL, or one sharing the document's
        // scheme; opaque URLs have a null host and can only pass through a scheme-source.
        if (wildcard && target.host() != null
                && ("http".equals(target.scheme()) || "https".equals(target.scheme())
                    || target.scheme().equals(origin.scheme()))) return true;
        for (String s : schemeSources) {
            if (schemePartMatches(s, target.scheme())) return true;
        }
        for (HostSource h : hostSources) {
            if (matchesHost(h, target, origin)) return true;
        }
        return false;
    }

    /**
     * Resolves {@code href} against {@code document} and returns the resolved
     * absolute URI when it has the same scheme, host and port as the
     * document, or null otherwise.
     */
    public static URI sameOriginBase(String href, URI document) {
        Target origin = originOf(document);
        URI base = resolve(href, document);
        if (origin == null || base == null) return null;
        Target t = targetOf(base);
        if (t == null || t.host() == null || !t.host().equals(origin.host())
                || !t.scheme().equals(origin.scheme())
                || t.port() != origin.port()) return null;
        return base;
    }

    public String fingerprint() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("runway-csp-script-allowlist/v1|" + sourceList)
                            .getBytes(StandardCharsets.UTF_8));
            // Only the first 6 digest bytes are kept, giving 12 hex characters; the fixed prefix
            // separates this hash from other SHA-256 uses.
            return HexFormat.of().formatHex(digest, 0, 6);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    // --- URL classification ---

    static Target classify(String url, URI base) {
        URI resolved = resolve(url, base);
        return resolved == null ? null : targetOf(resolved);
    }

    private static URI resolve(String url, URI base) {
        if (url == null) return null;
        int from = 0, to = url.length();
        // Trim edge C0-controls/spaces, drop embedded tabs/newlines, and reject
        // any other raw C0-control, DEL or backslash, or an empty input.
        while (from < to && url.charAt(from) <= 0x20) from++;
        while (to > from && url.charAt(to - 1) <= 0x20) to--;
        StringBuilder sb = new StringBuilder(to - from);
        for (int i = from; i < to; i++) {
            char ch = url.charAt(i);
            if (ch == '\t' || ch == '\n' || ch == '\r') continue;
            if (ch < 0x20 || ch == 0x7f || ch == '\\') return null;
            sb.append(ch);
        }
        String str = sb.toString();
        if (str.isEmpty()) return null;
        Matcher scheme = URL_SCHEME.matcher(str);
        boolean absolute = scheme.find();
        boolean special = absolute && SPECIAL_SCHEMES.contains(scheme.group(1).toLowerCase(Locale.ROOT));
        // A special scheme must be followed by two slashes.
        if (special && !str.startsWith("//", scheme.end())) return null;
        // Authority starts after a special scheme, or at 0 for a relative reference so "//h/x"
        // passes but "///x" is rejected; -1 skips the check for other absolute URLs.
        int authorityAt = special ? scheme.end() : absolute ? -1 : 0;
        // Three or more slashes where an authority starts are rejected.
        if (authorityAt >= 0 && str.startsWith("///", authorityAt)) return null;
        URI ref;
        try {
            ref = new URI(encodeIllegal(str));
        } catch (URISyntaxException e) {
            return null;
        }
        if (ref.isAbsolute()) return ref;
        // A relative reference with no base cannot be placed and is refused.
        if (base == null) return null;
        try {
            return base.resolve(ref);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Target targetOf(URI uri) {
        if (uri.getScheme() == null) return null;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (!SPECIAL_SCHEMES.contains(scheme)) {
            // "data:text/plain,x" is opaque and yields a host-less Target; a hierarchical
            // non-special URI yields null.
            return uri.isOpaque() ? new Target(scheme, null, -1, null) : null;
        }
        // URLs with user info are refused, and getHost is null when the authority didn't parse as
        // a server.
        if (uri.getRawUserInfo() == null && uri.getHost() != null) {
            URI norm = uri.normalize(); // resolves dot-segments
            // Percent-encoded dots could hide dot segments; refuse the whole URL.
            String rawPath = norm.getRawPath() == null ? "" : norm.getRawPath();
            // Checked after normalize, so an encoded dot segment such as "%2e%2e" that normalize
            // left untouched rejects the URL.
            if (rawPath.toLowerCase(Locale.ROOT).contains("%2e")) return null;
            int port = uri.getPort() >= 0 ? uri.getPort() : defaultPort(scheme);
            String path = norm.getPath() == null || norm.getPath().isEmpty() ? "/" : norm.getPath();
            return new Target(scheme, uri.getHost().toLowerCase(Locale.ROOT), port, path);
        }
        return null;
    }

    private static Target originOf(URI document) {
        return document == null ? null : targetOf(document);
    }

    /** Percent-encodes the disallowed/non-ASCII chars java.net.URI refuses. */
    private static String encodeIllegal(String str) {
        // The builder stays null until the first illegal char, so an all-legal input is returned
        // as the same string.
        StringBuilder sb = null;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            boolean legal = ch < 0x80 && ch > 0x20
                    && "\"<>`{}|^".indexOf(ch) < 0;
            if (legal) {
                if (sb != null) sb.append(ch);
                continue;
            }
            if (sb == null) sb = new StringBuilder(str.length() + 16).append(str, 0, i);
            int cp = str.codePointAt(i);
            // A supplementary code point spans two chars; skipping the low surrogate keeps it from
            // being encoded twice.
            if (Character.isSupplementaryCodePoint(cp)) i++;
            for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                // Each UTF-8 byte becomes an uppercase %XX escape: a space gives %20, "é" gives
                // %C3%A9.
                sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return sb == null ? str : sb.toString();
    }

    // --- source matching ---

    private static boolean matchesSelf(Target url, Target origin) {
        // The host must always match; the scheme and port may differ only as an upgrade.
        if (url.host() == null || !url.host().equals(origin.host())) return false;
        if (url.scheme().equals(origin.scheme()) && url.port() == origin.port()) return true;
        boolean inferredUpgrade = url.port() == origin.port()
                || (url.port() == defaultPort(url.scheme()) && origin.port() == defaultPort(origin.scheme()));
        return inferredUpgrade && ("https".equals(url.scheme()) || "wss".equals(url.scheme()));
    }

    private static boolean matchesHost(HostSource h, Target url, Target origin) {
        if (url.host() == null) return false;
        // A scheme-less host-source inherits the document's scheme, with the same upgrades
        // schemePartMatches allows.
        String effectiveScheme = h.scheme() != null ? h.scheme() : origin.scheme();
        String urlScheme = url.scheme();
        if (!schemePartMatches(effectiveScheme, urlScheme)) return false;
        if (h.host().startsWith("*")) {
            // "*.cdn.test" keeps the suffix ".cdn.test", matching "a.cdn.test" but not "cdn.test";
            // a lone "*" host leaves an empty suffix that matches every host.
            if (!url.host().endsWith(h.host().substring(1))) return false;
        } else if (!h.host().equals(url.host())) {
            return false;
        }
        if (!portMatches(h.port(), url)) return false;
        if (h.path() != null && !h.path().isEmpty()) {
            String expected = percentDecode(h.path());
            if (expected == null) return false;
            // A trailing slash means prefix match, so "/js/" admits "/js/app.js"; otherwise the
            // path must match exactly.
            return expected.endsWith("/")
                    ? url.path().startsWith(expected)
                    : url.path().equals(expected);
        }
        return true;
    }

    private static boolean portMatches(String sourcePort, Target url) {
        // A source without a port only admits the URL scheme's default port.
        if (sourcePort == null) return url.port() == defaultPort(url.scheme());
        if ("*".equals(sourcePort)) return true;
        // An overlong port like "99999999999" overflows int and simply matches nothing.
        try { return Integer.parseInt(sourcePort) == url.port(); }
        catch (NumberFormatException tooLong) { return false; } // unmatchable port
    }

    private static boolean schemePartMatches(String expression, String url) {
        // A scheme matches itself or a listed more secure one: "http" admits https, but "https"
        // never admits http.
        if (expression.equals(url)) return true;
        return switch (expression) {
            case "http" -> "https".equals(url);
            case "ws" -> "wss".equals(url) || "http".equals(url) || "https".equals(url);
            case "wss" -> "https".equals(url);
            default -> false;
        };
    }

    private static int defaultPort(String scheme) {
        return switch (scheme) {
            case "http", "ws" -> 80;
            case "https", "wss" -> 443;
            case "ftp" -> 21;
            // -1 for file and opaque schemes, so they never equal a real port.
            default -> -1;
        };
    }

    /** Host-sources lowercase the host, never the path. */
    private static String lowerExceptPath(String token) {
        int authority = token.indexOf("://");
        int from = authority >= 0 ? authority + 3 : 0;
        int slash = token.indexOf('/', from);
        if (slash < 0) return token.toLowerCase(Locale.ROOT);
        return token.substring(0, slash).toLowerCase(Locale.ROOT) + token.substring(slash);
    }

    /** Percent-decodes a pattern path; null when it cannot be parsed. */
    private static String percentDecode(String path) {
        if (path.indexOf('%') < 0) return path;
        try {
            // A dummy host lets java.net.URI decode the path; a bad escape such as "%zz" throws
            // and yields null.
            return new URI("http://h" + path).getPath();
        } catch (URISyntaxException e) {
            return null; // undecodable pattern matches nothing
        }
    }

}
