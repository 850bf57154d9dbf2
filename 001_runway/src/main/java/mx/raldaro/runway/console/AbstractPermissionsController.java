/*
 * Implements the shared permissions screens: one GET renders the permissions matrix into the
 * shared operator layout, and each POST checks admin rights, prepares its input and hands a
 * mutation to apply. apply runs the mutation, writes an audit entry and redirects back to basePath
 * with a flash message. Subclasses supply the realm, tenancy, paths, template, title key, admin
 * check and audit sink through the abstract hooks, which the handlers call on every request. Every
 * handler calls requireAdmin before anything else. Permission keys are resolved against the
 * catalog before apply runs, so an unknown key ends the request with a 400 instead of a flashed
 * error.
 */
package mx.raldaro.runway.console;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mx.raldaro.runway.authz.AuthorizationAdminService;
import mx.raldaro.runway.authz.Permission;
import mx.raldaro.runway.authz.PermissionCatalog;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Shared flow for every permissions screen. Concrete controllers extend this and supply only the binding that
 * differs, so all mutation, audit, and view logic stays in one place.
 */
public abstract class AbstractPermissionsController {

    /**
     * Builds the read model for the GET view from the realm and tenancy id the subclass names.
     */
    protected final PermissionsMatrixService matrix;
    /**
     * Performs every mutation. Each call receives the acting principal and the subclass's tenancy
     * id.
     */
    protected final AuthorizationAdminService admin;
    /**
     * Lookup for permission keys: only keys it finds can be granted or revoked, to users or to
     * roles.
     */
    protected final PermissionCatalog catalog;

    protected AbstractPermissionsController(PermissionsMatrixService matrix, AuthorizationAdminService admin,
            PermissionCatalog catalog) {
        this.matrix = matrix;
        this.admin = admin;
        this.catalog = catalog;
    }

    /** The realm these screens administer. */
    protected abstract Realm realm();

    /** The tenancy id the screens operate on. */
    protected abstract String tenancyId();

    /** The controller's own base path; redirects return here. */
    protected abstract String basePath();

    /** The content fragment the shared layout includes. */
    protected abstract String contentTemplate();

    /** The i18n key for the screen title. */
    protected abstract String titleKey();

    /** Asserts the caller administers this realm. */
    protected abstract void requireAdmin(Authentication authentication);

    /**
     * With no path of its own, this GET answers at whatever base path the concrete controller is
     * mapped to.
     */
    @GetMapping
    public String view(Model model, Authentication authentication) {
        // The admin check runs first, so an unauthorized caller never causes the matrix to be
        // built.
        requireAdmin(authentication);
        model.addAttribute("matrix", matrix.build(realm(), tenancyId()));
        model.addAttribute("permBase", basePath());
        model.addAttribute("contentTemplate", contentTemplate());
        model.addAttribute("pageTitleKey", titleKey());
        // Renders the shared layout, which includes the screen fragment named by the
        // contentTemplate attribute set above.
        return "operator/op-layout";
    }

    @PostMapping("/assign-role")
    public String assignRole(@RequestParam String targetId, @RequestParam String roleName,
            Authentication authentication, RedirectAttributes redirect) {
        requireAdmin(authentication);
        // The mutation is a lambda, so actor() runs only inside apply. Its 403 there is a
        // RuntimeException, which apply catches and shows as an error flash rather than a 403
        // response.
        return apply(redirect, "Assigned role '" + roleName + "'.",
                () -> admin.assignRole(actor(authentication), tenancyId(), targetId, roleName),
                authentication, "permissions.role-assigned", "user=" + targetId + " role=" + roleName);
    }

    @PostMapping("/revoke-role")
    public String revokeRole(@RequestParam String targetId, @RequestParam String roleName,
            Authentication authentication, RedirectAttributes redirect) {
        requireAdmin(authentication);
        return apply(redirect, "Revoked role '" + roleName + "'.",
                () -> admin.revokeRole(actor(authentication), tenancyId(), targetId, roleName),
                authentication, "permissions.role-revoked", "user=" + targetId + " role=" + roleName);
    }

    @PostMapping("/grant-permission")
    public String grantPermission(@RequestParam String targetId, @RequestParam String permission,
            Authentication authentication, RedirectAttributes redirect) {
        requireAdmin(authentication);
        // Resolved before apply, so an unknown key's 400 propagates out of the handler instead of
        // being caught and flashed.
        Permission resolved = permission(permission);
        // The flash message and the audit detail both use the catalog's key rather than the raw
        // request value.
        return apply(redirect, "Granted permission '" + resolved.key() + "'.",
                () -> admin.grantPermission(actor(authentication), tenancyId(), targetId, resolved),
                authentication, "permissions.permission-granted", "user=" + targetId + " permission=" + resolved.key());
    }

    @PostMapping("/revoke-permission")
    public String revokePermission(@RequestParam String targetId, @RequestParam String permission,
            Authentication authentication, RedirectAttributes redirect) {
        requireAdmin(authentication);
        Permission resolved = permission(permission);
        return apply(redirect, "Revoked permission '" + resolved.key() + "'.",
                () -> admin.revokePermission(actor(authentication), tenancyId(), targetId, resolved),
                authentication, "permissions.permission-revoked", "user=" + targetId + " permission=" + resolved.key());
    }

