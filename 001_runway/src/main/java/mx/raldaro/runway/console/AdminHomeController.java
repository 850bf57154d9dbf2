package mx.raldaro.runway.console;

import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.security.SiteUserStore;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/** The tenant home (/__admin/, plus the bare /__admin): a brief overview plus metrics for the resolved tenant. */
@Controller
public class AdminHomeController {

    private final PageStore pages;
    private final SiteUserStore siteUsers;
    private final SiteResolver siteResolver;
    private final DashboardCardRegistry cards;

    public AdminHomeController(PageStore pages, SiteUserStore siteUsers, SiteResolver siteResolver,
            DashboardCardRegistry cards) {
        this.pages = pages;
        this.siteUsers = siteUsers;
        this.siteResolver = siteResolver;
        this.cards = cards;
    }

    /**
     * Both the bare and the slash-terminated path map here.
     */
    @GetMapping({"/__admin", "/__admin/"})
    public String home(Authentication authentication, Model model) {
        // The tenant whose metrics and cards are rendered. Null when no site is resolved: renders a zeroed overview.
        String tenancyId = siteResolver.current().map(Site::id).orElse(null);
        // Null when unauthenticated or when the principal is of another type; cardsFor then
        // receives null.
        RunwayUserDetails principal = (authentication != null
                && authentication.getPrincipal() instanceof RunwayUserDetails details) ? details : null;
        // With no resolved site, both counts are 0 and no store is queried.
        model.addAttribute("countPages", tenancyId == null ? 0 : pages.findAll(tenancyId).size());
        model.addAttribute("countUsers", tenancyId == null ? 0 : siteUsers.list(tenancyId).size());
        // Only the cards this admin may see, scoped to the tenant being viewed.
        model.addAttribute("dashboardCards", cards.cardsFor(Realm.TENANT, principal, tenancyId));
        model.addAttribute("contentTemplate", "operator/admin/home");
        model.addAttribute("pageTitleKey", "op.admin.home.title");
        return "operator/op-layout";
    }
}
