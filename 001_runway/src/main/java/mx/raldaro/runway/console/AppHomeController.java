package mx.raldaro.runway.console;

import java.util.List;

import mx.raldaro.runway.authz.AuthorizationService;
import mx.raldaro.runway.authz.Permissions;
import mx.raldaro.runway.plugin.RunningPlugins;
import mx.raldaro.runway.security.AppUserStore;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The operator-app landing page at {@code /__app}: site, user and plugin
 * counts plus the registered dashboard cards from the
 * {@link DashboardCardRegistry}, for those who may view the app dashboard.
 */
@Controller
public class AppHomeController {

    private final SiteStore sites;

    private final AppUserStore appUsers;

    private final RunningPlugins runningPlugins;

    private final DashboardCardRegistry cards;

    private final AuthorizationService authorization;

    public AppHomeController(SiteStore sites, AppUserStore appUsers, RunningPlugins runningPlugins,
            DashboardCardRegistry cards, AuthorizationService authorization) {
        this.sites = sites;
        this.appUsers = appUsers;
        this.runningPlugins = runningPlugins;
        this.cards = cards;
        this.authorization = authorization;
    }

    /**
     * Render the landing tiles and the registered dashboard cards.
     *
     * @param authentication the signed-in user
     * @param model          the view model
     * @return the layout view
     */
    @GetMapping({"/__app", "/__app/"})
    public String home(Authentication authentication, Model model) {
        // Null for an anonymous caller or any principal that is not a RunwayUserDetails. With no
        // principal, the dashboard is never shown.
        RunwayUserDetails principal = authentication != null
                && authentication.getPrincipal() instanceof RunwayUserDetails details
                ? details : null;
        // The page renders for every caller; without VIEW_APP_DASHBOARD it
        // carries no counts and no cards.
        boolean dashboard = principal != null
                && authorization.mayAccess(principal, Permissions.VIEW_APP_DASHBOARD, null);
        model.addAttribute("canViewDashboard", dashboard);
        // The count attributes exist only when the dashboard is shown, so the template must test
        // canViewDashboard before reading them.
        if (dashboard) {
            model.addAttribute("countSites", sites.findAll().size());
            model.addAttribute("countUsers", appUsers.list().size());
            model.addAttribute("countPlugins", runningPlugins.installed().size());
        }
        model.addAttribute("dashboardCards",
                dashboard ? cards.cardsFor(Realm.APPLICATION, principal, null) : List.of());
        model.addAttribute("contentTemplate", "operator/app/home");
        model.addAttribute("pageTitleKey", "op.app.home.title");
        return "operator/op-layout";
    }
}
