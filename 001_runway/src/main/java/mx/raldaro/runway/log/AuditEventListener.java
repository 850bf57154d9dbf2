package mx.raldaro.runway.log;

import jakarta.servlet.http.HttpServletRequest;

import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.ClientIp;
import mx.raldaro.runway.web.RequestPaths;

import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.authentication.event.LogoutSuccessEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Records logins (success/failure) and logouts to the current site's audit journal.
 * App-realm login/logout requests are left to {@link AppAuditEventListener}; events
 * outside any site context are ignored.
 */
@Component
public class AuditEventListener {

    private final SiteResolver siteResolver;
    private final SiteLogService siteLog;

    public AuditEventListener(SiteResolver siteResolver, SiteLogService siteLog) {
        this.siteResolver = siteResolver;
        this.siteLog = siteLog;
    }

    @EventListener
    public void onSuccess(AuthenticationSuccessEvent event) {
        record("login.success", event.getAuthentication().getName());
    }

    @EventListener
    public void onFailure(AbstractAuthenticationFailureEvent event) {
        // The event's authentication is the attempted token, so this is the attempted username.
        record("login.failure", event.getAuthentication().getName());
    }

    @EventListener
    public void onLogout(LogoutSuccessEvent event) {
        record("logout", event.getAuthentication().getName());
    }

    private void record(String action, String actor) {
        // Must use the same paths as AppAuditEventListener, so each login or logout lands in
        // exactly one journal.
        if (isAppRealmRequest()) {
            // The app realm's own login/logout are journaled by AppAuditEventListener,
            // not against the current site.
            return;
        }
        HttpServletRequest request = currentRequest();
        // Detail is empty when there is no request or no client ip, unlike the app listener, which
        // always writes "ip=".
        String detail = request != null && ClientIp.of(request) != null ? "ip=" + ClientIp.of(request) : "";
        // No resolved site means nothing is recorded.
        siteResolver.current().ifPresent(site -> siteLog.audit(site.id(), actor, action, detail));
    }

    /** True while serving the app-realm login/logout pages (not the site's). */
    private static boolean isAppRealmRequest() {
        // With no request the event is not app-realm, and the site lookup alone decides.
        HttpServletRequest request = currentRequest();
        if (request == null) {
            return false;
        }
        String path = RequestPaths.normalized(request);
        return AppAuditEventListener.APP_LOGIN_PATH.equals(path)
                || AppAuditEventListener.APP_LOGOUT_PATH.equals(path);
    }

    private static HttpServletRequest currentRequest() {
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs
                ? attrs.getRequest()
                : null;
    }
}
