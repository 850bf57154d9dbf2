package mx.raldaro.runway.web;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;
import java.util.Optional;

import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteViews;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.RequestContext;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Live {@link RequestContext} backed by the thread-bound request: the resolved
 * site, or empty when there is no servlet request or the request is in the app
 * realm.
 */
@Component
public class RequestContextImpl implements RequestContext {

    private final SiteResolver resolver;

    public RequestContextImpl(SiteResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    public Optional<SiteView> site() {
        // Without thread-bound servlet attributes, such as outside a request, this returns empty
        // rather than throwing.
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            HttpServletRequest request = attributes.getRequest();
            // App-realm requests carry no site.
            if (RequestPaths.eitherMatches(request, AppRealmPaths::isAppRealm)) {
                return Optional.empty();
            }
            return resolver.current().map(SiteViews::toView);
        }
        return Optional.empty();
    }
}
