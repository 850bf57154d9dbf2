package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.LocaleResolver;

/** Sets the operator-shell UI language: {@code GET /__ui-lang?lang=xx&to=/path}. */
@Controller
public class OperatorLocaleController {

    private final OperatorProperties operator;
    private final LocaleResolver localeResolver;

    public OperatorLocaleController(OperatorProperties operator, LocaleResolver localeResolver) {
        this.operator = operator;
        this.localeResolver = localeResolver;
    }

    /**
     * The language must appear verbatim in the configured list. An unsupported value changes
     * nothing, but the caller is still redirected.
     */
    @GetMapping("/__ui-lang")
    public String switchLanguage(@RequestParam String lang,
                                 @RequestParam(required = false) String to,
                                 HttpServletRequest request, HttpServletResponse response) {
        if (operator.getUiLanguages().contains(lang)) {
            localeResolver.setLocale(request, response, Locale.forLanguageTag(lang));
        }
        return "redirect:" + safeLocalPath(to);
    }

    /** Open-redirect guard: only a local absolute path is honoured as the return target. */
    private static String safeLocalPath(String to) {
        if (to == null || to.isBlank() || !to.startsWith("/")
                || to.startsWith("//") || to.contains("://")) {
            return "/__app";
        }
        // Reject ASCII control characters (CR/LF/TAB …), spaces and backslash, so
        // "/\evil.example" can't become a protocol-relative URL in the browser.
        for (int i = 0; i < to.length(); i++) {
            char c = to.charAt(i);
            // Below 0x20 covers CR and LF, so a header can't be split through the redirect.
            if (c < 0x20 || c == '\\' || c == ' ') {
                return "/__app";
            }
        }
        return to;
    }
}
