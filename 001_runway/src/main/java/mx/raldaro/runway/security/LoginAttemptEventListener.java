package mx.raldaro.runway.security;

import java.util.Optional;

import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Feeds Spring Security's authentication success and failure events into the
 * {@link LoginAttemptGate}, keyed by the client address taken from the web authentication details.
 */
public class LoginAttemptEventListener {

    private final LoginAttemptGate gate;

    public LoginAttemptEventListener(LoginAttemptGate gate) {
        this.gate = gate;
    }

    @EventListener
    public void onSuccess(AuthenticationSuccessEvent event) {
        // The key is the servlet remote address, so clients behind one proxy share that proxy's
        // key.
        clientIp(event.getAuthentication()).ifPresent(gate::recordSuccess);
    }

    @EventListener
    public void onFailure(AbstractAuthenticationFailureEvent event) {
        // A failure without web details or an address is never recorded, so it never counts toward
        // a lock.
        clientIp(event.getAuthentication()).ifPresent(gate::recordFailure);
    }

    /**
     * The remote address from the authentication's {@link WebAuthenticationDetails}; empty when the
     * authentication carries no web details or no address, in which case the gate never sees it.
     */
    private static Optional<String> clientIp(Authentication authentication) {
        if (authentication != null
                && authentication.getDetails() instanceof WebAuthenticationDetails details
                && details.getRemoteAddress() != null) {
            return Optional.of(details.getRemoteAddress());
        }
        return Optional.empty();
    }
}
