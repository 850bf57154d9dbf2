package mx.raldaro.runway.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.DeferredCsrfToken;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;

/**
 * Keeps the tenant realm's CSRF token in the HTTP session under one attribute per site
 * ({@code <key>:<siteId>}), so a token issued on one site's host is not accepted on another's. A
 * request with no resolved site uses the bare key.
 */
public final class SiteScopedCsrfTokenRepository implements CsrfTokenRepository {

    private final SiteResolver siteResolver;
    private final String key;

    public SiteScopedCsrfTokenRepository(SiteResolver siteResolver, String key) {
        this.siteResolver = Objects.requireNonNull(siteResolver, "siteResolver");
        this.key = Objects.requireNonNull(key, "key");
    }

    @Override
    public CsrfToken generateToken(HttpServletRequest request) {
        return delegate().generateToken(request);
    }

    @Override
    public void saveToken(CsrfToken token, HttpServletRequest request, HttpServletResponse response) {
        delegate().saveToken(token, request, response);
    }

    @Override
    public CsrfToken loadToken(HttpServletRequest request) {
        return delegate().loadToken(request);
    }

    @Override
    public DeferredCsrfToken loadDeferredToken(HttpServletRequest request, HttpServletResponse response) {
        // The site is resolved once, so the load and a later save use the same attribute.
        return delegate().loadDeferredToken(request, response);
    }

    /** The session repository for the current site's attribute. */
    private HttpSessionCsrfTokenRepository delegate() {
        HttpSessionCsrfTokenRepository repository = new HttpSessionCsrfTokenRepository();
        repository.setSessionAttributeName(
                siteResolver.current().map(Site::id).map(id -> key + ":" + id).orElse(key));
        return repository;
    }
}
