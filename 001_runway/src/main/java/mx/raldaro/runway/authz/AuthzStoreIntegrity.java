package mx.raldaro.runway.authz;

import jakarta.annotation.PostConstruct;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Validates the persisted authorization role stores at startup.
 *
 * <p>An invalid <b>application</b> role store refuses to start. An invalid <b>tenancy</b> role
 * store does not take the node down; it marks that one tenancy quarantined.
 *
 * <p>A quarantined tenancy's administrative surface is closed off by {@link QuarantinedSiteFilter}.
 * Quarantine is determined once, here, at startup.
 */
@Component
public class AuthzStoreIntegrity {

    private static final Logger log = LoggerFactory.getLogger(AuthzStoreIntegrity.class);

    private final RoleStore roles;
    private final SiteStore sites;
    /**
     * Filled only during startup validation and read afterwards from request threads.
     */
    private final Set<String> quarantined = ConcurrentHashMap.newKeySet();

    public AuthzStoreIntegrity(RoleStore roles, SiteStore sites) {
        this.roles = roles;
        this.sites = sites;
    }

    @PostConstruct
    public void validateOnStartup() {
        // Loaded only to surface a parse or validation failure; the result is discarded. Throwing
        // from a @PostConstruct method fails bean creation, so a bad application store stops the
        // context from starting.
        try {
            roles.appRoles();
        } catch (RuntimeException e) {
            throw new IllegalStateException(
                    "application role store (app-roles.yml) is invalid; refusing to start: " + e.getMessage(), e);
        }
        // Each tenancy is checked on its own, and a failure is caught inside the loop. One broken
        // roles.yml quarantines only that tenancy, and the remaining sites are still validated.
        for (Site site : sites.findAll()) {
            try {
                roles.siteRoles(site.id());
            } catch (RuntimeException e) {
                quarantined.add(site.id());
                log.error(
                        "Tenancy '{}' has an invalid role store (roles.yml); quarantining its admin"
                                + " surface until repaired and restarted: {}",
                        site.id(), e.getMessage());
            }
        }
        log.info("Authorization role stores validated at startup ({} tenancy/tenancies quarantined).",
                quarantined.size());
    }

    /** Whether the tenancy's administrative surface is locked. */
    public boolean isQuarantined(String siteId) {
        // A null id is never quarantined, so requests with no resolved tenancy pass.
        return siteId != null && quarantined.contains(siteId);
    }

    /** The quarantined tenancy ids. */
    public Set<String> quarantined() {
        // An immutable snapshot; later changes to the live set are not reflected.
        return Set.copyOf(quarantined);
    }
}
