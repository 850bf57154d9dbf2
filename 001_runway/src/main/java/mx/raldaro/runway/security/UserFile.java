package mx.raldaro.runway.security;

import java.util.List;

/**
 * The list of users held in a users file; a missing list reads as empty.
 */
public record UserFile(List<User> users) {

  public UserFile {
    // A null list reads as empty. List.copyOf keeps order, rejects null entries and prevents later
    // changes.
    users = users == null ? List.of() : List.copyOf(users);
  }

  public static UserFile empty() {
    return new UserFile(List.of());
  }
}
