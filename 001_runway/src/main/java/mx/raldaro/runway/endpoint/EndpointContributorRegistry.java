package mx.raldaro.runway.endpoint;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.web.ReservedPaths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/// Matches an inbound request to the [EndpointContributor] that declared its route.
///
/// Routes are exact paths only. A route that is unsupported, shadows a reserved path, or collides with another route is refused:
/// for a kernel contribution the start fails, for a plugin contribution [ContributionGuard] refuses the plugin. On a collision
/// between a kernel and a plugin route, or between two plugin routes, [ContributionGuard#loserIsIncoming(String, String)] decides
/// which side is refused.
@Component
public class EndpointContributorRegistry {

  /// A pairing of the contributor that declared a route and the route it declared.
  public record Match(EndpointContributor contributor, Route route) {}

  /// Path prefixes no contributed route may start with.
  private static final List<String> RESERVED_PREFIXES = List.of("/__app", "/__admin", "/__plugin", "/__assets",
      "/__preview", "/__csp-report", "/actuator", "/app/", "/login", "/logout", "/error",
      "/__ui-lang", "/__health", "/__reload");

  /// Keyed by method and path, because the same path may carry different handlers per verb.
  private final Map<String, Match> byMethodAndPath;

  /// Builds the index with a standalone guard.
  public EndpointContributorRegistry(List<EndpointContributor> contributors) {
    this(contributors, ContributionGuard.standalone());
  }

  /// Builds the index with the given guard, refusing plugin contributions it cannot accept.
  @Autowired
  public EndpointContributorRegistry(List<EndpointContributor> contributors, ContributionGuard guard) {
    // Contributors are indexed by key through the guard before any routes are read. An earlier
    // contributor's routes are the ones a later one collides with.
    var index = guard.index("EndpointContributor", contributors, EndpointContributor::key);
    var table = new LinkedHashMap<String, Match>();
    for (EndpointContributor contributor : index.values()) {
      String contributorPlugin = guard.pluginOf(contributor);
      List<Route> routes;
      try {
        routes = contributor.routes();
      } catch (RuntimeException | LinkageError failure) {
        // A failing kernel contributor fails the start; a failing plugin contributor is refused.
        if ("kernel".equals(contributorPlugin)) {
          // The original failure is rethrown unwrapped so the start fails with its real cause.
          throw failure;
        }
        guard.refuse(contributorPlugin, "EndpointContributor '" + contributor.key() + "' routes() threw " + failure);
        continue;
      }
      // A null route list counts as empty, and null entries are skipped.
      for (Route route : routes == null ? List.<Route>of() : routes) {
        if (route != null) {
          register(table, contributor, route, contributorPlugin, guard);
        }
      }
    }
    // The index is frozen here, so no route can be added after construction.
    this.byMethodAndPath = Map.copyOf(table);
  }

  /// Lands one declared route, refusing it when it is unsupported, shadows a reserved path, or collides with a route already landed.
  private static void register(Map<String, Match> table, EndpointContributor contributor, Route route, String plugin, ContributionGuard guard) {
    // The route's own shape is checked before the reserved keyspace.
    String problem = unsupported(route);
    if (problem == null) {
      problem = shadowedReservedPrefix(route.pathPattern());
    }
    if (problem != null) {
      String reason = "EndpointContributor '" + contributor.key() + "' route '" + route.method() + " " + route.pathPattern() + "' " + problem;
      if ("kernel".equals(plugin)) {
        throw new IllegalStateException(reason);
      }
      guard.refuse(plugin, reason);
      return;
    }
    // For example, method "post" and path "/contact" give the key "POST /contact". The method is
    // case-insensitive, but the path must match exactly.
    String slot = key(route.method(), route.pathPattern());
    Match clash = table.get(slot);
    if (clash == null) {
      table.put(slot, new Match(contributor, route));
      return;
    }
    String clashPlugin = guard.pluginOf(clash.contributor());
    String reason = "Route collision on '" + slot + "': " + clash.contributor().key() + " and " + contributor.key();
    // Two kernel routes on one slot have no loser to refuse, so the start fails.
    if ("kernel".equals(plugin) && "kernel".equals(clashPlugin)) {
      throw new IllegalStateException(reason);
    }
    // The guard decides which side loses; the loser is refused rather than silently shadowed.
    if (guard.loserIsIncoming(clashPlugin, plugin)) {
      guard.refuse(plugin, reason + " — refused " + contributor.key() + "'s");
    } else {
      // The incoming route replaces the landed one before its owner is refused, so the slot is
      // never left empty.
      table.put(slot, new Match(contributor, route));
      guard.refuse(clashPlugin, reason + " — refused " + clash.contributor().key() + "'s");
    }
  }

  /// Checks a route's realm, path shape and anonymity.
  ///
  /// @return the refusal reason when the route cannot be served, else null
  static String unsupported(Route route) {
    String path = route.pathPattern();
    if (route.realm() != Realm.TENANT) {
      return "declares realm " + route.realm() + "; endpoint routes are served on the TENANT realm only";
    }
    if (path.isEmpty() || path.charAt(0) != '/') {
      return "is not an absolute path";
    }
    if (path.indexOf('*') >= 0 || path.indexOf('{') >= 0 || path.indexOf('}') >= 0) {
      return "uses a reserved pattern character (*, { or }); routes match exact paths only";
    }
    // An anonymous route is a public form, so it must be POST.
    if (route.anonymous() && !"POST".equalsIgnoreCase(route.method())) {
      return "is anonymous but uses " + route.method() + "; an anonymous route is a public form and must be POST";
    }
    return null;
  }

  /// Whether the path is an exact kernel route or starts with a reserved prefix.
  ///
  /// @return the refusal reason when it is, else null
  private static String shadowedReservedPrefix(String path) {
    if (ReservedPaths.isExactKernelRoute(path)) {
      return "shadows the kernel route '" + path + "'";
    }
    for (String reserved : RESERVED_PREFIXES) {
      // This is a plain string prefix test. "/errors" is refused by "/error", but "/app" passes
      // because the prefix is "/app/".
      if (path.equals(reserved) || path.startsWith(reserved)) {
        return "shadows the reserved prefix '" + reserved + "'";
      }
    }
    return null;
  }

  /// Looks up the contributor and route declared for `(method, path)`, empty when there is none.
  public Optional<Match> match(String method, String path) {
    // A path that differs only by a trailing slash or by case finds nothing.
    return Optional.ofNullable(byMethodAndPath.get(key(method, path)));
  }

  /// Whether the route declared for `(method, path)` is anonymous; false when no route was declared.
  public boolean isAnonymous(String method, String path) {
    return match(method, path).map(found -> found.route().anonymous()).orElse(false);
  }

  /// Whether no routes were registered.
  public boolean isEmpty() {
    return byMethodAndPath.isEmpty();
  }

  /// Builds the `<METHOD> <path>` lookup key, uppercasing the method and treating a null method as empty.
  private static String key(String method, String path) {
    // For example, a null method with "/x" gives " /x".
    return (method == null ? "" : method.toUpperCase(Locale.ROOT)) + " " + path;
  }
}
