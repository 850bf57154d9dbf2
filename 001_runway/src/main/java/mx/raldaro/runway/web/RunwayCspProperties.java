/*
 * Builds the Content-Security-Policy header value and its companion headers from bound settings.
 * buildPolicy walks the directives map in insertion order and emits each directive with its
 * per-site additions merged in. It places script-src right after default-src, then appends
 * directives that only the additions name, and finally adds the reporting pair. Every source list
 * passes through merged, which trims entries, drops blanks and repeats, and falls back to 'none'
 * when nothing is left. The script-src text keeps the nonce placeholders for the filter to fill
 * per response, while scriptAllowlist parses the same source list without them.
 */
package mx.raldaro.runway.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The platform Content-Security-Policy, bound from {@code runway.csp.*} (see {@link CspFilter}).
 *
 * <p>{@code mode} is {@code enforce} (default), {@code report-only} or {@code off}. The policy is the
 * {@code directives} map (directive name → sources) plus {@code script-src}, which always starts with
 * the {@code {RW_CSP_NONCE}} and {@code {RW_CSP_SD}} tokens the filter fills per response, followed by
 * {@code script-src} from here and the hosts plugins contribute. Violations are reported to
 * {@code report-uri} ({@code /__csp-report}); blank sends no reports.
 */
@ConfigurationProperties("runway.csp")
public class RunwayCspProperties {

    /** Header the policy goes out in. */
    public enum Mode { ENFORCE, REPORT_ONLY, OFF }

    /** The reporting group named by {@code report-to} and the {@code Reporting-Endpoints} header. */
    private static final String REPORT_GROUP = "csp-endpoint";

    /**
     * Read by headerName and isPublicNonceActive; OFF makes headerName answer null and turns the
     * public nonce off.
     */
    private Mode mode = Mode.ENFORCE;

    /** Adds {@code 'strict-dynamic'} next to a nonce, so nonced scripts may load further scripts. */
    private boolean strictDynamic = false;

    /** Whether public site pages get a nonce-based script policy (see {@link PublicPageNonce}). */
    private boolean publicNonce = true;

    /**
     * Null or blank drops both the Reporting-Endpoints header and the report-uri/report-to pair in
     * the policy; surrounding whitespace is trimmed wherever the value is used.
     */
    private String reportUri = "/__csp-report";

    /** Script sources besides the nonce. */
    private List<String> scriptSrc = new ArrayList<>(List.of("'self'"));

    /** Every other directive, in header order. Configured entries replace the default of that directive. */
    private Map<String, List<String>> directives = defaultDirectives();

    /**
     * A LinkedHashMap keeps this order in the header. script-src is not listed here because
     * buildPolicy builds it from scriptSrc.
     */
    private static Map<String, List<String>> defaultDirectives() {
        Map<String, List<String>> d = new LinkedHashMap<>();
        d.put("default-src", List.of("'self'"));
        d.put("style-src", List.of("'self'", "'unsafe-inline'"));
        d.put("img-src", List.of("'self'", "data:"));
        d.put("font-src", List.of("'self'", "data:"));
        d.put("connect-src", List.of("'self'"));
        d.put("media-src", List.of("'self'"));
        d.put("frame-src", List.of("'self'"));
        d.put("object-src", List.of("'none'"));
        d.put("base-uri", List.of("'self'"));
        d.put("form-action", List.of("'self'"));
        d.put("frame-ancestors", List.of("'self'"));
        return d;
    }

    /** The response header name, or null when the policy is off. */
    public String headerName() {
        return switch (mode) {
            case ENFORCE -> "Content-Security-Policy";
            case REPORT_ONLY -> "Content-Security-Policy-Report-Only";
            case OFF -> null;
        };
    }

    /** The {@code Reporting-Endpoints} header value, or null when no report URI is set. */
    public String reportingEndpointsHeader() {
        // With the default URI this yields csp-endpoint="/__csp-report", the same group that the
        // report-to directive names.
        return blank(reportUri) ? null : REPORT_GROUP + "=\"" + reportUri.trim() + "\"";
    }

    /** Whether public pages carry the nonce: configured, and a policy is sent at all. */
    public boolean isPublicNonceActive() {
        return publicNonce && mode != Mode.OFF;
    }

    /** The script-src source list (without the nonce tokens) as an allowlist. */
    public CspScriptAllowlist scriptAllowlist(List<String> pluginHosts) {
        // Passes no per-site extras, so the list is scriptSrc then the plugin hosts, without
        // repeats; that list is joined with spaces and then parsed.
        return CspScriptAllowlist.parse(String.join(" ", scriptSources(pluginHosts, List.of())));
    }

