package mx.raldaro.runway.security;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.stereotype.Component;

/**
 * A site's own users, stored in {@code users.yml} in the site folder. The masters assigned to the
 * site live apart in {@code site-users.yml} ({@link TenantMasterStore}); a site user may not take a
 * username one of them holds on this site.
 */
@Component
public class SiteUserStore {

  private static final String FILE = "users.yml";

  private final StorageLayout layout;
  private final UserStore users;
  private final TenantMasterStore masters;

  public SiteUserStore(StorageLayout layout, UserStore users, TenantMasterStore masters) {
    this.layout = Objects.requireNonNull(layout, "layout");
    this.users = Objects.requireNonNull(users, "users");
    this.masters = Objects.requireNonNull(masters, "masters");
  }

  public List<User> list(String siteId) {
    return users.list(file(layout, siteId));
  }

  public Optional<User> findByUsername(String siteId, String username) {
    return users.findByUsername(file(layout, siteId), username);
  }

  public Optional<User> findByPrincipalId(String siteId, String principalId) {
    return users.findByPrincipalId(file(layout, siteId), principalId);
  }

  /**
   * Inserts or replaces a site user.
   *
   * @throws UsernameTakenException when another user of the site, or a master assigned to it,
   *     holds the username
   */
  public void save(String siteId, User user) {
    Objects.requireNonNull(user, "user");
    Path file = file(layout, siteId);
    // The mirror of TenantMasterStore.save: only a newly claimed name is checked against the
    // masters assigned to this site.
    if (UserStore.claimsNewName(users.findByPrincipalId(file, user.principalId()), user)
        && masters.findByUsername(user.username())
            .filter(master -> master.assignedTo(siteId))
            .isPresent()) {
      throw new UsernameTakenException(user.username());
    }
    users.save(file, user);
  }

  public boolean delete(String siteId, String principalId) {
    return users.delete(file(layout, siteId), principalId);
  }

  /** The site's user file; the site id is path-validated by the layout. */
  static Path file(StorageLayout layout, String siteId) {
    return layout.siteDir(siteId).resolve(FILE);
  }
}
