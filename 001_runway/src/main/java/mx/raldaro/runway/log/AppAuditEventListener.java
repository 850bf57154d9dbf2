/*
 * Turns authentication success, failure and logout events into app activity journal entries. An
 * entry is written only when the event fires on a thread bound to a servlet request whose
 * normalized path equals the app login or logout path. The actor is the authentication's name, and
 * the detail carries the client ip. AuditEventListener reads the same two path constants to skip
 * these requests, so each one lands in only one journal.
 */
package mx.raldaro.runway.log;

import jakarta.servlet.http.HttpServletRequest;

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
 * Records app-realm logins (success/failure) and logouts to the {@link AppActivityLog}.
 * Only events raised while serving the app login/logout paths are recorded.
 */
@Component
public class AppAuditEventListener {

    /**
     * Matched by exact equality with the normalized request path, not by prefix.
     */
    static final String APP_LOGIN_PATH = "/app/login";
    static final String APP_LOGOUT_PATH = "/app/logout";

    private final AppActivityLog activity;

    public AppAuditEventListener(AppActivityLog activity) {
        this.activity = activity;
    }

    @EventListener
    public void onSuccess(AuthenticationSuccessEvent event) {
        record(APP_LOGIN_PATH, "login.success", event.getAuthentication().getName());
    }

    @EventListener
    public void onFailure(AbstractAuthenticationFailureEvent event) {
        record(APP_LOGIN_PATH, "login.failure", event.getAuthentication().getName());
    }

    @EventListener
    public void onLogout(LogoutSuccessEvent event) {
        record(APP_LOGOUT_PATH, "logout", event.getAuthentication().getName());
    }

    private void record(String appPath, String action, String actor) {
        HttpServletRequest request = currentRequest();
        // Events raised with no bound request, or while serving any other path, are dropped; a
        // login on a site path, for example, is left to the site journal.
        if (request == null || !appPath.equals(RequestPaths.normalized(request))) {
            return;
        }
        activity.record(actor, action, "ip=" + clientIp(request));
    }

    private static HttpServletRequest currentRequest() {
        // Yields null when no request attributes are bound to the thread or they are not
        // servlet-backed.
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs
                ? attrs.getRequest() : null;
    }

    private static String clientIp(HttpServletRequest request) {
        String ip = ClientIp.of(request);
        // A null client ip becomes empty, so the detail reads "ip=" rather than "ip=null".
        return ip == null ? "" : ip;
    }
}