    /** The platform policy. */
    public String buildPolicy(List<String> pluginHosts) {
        return buildPolicy(pluginHosts, Map.of());
    }

    /**
     * The policy with per-site sources added to their directives. A directive not configured starts
     * from {@code default-src}'s sources.
     */
    public String buildPolicy(List<String> pluginHosts, Map<String, List<String>> add) {
        List<String> parts = new ArrayList<>();
        // Sources for a directive that only the additions name. The list is empty when default-src
        // is not configured, so the added sources then stand alone.
        List<String> fallback = directives.getOrDefault("default-src", List.of());
        boolean scriptDone = false;
        for (Map.Entry<String, List<String>> directive : directives.entrySet()) {
            // A script-src entry in the map is ignored. Script sources come only from the
            // scriptSrc field, the plugin hosts and the additions.
            if (directive.getKey().equals("script-src")) {
                continue;
            }
            // add.get answers null for a directive without additions, which merged treats as
            // nothing added.
            parts.add(directive.getKey() + " " + String.join(" ",
                    merged(directive.getValue(), add.get(directive.getKey()))));
            // script-src goes right after default-src.
            if (!scriptDone && directive.getKey().equals("default-src")) {
                parts.add(scriptSrc(pluginHosts, add));
                scriptDone = true;
            }
        }
        // Without a configured default-src, script-src leads the header instead.
        if (!scriptDone) {
            parts.addFirst(scriptSrc(pluginHosts, add));
        }
        add.forEach((name, sources) -> {
            // Directives with an empty addition list are skipped. Example: with the default map,
            // add {"worker-src": ["blob:"]} gives "worker-src 'self' blob:".
            if (!name.equals("script-src") && !directives.containsKey(name) && !sources.isEmpty()) {
                parts.add(name + " " + String.join(" ", merged(fallback, sources)));
            }
        });
        if (!blank(reportUri)) {
            parts.add("report-uri " + reportUri.trim());
            parts.add("report-to " + REPORT_GROUP);
        }
        // With the defaults and no plugins, the result begins "default-src 'self'; script-src
        // {RW_CSP_NONCE}{RW_CSP_SD}'self'; style-src 'self' 'unsafe-inline'" and ends ";
        // report-uri /__csp-report; report-to csp-endpoint".
        return String.join("; ", parts);
    }

    private String scriptSrc(List<String> pluginHosts, Map<String, List<String>> add) {
        // Each token carries its own trailing space, so none goes between them.
        return "script-src {RW_CSP_NONCE}{RW_CSP_SD}"
                + String.join(" ", scriptSources(pluginHosts, add.getOrDefault("script-src", List.of())));
    }

    private List<String> scriptSources(List<String> pluginHosts, List<String> extra) {
        // The order is configured sources, then plugin hosts, then per-site extras; a repeated
        // source keeps its first position.
        return merged(merged(scriptSrc, pluginHosts), extra);
    }

    /** Base sources then added ones, without repeats or blanks; {@code 'none'} goes once anything is added. */
    private static List<String> merged(List<String> base, List<String> added) {
        Set<String> out = new LinkedHashSet<>();
        for (String s : base) {
            if (!blank(s)) out.add(s.trim());
        }
        boolean any = false;
        for (String s : added == null ? List.<String>of() : added) {
            if (!blank(s)) {
                out.add(s.trim());
                any = true;
            }
        }
        if (any) out.remove("'none'");
        // Examples: base ['none'] plus ['data:'] gives ['data:']; base ['self'] plus [" 'self' ",
        // ""] gives ['self']; two empty lists give ['none']. A base 'none' stays when nothing
        // non-blank is added.
        return out.isEmpty() ? List.of("'none'") : List.copyOf(out);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode; }

    public boolean isStrictDynamic() { return strictDynamic; }
    public void setStrictDynamic(boolean strictDynamic) { this.strictDynamic = strictDynamic; }

    public boolean isPublicNonce() { return publicNonce; }
    public void setPublicNonce(boolean publicNonce) { this.publicNonce = publicNonce; }

    public String getReportUri() { return reportUri; }
    public void setReportUri(String reportUri) { this.reportUri = reportUri; }

    public List<String> getScriptSrc() { return scriptSrc; }
    public void setScriptSrc(List<String> scriptSrc) { this.scriptSrc = scriptSrc; }

    public Map<String, List<String>> getDirectives() { return directives; }
    public void setDirectives(Map<String, List<String>> directives) { this.directives = directives; }
}
