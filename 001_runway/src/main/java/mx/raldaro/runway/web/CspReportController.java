package mx.raldaro.runway.web;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Endpoint the browser POSTs CSP violation reports to.
 *
 * <p>Accepts both the legacy {@code application/csp-report} JSON body and the
 * Reporting API {@code application/reports+json} batch. Reports are only
 * logged as a concise warning line; nothing is stored.
 */
@RestController
public class CspReportController {

    private static final Logger log = LoggerFactory.getLogger(CspReportController.class);
    /**
     * One shared mapper, used only to read trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Hard cap on the logged payload so a hostile body can't flood the logs. */
    static final int RAW_BODY_CAP = 500;

    /**
     * Browsers send application/csp-report or application/reports+json. Accepting any type and
     * binding raw bytes lets both through.
     */
    @PostMapping(value = "/__csp-report", consumes = "*/*")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void report(@RequestBody(required = false) byte[] body) {
        // An absent or empty body gets the 204 with nothing logged.
        if (body == null || body.length == 0) return;
        try {
            JsonNode root = MAPPER.readTree(body);
            // The root is null-checked, and a non-array root falls into the legacy branch below.
            if (root != null && root.isArray()) {
                // application/reports+json batch: [{type, body:{...}}, ...]
                for (JsonNode report : root) logViolation(report.has("body") ? report.get("body") : report);
            } else {
                // legacy application/csp-report: {"csp-report": {...}}
                logViolation(root != null && root.has("csp-report") ? root.get("csp-report") : root);
            }
        } catch (RuntimeException unparseable) {
            // Not JSON. Still record it, but bounded.
            String raw = new String(body, StandardCharsets.UTF_8);
            // The cap counts UTF-16 characters: a 600-character body is logged as its first 500
            // plus an ellipsis.
            if (raw.length() > RAW_BODY_CAP) raw = raw.substring(0, RAW_BODY_CAP) + "…";
            log.warn("CSP violation (unparsed report): {}", raw);
        }
    }

    private static void logViolation(JsonNode v) {
        // csp-report uses kebab-case; the Reporting API body uses camelCase. Try both.
        String directive = text(v, "effective-directive", "violated-directive", "effectiveDirective");
        String blocked = text(v, "blocked-uri", "blockedURL");
        String document = text(v, "document-uri", "documentURL");
        log.warn("CSP violation directive='{}' blocked='{}' doc='{}'", directive, blocked, document);
    }

    private static String text(JsonNode node, String... keys) {
        if (node == null) return "";
        for (String k : keys) {
            JsonNode n = node.get(k);
            // The first present, non-null key wins, so the earlier keys take precedence.
            if (n != null && !n.isNull()) return n.asString();
        }
        return "";
    }
}
