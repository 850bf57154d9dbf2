package mx.raldaro.runway.console;

import java.util.List;

import mx.raldaro.runway.authz.AuthzExpressions;
import mx.raldaro.runway.content.PathOwnership;
import mx.raldaro.runway.editorial.EditorialService;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteViews;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.server.ResponseStatusException;

/**
 * The tenancy page inventory under {@code /__admin/}: the site's pages,
 * their editorial statuses and any path conflicts.
 */
@Controller
public class TenantPagesController {

    private final PageStore pages;
    private final SiteResolver siteResolver;
    private final PathOwnership pathOwnership;
    private final EditorialService editorial;
    private final AuthzExpressions authz;

    public TenantPagesController(PageStore pages,
            SiteResolver siteResolver, PathOwnership pathOwnership,
            EditorialService editorial, AuthzExpressions authz) {
        this.pages = pages;
        this.siteResolver = siteResolver;
        this.pathOwnership = pathOwnership;
        this.editorial = editorial;
        this.authz = authz;
    }

    /**
     * The tenancy pages page: the site's pages with their editorial
     * statuses, whether the viewer may publish, the site's editorial
     * level and the path conflicts.
     *
     * @param model Thymeleaf model
     * @return the operator shell fragment
     */
    @GetMapping("/__admin/pages")
    @PreAuthorize("@authz.may('EDIT_PAGES') or @authz.may('DISABLE_PAGES')")
    public String list(Model model) {
        // 400 when no tenancy is bound, before any store is read.
        Site site = tenancy();
        List<Page> all = pages.findAll(site.id());
        model.addAttribute("pages", all);
        // Statuses are computed for the same list that is shown, so the two attributes describe
        // the same pages.
        model.addAttribute("statuses", editorial.statuses(site.id(), all));
        // Only whether the viewer holds APPROVE_PAGES is passed; the publish decision combines it
        // with the site. Publishing is also gated on DISABLE_PAGES, as in the editor.
        model.addAttribute("canPublish", editorial.mayPublish(site, authz.may("APPROVE_PAGES")) && authz.may("DISABLE_PAGES"));
        model.addAttribute("editorialLevel", site.editorial().key());
        model.addAttribute("conflicts", pathOwnership.conflicts(SiteViews.toView(site)));
        // The shared layout picks its inner template and title key from these two attributes.
        model.addAttribute("contentTemplate", "operator/admin/pages");
        model.addAttribute("pageTitleKey", "op.pages.title");
        return "operator/op-layout";
    }

    /** The bound tenancy, or 400 when none is bound. */
    private Site tenancy() {
        return siteResolver.current()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"));
    }

}
