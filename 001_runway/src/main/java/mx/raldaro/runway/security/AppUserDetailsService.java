/*
 * Loads the sign-in record for the application realm's form login by looking the username up in
 * AppUserStore, keeping it only when its realm is APPLICATION, and wrapping it in
 * RunwayUserDetails. A missing username and a record from another realm both end in the same
 * UsernameNotFoundException, so callers cannot tell them apart.
 */
package mx.raldaro.runway.security;

import java.util.Objects;

import mx.raldaro.runway.spi.model.Realm;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class AppUserDetailsService implements UserDetailsService {

    private final AppUserStore store;

    public AppUserDetailsService(AppUserStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // Only an APPLICATION-realm record may sign in here.
        User user = store.findByUsername(username)
                .filter(candidate -> candidate.realm() == Realm.APPLICATION)
                .orElseThrow(() -> new UsernameNotFoundException("no application user '" + username + "'"));
        return new RunwayUserDetails(user);
    }
}
