package mx.raldaro.runway.console;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.web.RequestPaths;

import org.springframework.web.servlet.LocaleResolver;

/**
 * UI language for the operator shell. Precedence on operator routes:
 *
 * <pre>  1. the runway-op-lang cookie, when it names a supported language
 *   2. Accept-Language order, matched on the primary language tag
 *   3. the declared default language</pre>
 *
 * <p>On non-operator paths the request's own locale is returned unchanged.
 */
public class OperatorLocaleResolver implements LocaleResolver {

    static final String COOKIE = "runway-op-lang";
    /**
     * 31,536,000 seconds. Leap days are ignored.
     */
    private static final int ONE_YEAR_SECONDS = 60 * 60 * 24 * 365;

    private final List<Locale> supported;
    private final Locale fallback;

    public OperatorLocaleResolver(List<String> uiLanguages, String defaultLanguage) {
        // Tags are parsed once here, and list order decides which supported locale wins a match.
        this.supported = uiLanguages.stream().map(Locale::forLanguageTag).toList();
        this.fallback = Locale.forLanguageTag(defaultLanguage);
    }

    @Override
    public Locale resolveLocale(HttpServletRequest request) {
        // On site paths the container's locale is used, which comes from Accept-Language or the
        // server default.
        if (!OperatorPaths.isOperatorRequest(RequestPaths.normalized(request))) {
            return request.getLocale();
        }
        Locale fromCookie = fromCookie(request);
        if (fromCookie != null) {
            return fromCookie;
        }
        Locale fromAccept = bestAccept(request);
        // Never null: the declared default is the floor.
        return fromAccept != null ? fromAccept : fallback;
    }

    @Override
    public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
        // A null locale clears the choice with an empty cookie whose max age is 0.
        Cookie cookie = new Cookie(COOKIE, locale == null ? "" : locale.toLanguageTag());
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        // Secure only when the request itself arrived over HTTPS.
        cookie.setSecure(request.isSecure());
        cookie.setMaxAge(locale == null ? 0 : ONE_YEAR_SECONDS);
        response.addCookie(cookie);
    }

    private Locale fromCookie(HttpServletRequest request) {
        if (request.getCookies() == null) {
            return null;
        }
        // The first cookie with this name wins. An unsupported value yields null, so resolution
        // falls through to Accept-Language rather than straight to the default.
        for (Cookie c : request.getCookies()) {
            if (COOKIE.equals(c.getName())) {
                return match(Locale.forLanguageTag(c.getValue()));
            }
        }
        return null;
    }

    private Locale bestAccept(HttpServletRequest request) {
        Enumeration<Locale> requested = request.getLocales(); // already q-ordered by the servlet container
        while (requested.hasMoreElements()) {
            Locale hit = match(requested.nextElement());
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** Matches a requested locale to a supported one on the primary tag alone (es-MX -> es). */
    private Locale match(Locale candidate) {
        if (candidate == null) {
            return null;
        }
        // Returns the supported locale, not the candidate. With "es" configured, "es-MX" resolves
        // to "es".
        for (Locale s : supported) {
            if (s.getLanguage().equals(candidate.getLanguage())) {
                return s;
            }
        }
        return null;
    }
}
