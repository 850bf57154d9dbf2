package mx.raldaro.runway.web;

import java.util.List;
import java.util.stream.Stream;

/**
 * The reserved <em>operator</em> realm: {@code /__app/**}, the operator-console routes under
 * {@code /app} listed in {@link #CONSOLE_ROUTES}, and {@code /actuator/**}.
 */
public final class AppRealmPaths {

  public static final String CONSOLE_PREFIX = "/__app";
  public static final String ACTUATOR_PREFIX = "/actuator";

  /**
   * Operator-facing routes that live under {@code /app} but outside the {@code /__app/**}
   * namespace, so they are matched explicitly rather than under {@link #CONSOLE_PREFIX}. Matching
   * is exact: {@code /app/reset/confirm} is not matched.
   */
  public static final List<String> CONSOLE_ROUTES =
      List.of("/app/login", "/app/logout", "/app/forgot-password", "/app/reset");

  private AppRealmPaths() {}

  /**
   * The security matchers the operator realm claims: the {@code /__app/**} namespace, the
   * explicit {@code /app/...} routes in {@link #CONSOLE_ROUTES}, and {@code /actuator/**}.
   */
  public static String[] securityMatchers() {
    return Stream.concat(
            Stream.of(CONSOLE_PREFIX + "/**"),
            Stream.concat(CONSOLE_ROUTES.stream(), Stream.of(ACTUATOR_PREFIX + "/**")))
        .toArray(String[]::new);
  }

  /** True when the path falls in the reserved operator realm (the console or {@code /actuator/**}). */
  public static boolean isAppRealm(String path) {
    return isOperatorConsole(path) || inNamespace(path, ACTUATOR_PREFIX);
  }

  /** True when the path is the operator console: the {@code /__app/**} namespace or a {@link #CONSOLE_ROUTES} route. */
  public static boolean isOperatorConsole(String path) {
    // A null path is never console. The route lookup is exact list membership, so "/app/login/"
    // with a trailing slash does not match.
    return path != null && (inNamespace(path, CONSOLE_PREFIX) || CONSOLE_ROUTES.contains(path));
  }

  /** True when the path is the given namespace itself or anything beneath it. */
  public static boolean inNamespace(String path, String prefix) {
    // The slash after the prefix keeps sibling names out. "/actuatorx" and "/__apple" fall outside
    // the namespace, while "/actuator" itself is inside it.
    return path != null && (path.equals(prefix) || path.startsWith(prefix + "/"));
  }
}
