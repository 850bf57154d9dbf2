package mx.raldaro.runway.site;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Resolves the {@linkplain Site site} for each request and binds it around the rest of the chain
 * via {@link SiteResolver#bind}.
 * <p>
 * This filter owns both the bind and the {@code finally} clear, so the binding never leaks past the
 * request. When no site resolves, the context is left unbound.
 * <p>
 * The resolved site's id is also stored as a request attribute (see {@link #SITE_ID_ATTRIBUTE}) for
 * code that runs after the binding has been cleared.
 */
public class SiteContextFilter extends OncePerRequestFilter {

    private final SiteResolver resolver;

    /** Request attribute carrying the {@linkplain Site#id() id} of the resolved site. */
    public static final String SITE_ID_ATTRIBUTE = "runway.siteId";

    public SiteContextFilter(SiteResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // When nothing resolves, nothing is bound and no attribute is set, but the chain still
        // runs.
        resolver.resolve(request.getServerName()).ifPresent(site -> {
            resolver.bind(site);
            // The id is stored as an attribute because the ThreadLocal binding is gone once the
            // finally below has run.
            request.setAttribute(SITE_ID_ATTRIBUTE, site.id());
        });
        try {
            chain.doFilter(request, response);
        } finally {
            // This runs on every exit path, including when nothing was bound, so a pooled thread
            // never carries this site into its next request.
            resolver.clear();
        }
    }
}