    /**
     * Grants or revokes a permission to a <em>role</em> — the way a permission reaches the people who hold it through
     * that role, rather than citing the role on each user.
     */
    @PostMapping("/role-grant")
    public String roleGrant(@RequestParam String roleName, @RequestParam String permission,
            Authentication authentication, RedirectAttributes redirect) {
        requireAdmin(authentication);
        Permission resolved = permission(permission);
        // Here the target is a role name, so the audit detail records role= instead of user=.
        return apply(redirect, "Granted '" + resolved.key() + "' to role '" + roleName + "'.",
                () -> admin.grantToRole(actor(authentication), tenancyId(), roleName, resolved),
                authentication, "permissions.role-permission-granted",
                "role=" + roleName + " permission=" + resolved.key());
    }

    @PostMapping("/role-revoke")
    public String roleRevoke(@RequestParam String roleName, @RequestParam String permission,
            Authentication authentication, RedirectAttributes redirect) {
        requireAdmin(authentication);
        Permission resolved = permission(permission);
        return apply(redirect, "Revoked '" + resolved.key() + "' from role '" + roleName + "'.",
                () -> admin.revokeFromRole(actor(authentication), tenancyId(), roleName, resolved),
                authentication, "permissions.role-permission-revoked",
                "role=" + roleName + " permission=" + resolved.key());
    }

    /**
     * Creates a role, optionally {@code inherits}ing from others (multi-select). This only defines the role and its
     * inheritance; it assigns the role to no one.
     */
    @PostMapping("/create-role")
    public String createRole(@RequestParam String name,
            @RequestParam(name = "inherits", required = false) List<String> inherits,
            Authentication authentication, RedirectAttributes redirect) {
        requireAdmin(authentication);
        // A missing multi-select gives an empty set. LinkedHashSet keeps submission order and
        // drops repeats: inherits=[editor, viewer, editor] gives parents {editor, viewer} and the
        // audit detail "role=x inherits=editor,viewer".
        Set<String> parents = inherits == null ? Set.of() : new LinkedHashSet<>(inherits);
        return apply(redirect, "Created role '" + name + "'.",
                () -> admin.createRole(actor(authentication), tenancyId(), name, Set.of(), parents),
                authentication, "permissions.role-created",
                "role=" + name + (parents.isEmpty() ? "" : " inherits=" + String.join(",", parents)));
    }

    @PostMapping("/delete-role")
    public String deleteRole(@RequestParam String roleName, Authentication authentication,
            RedirectAttributes redirect) {
        requireAdmin(authentication);
        return apply(redirect, "Deleted role '" + roleName + "'.",
                () -> admin.deleteRole(actor(authentication), tenancyId(), roleName),
                authentication, "permissions.role-deleted", "role=" + roleName);
    }

    @PostMapping("/add-inherit")
    public String addInherit(@RequestParam String roleName, @RequestParam String parentName,
            Authentication authentication, RedirectAttributes redirect) {
        requireAdmin(authentication);
        // The audit detail records roleName as inheriting from parentName, in the same argument
        // order passed to addRoleInherit.
        return apply(redirect, "Added inherit '" + roleName + "' → '" + parentName + "'.",
                () -> admin.addRoleInherit(actor(authentication), tenancyId(), roleName, parentName),
                authentication, "permissions.role-inherit-added", "role=" + roleName + " inherits=" + parentName);
    }

    @PostMapping("/remove-inherit")
    public String removeInherit(@RequestParam String roleName, @RequestParam String parentName,
            Authentication authentication, RedirectAttributes redirect) {
        requireAdmin(authentication);
        return apply(redirect, "Removed inherit '" + roleName + "' → '" + parentName + "'.",
                () -> admin.removeRoleInherit(actor(authentication), tenancyId(), roleName, parentName),
                authentication, "permissions.role-inherit-removed", "role=" + roleName + " inherits=" + parentName);
    }

    /** Record an audit entry for the change. */
    protected abstract void audit(String actor, String action, String detail);

    /** Run the mutation, audit it, and redirect with a flash (success) or error. */
    private String apply(RedirectAttributes redirect, String successMessage, Runnable action,
            Authentication authentication, String auditAction, String auditDetail) {
        // Any RuntimeException from the mutation or the audit call becomes an error flash carrying
        // the exception's message. The redirect below is returned in both cases.
        try {
            action.run();
            // The audit runs only after the mutation returns normally, so a failed change leaves
            // no audit entry. A null authentication is recorded with an empty actor name.
            audit(authentication == null ? "" : authentication.getName(), auditAction, auditDetail);
            redirect.addFlashAttribute("flash", successMessage);
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        // Post/redirect/get: every outcome returns to the screen's base path, where view
        // re-renders and the flash attribute is shown.
        return "redirect:" + basePath();
    }

    private RunwayUserDetails actor(Authentication authentication) {
        // The pattern variable binds the cast principal. Any other principal type, or no
        // authentication at all, gets a 403.
        if (authentication == null || !(authentication.getPrincipal() instanceof RunwayUserDetails actor)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "not authenticated in this realm");
        }
        return actor;
    }

    /** Resolves a key to a catalog {@link Permission}, rejecting an unknown key with a 400. */
    private Permission permission(String key) {
        // Only keys the catalog knows pass this check. The 400 message echoes the rejected key.
        return catalog.find(key)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no such permission: " + key));
    }
}
