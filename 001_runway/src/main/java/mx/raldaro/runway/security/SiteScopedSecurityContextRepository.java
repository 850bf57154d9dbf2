package mx.raldaro.runway.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.security.core.context.DeferredSecurityContext;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;

/**
 * Keeps the tenant realm's security context in the HTTP session under one attribute per site
 * ({@code <key>:<siteId>}), so a sign-in on one site's host is never seen on another site's host
 * even when both share a session. A request with no resolved site uses the bare key, which no
 * sign-in ever fills.
 */
public final class SiteScopedSecurityContextRepository implements SecurityContextRepository {

    private final SiteResolver siteResolver;
    private final String key;

    public SiteScopedSecurityContextRepository(SiteResolver siteResolver, String key) {
        this.siteResolver = Objects.requireNonNull(siteResolver, "siteResolver");
        this.key = Objects.requireNonNull(key, "key");
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public SecurityContext loadContext(HttpRequestResponseHolder requestResponseHolder) {
        return delegate().loadContext(requestResponseHolder);
    }

    @Override
    public DeferredSecurityContext loadDeferredContext(HttpServletRequest request) {
        return delegate().loadDeferredContext(request);
    }

    @Override
    public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {
        delegate().saveContext(context, request, response);
    }

    @Override
    public boolean containsContext(HttpServletRequest request) {
        return delegate().containsContext(request);
    }

    /** The session repository for the current site's attribute. */
    private HttpSessionSecurityContextRepository delegate() {
        HttpSessionSecurityContextRepository repository = new HttpSessionSecurityContextRepository();
        repository.setSpringSecurityContextKey(
                siteResolver.current().map(Site::id).map(id -> key + ":" + id).orElse(key));
        return repository;
    }
}
