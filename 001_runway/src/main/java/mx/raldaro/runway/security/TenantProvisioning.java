/*
 * Builds a tenant master record for one site and persists it through TenantMasterStore, which
 * rejects a username already used in that site.
 */
package mx.raldaro.runway.security;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import mx.raldaro.runway.spi.model.Realm;

import org.springframework.stereotype.Service;

/**
 * Provisions a tenant's SUPERADMIN master.
 */
@Service
public class TenantProvisioning {

  private final TenantMasterStore masters;

  public TenantProvisioning(TenantMasterStore masters) {
    this.masters = Objects.requireNonNull(masters, "masters");
  }

  /**
   * Creates an enabled SUPERADMIN master assigned to the given site and saves it.
   */
  public User provisionMaster(
      String principalId,
      String username,
      String passwordHash,
      String siteId,
      String displayName,
      String recoveryEmail) {
    // The two true flags are enabled and master; the record gets the TENANT realm, exactly one
    // role and only the given site, never the star token.
    var master =
        new User(
            principalId,
            username,
            passwordHash,
            displayName,
            recoveryEmail,
            true,
            true,
            Realm.TENANT,
            Set.of("SUPERADMIN"),
            List.of(siteId));
    // May throw UsernameTakenException, in which case nothing is saved or returned.
    masters.save(master);
    return master;
  }
}
