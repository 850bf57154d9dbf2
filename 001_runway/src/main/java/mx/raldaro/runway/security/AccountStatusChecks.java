package mx.raldaro.runway.security;

import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;

/**
 * Moves the account-state checks behind the password comparison: the pre-authentication checks are
 * turned off and the account status is checked only after the password matched, so a disabled or
 * locked account answers a wrong password like any other bad credential.
 */
final class AccountStatusChecks {

    private AccountStatusChecks() {
    }

    /**
     * Call this before the provider handles any login. The post-checks reject a disabled, locked
     * or expired account only after the password has matched.
     */
    static void verifyPasswordFirst(DaoAuthenticationProvider provider) {
        // A no-op: the default pre-check would reject a disabled account before the password is
        // compared.
        provider.setPreAuthenticationChecks(user -> { });
        provider.setPostAuthenticationChecks(new AccountStatusUserDetailsChecker());
    }
}
