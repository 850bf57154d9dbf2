/*
 * Adapts the shared permissions screen to the platform (application) realm by filling in the hooks
 * that AbstractPermissionsController calls. Admin checks go to PlatformAuthority, audit entries go
 * to AppActivityLog, and the realm, path, template and title key fix where and how the shared
 * screen is served.
 */
package mx.raldaro.runway.console;

import mx.raldaro.runway.authz.AuthorizationAdminService;
import mx.raldaro.runway.authz.PermissionCatalog;
import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Permissions for the platform (application) realm — thin override supplying the platform authority gate,
 * the activity-log audit, and the platform base path / template.
 */
@Controller
@RequestMapping("/__app/permissions")
public class AppPermissionsController extends AbstractPermissionsController {

    private final PlatformAuthority platformAuthority;
    private final AppActivityLog activity;

    public AppPermissionsController(PermissionsMatrixService matrix, AuthorizationAdminService admin, PermissionCatalog catalog,
            PlatformAuthority platformAuthority, AppActivityLog activity) {
        super(matrix, admin, catalog);
        this.platformAuthority = platformAuthority;
        this.activity = activity;
    }

    /**
     * Audit entries from this screen go to the same activity log that the Logs section reads.
     */
    @Override protected void audit(String actor, String action, String detail) { activity.record(actor, action, detail); }

    /**
     * The admin check is delegated to PlatformAuthority.require, so the platform authority rule
     * decides who may use this screen.
     */
    @Override protected void requireAdmin(Authentication authentication) { platformAuthority.require(authentication); }

    @Override protected Realm realm() { return Realm.APPLICATION; }

    /**
     * The application realm carries no tenancy id, so this hook returns null.
     */
    @Override protected String tenancyId() { return null; }

    @Override protected String basePath() { return "/__app/permissions"; }

    @Override protected String contentTemplate() { return "operator/permissions"; }

    @Override protected String titleKey() { return "op.permissions.title"; }
}
