package mx.raldaro.runway.console;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mx.raldaro.runway.authz.AuthorizationService;
import mx.raldaro.runway.authz.Permission;
import mx.raldaro.runway.authz.PermissionCatalog;
import mx.raldaro.runway.plugin.LoadedPlugin;
import mx.raldaro.runway.plugin.PluginCardDecl;
import mx.raldaro.runway.plugin.RunningPlugins;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.stereotype.Component;

/**
 * Gathers the dashboard cards plugins contribute for a realm: every installed plugin's dashboard
 * cards whose realm matches, filtered by each card's permission, then ordered by {@code order},
 * ties broken by plugin id so the dashboard grid reads the same every render.
 */
@Component
public class DashboardCardRegistry {

  private final RunningPlugins runningPlugins;
  private final AuthorizationService authorization;
  private final PermissionCatalog catalog;

  public DashboardCardRegistry(
      RunningPlugins runningPlugins, AuthorizationService authorization, PermissionCatalog catalog) {
    this.runningPlugins = runningPlugins;
    this.authorization = authorization;
    this.catalog = catalog;
  }

  /** One card ready to render: the {@code __plugin__}-prefixed fragment and where it came from. */
  public record Card(String template, int order, String pluginId) {}

  /**
   * The cards to show on a dashboard of {@code realm} for {@code principal}. {@code tenancyId}
   * is the bound tenancy, or null on the application realm.
   */
  public List<Card> cardsFor(Realm realm, RunwayUserDetails principal, String tenancyId) {
    List<Card> cards = new ArrayList<>();
    for (LoadedPlugin plugin : runningPlugins.installed()) {
      for (PluginCardDecl decl : plugin.descriptor().dashboardCards()) {
        // A card for the other realm is skipped before any permission lookup.
        if (decl.realm() != realm) continue;
        if (!visible(decl, principal, tenancyId)) continue;
        cards.add(
            new Card("__plugin__/" + plugin.id() + "/" + decl.fragment(), decl.order(), plugin.id()));
      }
    }
    // Sorts by ascending order, then plugin id. List.sort is stable, so one plugin's cards with
    // equal order keep their declaration order.
    cards.sort(Comparator.comparingInt(Card::order).thenComparing(Card::pluginId));
    return List.copyOf(cards);
  }

  /** A card shows when it names no permission, or when its permission grants for its realm. */
  private boolean visible(
      PluginCardDecl decl, RunwayUserDetails principal, String tenancyId) {
    if (decl.permission() == null || decl.permission().isBlank()) {
      return true;
    }
    // A permission-gated card needs a principal of the card's own realm; operators of the other
    // realm never see it.
    if (principal == null || principal.realm() != decl.realm()) {
      return false;
    }
    // A permission name missing from the catalog hides the card instead of failing the render.
    Permission permission = catalog.find(decl.permission()).orElse(null);
    return permission != null && authorization.mayAccess(principal, permission, tenancyId);
  }
}
