/*
 * Binds the shared permissions matrix to the site bound to the current request by filling in the
 * hooks its base class asks for: the tenant realm, this screen's path, template and title key, a
 * tenancy-admin gate and an audit sink. The site is looked up afresh in each hook rather than held
 * in a field, so every hook that needs it answers 400 when no site is bound.
 */
package mx.raldaro.runway.console;

import mx.raldaro.runway.authz.AuthorizationAdminService;
import mx.raldaro.runway.authz.PermissionCatalog;
import mx.raldaro.runway.log.SiteLogService;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.server.ResponseStatusException;

/**
 * The TENANCY permissions screen: the shared permissions matrix bound to
 * the current site, in the tenant realm, gated by
 * {@link TenantAuthority} and audited in the site's own log.
 */
@Controller
@RequestMapping("/__admin/permissions")
public class TenantPermissionsController extends AbstractPermissionsController {

    private final SiteResolver siteResolver;
    private final TenantAuthority tenantAuthority;
    private final SiteLogService siteLog;

    public TenantPermissionsController(PermissionsMatrixService matrix, AuthorizationAdminService admin,
            PermissionCatalog catalog, SiteResolver siteResolver,
            TenantAuthority tenantAuthority, SiteLogService siteLog) {
        super(matrix, admin, catalog);
        this.siteResolver = siteResolver;
        this.tenantAuthority = tenantAuthority;
        this.siteLog = siteLog;
    }

    @Override
    protected void audit(String actor, String action, String detail) {
        // Audit entries are filed under the same tenancy id that requireAdmin checks against, so
        // the gate and the log concern one site.
        siteLog.audit(tenancyId(), actor, action, detail); // the bound tenancy's own log
    }

    @Override
    protected void requireAdmin(Authentication authentication) {
        // The admin check is asked about the current tenancy id, not about tenants in general.
        tenantAuthority.require(authentication, tenancyId());
    }

    @Override
    protected Realm realm() {
        return Realm.TENANT;
    }

    @Override
    protected String tenancyId() {
        // Only the site id is kept; with no site bound this throws 400 instead of letting later
        // hooks work on a missing id.
        return siteResolver.current()
                .map(site -> site.id())
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"));
    }

    @Override
    protected String basePath() {
        return "/__admin/permissions";
    }

    @Override
    protected String contentTemplate() {
        return "operator/permissions";
    }

    @Override
    protected String titleKey() {
        return "op.permissions.title";
    }
}
