package mx.raldaro.runway.security;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import mx.raldaro.runway.storage.PathSafety;
import mx.raldaro.runway.storage.StorageLayout;

import org.springframework.stereotype.Component;

/**
 * Masters stored in {@code site-users.yml} under the external folder.
 */
@Component
public class TenantMasterStore {

  /**
   * This file sits under the external folder and not under a site folder, so one master can span
   * several sites.
   */
  private static final String FILE = "site-users.yml";

  private final StorageLayout layout;
  private final UserStore users;

  public TenantMasterStore(StorageLayout layout, UserStore users) {
    this.layout = java.util.Objects.requireNonNull(layout, "layout");
    this.users = java.util.Objects.requireNonNull(users, "users");
  }

  /** Looks up a master by username. */
  public Optional<User> findByUsername(String username) {
    return users.findByUsername(file(), username);
  }

  /** Looks up a master by its principal id. */
  public Optional<User> findByPrincipalId(String principalId) {
    return users.findByPrincipalId(file(), principalId);
  }

  public List<User> list() {
    return users.list(file());
  }

  /** Masters whose assignment covers the given site (directly or via the {@code "*"} token). */
  public List<User> assignedTo(String siteId) {
    return list().stream().filter(master -> master.assignedTo(siteId)).toList();
  }

  /**
   * Saves a master after checking that its username is not already taken in any site its
   * assignment covers. Unless the master claims a new name, sites its previous version already
   * covered are not checked again.
   */
  public void save(User master) {
    java.util.Objects.requireNonNull(master, "master");
    // Looked up by principal id, so a master being renamed still finds its earlier version.
    var previous = findByPrincipalId(master.principalId());
    var toCheck = coveredSites(master);
    if (!UserStore.claimsNewName(previous, master)) {
      // Example: with the same name, a master going from sites [a] to [a, b] is checked only
      // against b. With a new name, both a and b are checked.
      previous.map(this::coveredSites).ifPresent(toCheck::removeAll);
    }
    for (var siteId : toCheck) {
      // Only the site user files of the covered sites are searched. The first site holding the
      // username aborts the save before anything is written.
      if (users.findByUsername(SiteUserStore.file(layout, siteId), master.username()).isPresent()) {
        throw new UsernameTakenException(master.username());
      }
    }
    users.save(file(), master);
  }

  /** The site folders a master's assignment covers; the star expands to every site folder. */
  private Set<String> coveredSites(User master) {
    Set<String> covered = new LinkedHashSet<>();
    for (var site : master.sites()) {
      // The star expands to the site folders present now. A site folder created later is not
      // checked against this master.
      if ("*".equals(site)) {
        covered.addAll(siteFolders());
      } else if (PathSafety.isSafeId(site)) {
        covered.add(site);
      }
    }
    return covered;
  }

  private List<String> siteFolders() {
    Path root = layout.sites();
    // With no sites directory, a star covers nothing and there is nothing to check.
    if (!Files.isDirectory(root)) {
      return List.of();
    }
    try (Stream<Path> children = Files.list(root)) {
      return children
          .filter(Files::isDirectory)
          .map(path -> path.getFileName().toString())
          .filter(PathSafety::isSafeId)
          .toList();
    } catch (IOException e) {
      // A listing failure is rethrown unchecked, so the save fails and the uniqueness check is not
      // skipped.
      throw new java.io.UncheckedIOException("listing site folders under " + root, e);
    }
  }

  public boolean delete(String principalId) {
    return users.delete(file(), principalId);
  }

  private Path file() {
    return file(layout);
  }

  /**
   * Static so the path can be computed from a layout alone, without a store instance.
   */
  static Path file(StorageLayout layout) {
    return layout.external().resolve(FILE);
  }
}
