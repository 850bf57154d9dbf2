package mx.raldaro.runway.security;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import mx.raldaro.runway.spi.model.Realm;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The signed-in principal of either realm, built from a stored {@link User}.
 *
 * <p>It is kept in the HTTP session (and may travel to other cluster nodes), so it holds only the
 * serializable user record. Each role becomes the authority {@code ROLE_<role>}.
 */
public final class RunwayUserDetails implements UserDetails {

    @java.io.Serial private static final long serialVersionUID = 1L;

    private final User user;

    public RunwayUserDetails(User user) {
        this.user = Objects.requireNonNull(user, "user");
    }

    /** The stored record this principal was built from. */
    public User user() {
        return user;
    }

    public String principalId() {
        return user.principalId();
    }

    public Realm realm() {
        return user.realm();
    }

    public boolean master() {
        return user.master();
    }

    /** Whether the record's site assignment covers the site ({@code "*"} covers every site). */
    public boolean assignedTo(String siteId) {
        return user.assignedTo(siteId);
    }

    public Set<String> roles() {
        return user.roles();
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // The ROLE_ prefix is what hasAnyRole(...) and the tenant authorization manager expect.
        return user.roles().stream()
                .sorted()
                .<GrantedAuthority>map(role -> new SimpleGrantedAuthority("ROLE_" + role))
                .toList();
    }

    @Override
    public String getPassword() {
        return user.passwordHash();
    }

    @Override
    public String getUsername() {
        return user.username();
    }

    @Override
    public boolean isEnabled() {
        // A suspended account is refused after its password matched (AccountStatusChecks).
        return user.enabled();
    }

    @Override
    public String toString() {
        // User.toString() redacts the password hash.
        return "RunwayUserDetails[" + user + "]";
    }
}
