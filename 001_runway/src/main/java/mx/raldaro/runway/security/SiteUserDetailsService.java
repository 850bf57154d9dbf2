package mx.raldaro.runway.security;

import java.util.Objects;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * The tenant realm's user lookup for the site resolved from the request's host: the site's own
 * users first, then a master assigned to that site.
 */
@Service
public class SiteUserDetailsService implements UserDetailsService {

    private final SiteResolver siteResolver;
    private final SiteUserStore siteUsers;
    private final TenantMasterStore masters;

    public SiteUserDetailsService(SiteResolver siteResolver, SiteUserStore siteUsers, TenantMasterStore masters) {
        this.siteResolver = Objects.requireNonNull(siteResolver, "siteResolver");
        this.siteUsers = Objects.requireNonNull(siteUsers, "siteUsers");
        this.masters = Objects.requireNonNull(masters, "masters");
    }

    /**
     * No resolved site, a record from another realm, and a master not assigned to the site all fail
     * exactly like an unknown username.
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        Site site = siteResolver.current()
                .orElseThrow(() -> new UsernameNotFoundException("no site for tenant sign-in"));
        User user = siteUsers.findByUsername(site.id(), username)
                .or(() -> masters.findByUsername(username).filter(master -> master.assignedTo(site.id())))
                .filter(candidate -> candidate.realm() == Realm.TENANT)
                .orElseThrow(() -> new UsernameNotFoundException(
                        "no user '" + username + "' on site '" + site.id() + "'"));
        return new RunwayUserDetails(user);
    }
}
