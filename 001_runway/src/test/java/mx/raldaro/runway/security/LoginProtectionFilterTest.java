/*
 * Runs two LoginProtectionFilter instances in one MockFilterChain, one for sign-in and one for
 * forgot-password, ahead of a servlet that answers 204. A request that passes both filters ends
 * with 204. A request stopped by a filter is redirected to its own path with an error query. Stubs
 * decide each outcome: a lockout gate that locks every address, and a guard lambda that rejects
 * every form and records the scope it was handed.
 */
package mx.raldaro.runway.security;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The sign-in and forgot-password guards sit together in one chain, as in both realm chains. */
class LoginProtectionFilterTest {

    /** Locks every address. */
    private final LoginAttemptGate locked = new LoginAttemptGate() {
        @Override
        public boolean isLocked(String clientIp) {
            return true;
        }

        // Failures and successes are ignored, so the lock never lifts during a test.
        @Override
        public void recordFailure(String clientIp) {
        }

        @Override
        public void recordSuccess(String clientIp) {
        }
    };

    @Test
    void lockedAddressIsTurnedAwayFromSignInButNotFromForgotPassword() throws Exception {
        LoginFormGuard allow = new PermissiveLoginFormGuard();
        // The locked gate sends sign-in back to its error URL.
        assertThat(post("/app/login", locked, allow).getRedirectedUrl()).isEqualTo("/app/login?error");
        // The forgot-password filter, built with the extra false flag, lets the locked address
        // through to the 204 servlet.
        assertThat(post("/app/forgot-password", locked, allow).getStatus()).isEqualTo(204);
        assertThat(post("/app/login", new PermissiveLoginAttemptGate(), allow).getStatus()).isEqualTo(204);
    }

    @Test
    void rejectedFormIsTurnedAwayOnBothPathsWithTheRealmScope() throws Exception {
        // A one-element array lets the lambda record the scope, since a lambda can only capture
        // effectively final locals.
        ProtectionScope[] seen = new ProtectionScope[1];
        LoginFormGuard reject = (request, scope) -> {
            seen[0] = scope;
            return LoginFormVerdict.REJECT;
        };
        assertThat(post("/app/forgot-password", new PermissiveLoginAttemptGate(), reject).getRedirectedUrl())
                .isEqualTo("/app/forgot-password?error");
        // The APPLICATION realm given to the filter reaches the guard as
        // ProtectionScope.application().
        assertThat(seen[0]).isEqualTo(ProtectionScope.application());
        assertThat(post("/app/login", new PermissiveLoginAttemptGate(), reject).getRedirectedUrl())
                .isEqualTo("/app/login?error");
    }

    private static MockHttpServletResponse post(String path, LoginAttemptGate gate, LoginFormGuard guard)
            throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Reaching this servlet marks a request that passed every filter. A redirect URL is set
        // only when a filter stopped the chain.
        HttpServlet end = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
                resp.setStatus(204);
            }
        };
        // The sign-in filter runs first, so a forgot-password request must pass it unchanged,
        // which the 204 and the forgot-password redirect above show it does.
        new MockFilterChain(end,
                new LoginProtectionFilter("/app/login", gate, guard, ProtectionScope.Realm.APPLICATION, null),
                new LoginProtectionFilter("/app/forgot-password", gate, guard,
                        ProtectionScope.Realm.APPLICATION, null, false))
                .doFilter(request, response);
        return response;
    }
}
