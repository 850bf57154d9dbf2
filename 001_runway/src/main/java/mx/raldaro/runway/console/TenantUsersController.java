/*
 * Serves the tenant user-administration page and its form posts, each scoped to the tenancy bound
 * to the current request. Every handler first resolves that tenancy with tenancy(). Handlers that
 * need the acting principal narrow the Authentication to RunwayUserDetails with actor(), which
 * answers 403 otherwise. The list view computes page-wide and per-row permission flags from
 * SiteUserAuthority so the template only reads them. Mutating posts re-check authority against the
 * stored target row, change it through the store, AuthorizationAdminService or ConsoleUserService,
 * write an audit entry, and redirect back to the list with a flash message or an error. Localized
 * texts come from the qualified MessageSource through message() and error().
 */
package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import mx.raldaro.runway.authz.AuthorizationAdminService;
import mx.raldaro.runway.authz.Role;
import mx.raldaro.runway.authz.RoleStore;
import mx.raldaro.runway.log.SiteLogService;
import mx.raldaro.runway.security.AccountStateFilter;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.security.SiteUserStore;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.security.UsernameTakenException;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The tenant users page ({@code /__admin/users}) — the site-scoped user records in THIS tenancy
 * (listable; create, edit, suspend/resume, reset-password, delete). Create assigns an access
 * tier plus any number of custom roles.
 *
 * <p>Authority is checked through {@link SiteUserAuthority}. The template gates buttons via the
 * server-computed {@code manageable}/{@code canManage}/{@code canDelete}/{@code siteAdmin}
 * attributes; every mutation re-checks server-side.
 */
@Controller
@RequestMapping("/__admin/users")
public class TenantUsersController {

    /**
     * Store of site-scoped user rows, addressed by tenancy id and then principal id; create,
     * reset-password and delete write it directly, while edit and suspend/resume go through
     * userService.
     */
    private final SiteUserStore siteUsers;
    private final SiteResolver siteResolver;
    /**
     * Hashes the plaintext password in create and reset-password before it is put into a User, so
     * only the encoded form reaches the store.
     */
    private final PasswordEncoder passwordEncoder;
    private final SiteUserAuthority userAuthority;
    private final RoleStore roleStore;
    /**
     * Decides whether the actor may grant a tier, and assigns or revokes custom roles on the newly
     * created user.
     */
    private final AuthorizationAdminService admin;
    /**
     * Performs the edit and suspend/resume updates; its UserEditException carries a code that
     * error() turns into a localized message.
     */
    private final ConsoleUserService userService;
    private final SiteLogService siteLog;
    /**
     * Operator-aware message source selected by qualifier, read by message() and error() for every
     * localized flash text.
     */
    private final MessageSource messages;

    public TenantUsersController(SiteUserStore siteUsers, SiteResolver siteResolver,
                                 PasswordEncoder passwordEncoder, SiteUserAuthority userAuthority,
                                 RoleStore roleStore, AuthorizationAdminService admin,
                                 ConsoleUserService userService, SiteLogService siteLog,
                                 @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.siteUsers = siteUsers;
        this.siteResolver = siteResolver;
        this.passwordEncoder = passwordEncoder;
        this.userAuthority = userAuthority;
        this.roleStore = roleStore;
        this.admin = admin;
        this.userService = userService;
        this.siteLog = siteLog;
        this.messages = messages;
    }

    /** The users page — open to {@code MANAGE_USERS} and {@code DELETE_USERS} principals. */
    @GetMapping
    @PreAuthorize("@authz.may('MANAGE_USERS') or @authz.may('DELETE_USERS')")
    public String list(Authentication authentication, Model model) {
        // tenancy() throws 400 when no site is bound, so nothing below runs without a tenancy id.
        String tenancyId = tenancy();
        RunwayUserDetails actor = actor(authentication);
        List<User> users = siteUsers.list(tenancyId);
        model.addAttribute("users", users);
        model.addAttribute("selfId", actor.principalId());
        // Computed once and reused both as a page flag and to decide whether the custom-role names
        // are loaded for the create form.
        boolean siteAdmin = userAuthority.isSiteAdmin(actor, tenancyId);
        model.addAttribute("siteAdmin", siteAdmin);
        model.addAttribute("canManage", userAuthority.mayManage(actor, tenancyId));
        model.addAttribute("canDelete", userAuthority.mayDelete(actor, tenancyId));
        // Server-computed per-row action gates (the template reads them, never re-derives policy).
        model.addAttribute("manageable", users.stream()
                .filter(u -> userAuthority.mayActOn(actor, tenancyId, u))
                .map(User::principalId).collect(Collectors.toSet()));
        // The grantable role suggestions (site admins only).
        model.addAttribute("customRoles", siteAdmin
                ? roleStore.siteRoleList(tenancyId).stream().map(Role::name).toList()
                : List.of());
        model.addAttribute("contentTemplate", "operator/admin/users");
        model.addAttribute("pageTitleKey", "op.users.title");
        return "operator/op-layout";
    }

    /**
     * Creates a site-scoped user — gated on {@code MANAGE_USERS}. The tier must be
     * {@code OPERATOR} or {@code ADMIN} and grantable by the actor
     * ({@link AuthorizationAdminService#mayGrantRole}). Custom-role grants are site-admin-only,
     * must exist in this site, and are assigned after the save.
     */
    @PostMapping("/create")
    @PreAuthorize("@authz.may('MANAGE_USERS')")
    public String create(
            @RequestParam String username, @RequestParam String password, @RequestParam String tier,
            @RequestParam(name = "roles", required = false) List<String> roles,
            @RequestParam(required = false) String displayName,
            @RequestParam(required = false) String email,
            Authentication authentication, RedirectAttributes redirect) {
        // Tenancy and actor are resolved outside the try, so a missing tenancy (400) or a foreign
        // principal (403) escapes as an HTTP error instead of becoming a flash message.
        String tenancyId = tenancy();
        RunwayUserDetails actor = actor(authentication);
        try {
            // Only these two exact, case-sensitive strings pass; for example "admin" or "OPERATOR
            // " is refused before any store access.
            if (!"OPERATOR".equals(tier) && !"ADMIN".equals(tier)) {
                throw new IllegalArgumentException("invalid access tier '" + tier + "'");
            }
            // Anti-escalation: the actor must be allowed to grant this tier.
            if (!admin.mayGrantRole(actor, tier, tenancyId)) {
                // The localized refusal text reaches the user through the RuntimeException catch
                // at the end, as the flash error.
                throw new IllegalArgumentException(
                        message("op.users.error.tierNotAllowed", null));
            }
            boolean siteAdmin = userAuthority.isSiteAdmin(actor, tenancyId);
            // The requested custom roles: site-admin-only, and each must exist here.
            Set<String> customNames = roleStore.siteRoleList(tenancyId).stream()
                    .map(Role::name).collect(Collectors.toSet());
            // Keeps first-seen order and drops blanks and repeats, so roles ["editor", "",
            // "editor", "viewer"] yields ["editor", "viewer"]; blank entries are skipped before
            // the site-admin check, so a non-admin who posts only blanks still proceeds.
            List<String> requested = new ArrayList<>();
            // The list is null when the form posts no roles field at all.
            if (roles != null) {
                for (String r : roles) {
                    if (r == null || r.isBlank() || requested.contains(r)) continue;
                    // A non-admin is refused at the first non-blank role, before any user row
                    // exists.
                    if (!siteAdmin) {
                        throw new IllegalArgumentException(
                                message("op.users.error.rolesAdminOnly", null));
                    }
                    // The match is an exact string comparison against the role names listed for
                    // this tenancy.
                    if (!customNames.contains(r)) {
                        throw new IllegalArgumentException("no such custom role '" + r + "'");
                    }
                    requested.add(r);
                }
            }
            // Save first, assign after: a grant that fails undoes this request's grants and
            // deletes the row, so failure leaves nothing behind.
            String newId = UUID.randomUUID().toString();
            // The row stores the trimmed username and the encoded hash, the display name (the
            // trimmed username when blank), the email (empty when absent), the two flags true and
            // false, the TENANT realm, and the tier as the only entry in its set; a
            // UsernameTakenException raised here maps to op.users.error.usernameTaken.
            siteUsers.save(tenancyId, new User(newId,
                    username.trim(), passwordEncoder.encode(password),
                    displayName == null || displayName.isBlank()
                            ? username.trim() : displayName.trim(),
                    email == null ? "" : email.trim(), true, false,
                    Realm.TENANT, Set.of(tier), List.of()));
            // Records only the grants that succeeded, so the rollback revokes exactly those.
            List<String> assigned = new ArrayList<>();
            for (String r : requested) {
                try {
                    admin.assignRole(actor, tenancyId, newId, r);
                    assigned.add(r);
                } catch (RuntimeException ex) {
                    for (String done : assigned) {
                        try { admin.revokeRole(actor, tenancyId, newId, done); }
                        catch (RuntimeException ignored) { /* best effort */ }
                    }
                    siteUsers.delete(tenancyId, newId);
                    throw new IllegalArgumentException(
                            "could not assign role '" + r + "': " + ex.getMessage());
                }
            }
            // The audit detail reads like "alice (ADMIN) roles=editor,viewer", and the roles
            // suffix is dropped when none were assigned.
            siteLog.audit(tenancyId, authentication.getName(), "user.created",
                    username.trim() + " (" + tier + ")"
                            + (assigned.isEmpty() ? "" : " roles=" + String.join(",", assigned)));
            // Listing requested is accurate here because any failed grant has already thrown, so
            // it equals assigned.
            redirect.addFlashAttribute("flash", "Created user '" + username.trim() + "'"
                    + (requested.isEmpty() ? "."
                    : " with role(s): " + String.join(", ", requested) + "."));
        } catch (UsernameTakenException e) {
            redirect.addFlashAttribute("error",
                    message("op.users.error.usernameTaken", e.username()));
        } catch (RuntimeException e) {
            // Every other runtime failure, including the IllegalArgumentExceptions above, is shown
            // verbatim as the flash error.
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__admin/users";
    }

    /** The acting principal's {@link RunwayUserDetails}; 403 under any other principal. */
    private RunwayUserDetails actor(Authentication authentication) {
        // The pattern match binds the principal only when it is a RunwayUserDetails; a null
        // Authentication also ends in 403.
        if (authentication != null
                && authentication.getPrincipal() instanceof RunwayUserDetails principal) {
            return principal;
        }
        throw new ResponseStatusException(
                HttpStatus.FORBIDDEN, "not authenticated in this realm");
    }

    /**
     * Edits a site-scoped user: display name, email, and the access tier. Gated
     * {@code MANAGE_USERS}; the {@code actOn} check runs server-side before the update.
     */
    @PostMapping("/{principalId}/edit")
    @PreAuthorize("@authz.may('MANAGE_USERS')")
    public String edit(@PathVariable String principalId,
                       @RequestParam(required = false) String displayName,
                       @RequestParam(required = false) String email,
                       @RequestParam(required = false) String tier,
                       Authentication authentication, RedirectAttributes redirect) {
        String tenancyId = tenancy();
        try {
            // Authority is enforced on the stored row before the update; an unknown id skips this
            // check and is left to updateSiteUser to refuse.
            requireMayActOn(authentication, tenancyId, principalId);
            // Null or absent displayName, email and tier are passed through unchanged, and the
            // service decides what each one means.
            User updated = userService.updateSiteUser(actor(authentication), tenancyId, principalId,
                    displayName, email, tier);
            // Roles are sorted through a TreeSet for a stable audit line; {editor, OPERATOR} gives
            // "bob (OPERATOR,editor)" because natural string order puts uppercase first.
            siteLog.audit(tenancyId, authentication.getName(), "user.updated",
                    updated.username() + " ("
                            + String.join(",", new TreeSet<>(updated.roles())) + ")");
            redirect.addFlashAttribute("flash",
                    message("op.users.edit.saved", updated.username()));
        } catch (ConsoleUserService.UserEditException e) {
            // The service's typed code selects op.users.error.<code>; the exception message is the
            // fallback.
            redirect.addFlashAttribute("error", error(e));
        } catch (IllegalStateException | UncheckedIOException e) {
            // Only state and storage failures are turned into flash errors here; any other
            // exception propagates out of the handler.
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__admin/users";
    }

    /** Suspends a site-scoped account ({@link ConsoleUserService#setSiteUserEnabled}). */
    @PostMapping("/{principalId}/suspend")
    @PreAuthorize("@authz.may('MANAGE_USERS')")
    public String suspend(@PathVariable String principalId,
                          Authentication authentication, RedirectAttributes redirect) {
        // Both suspend and resume delegate to setEnabled, differing only in the flag.
        return setEnabled(principalId, false, authentication, redirect);
    }

    /** Resumes a suspended account — re-enables the row so the user can authenticate again. */
    @PostMapping("/{principalId}/resume")
    @PreAuthorize("@authz.may('MANAGE_USERS')")
    public String resume(@PathVariable String principalId,
                         Authentication authentication, RedirectAttributes redirect) {
        return setEnabled(principalId, true, authentication, redirect);
    }

    /** The shared suspend/resume flow — audits under {@code user.suspended}/{@code user.resumed}. */
    private String setEnabled(String principalId, boolean enabled,
                              Authentication authentication, RedirectAttributes redirect) {
        // Follows the same check-then-delegate order as edit, so an unknown id is refused by the
        // service rather than here.
        String tenancyId = tenancy();
        try {
            requireMayActOn(authentication, tenancyId, principalId);
            User updated = userService.setSiteUserEnabled(actor(authentication), tenancyId,
                    principalId, enabled);
            // One flag picks both names: true gives event user.resumed and key op.users.resumed,
            // false gives user.suspended and op.users.suspended.
            siteLog.audit(tenancyId, authentication.getName(),
                    enabled ? "user.resumed" : "user.suspended", updated.username());
            redirect.addFlashAttribute("flash", message(
                    enabled ? "op.users.resumed" : "op.users.suspended", updated.username()));
        } catch (ConsoleUserService.UserEditException e) {
            redirect.addFlashAttribute("error", error(e));
        } catch (IllegalStateException | UncheckedIOException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__admin/users";
    }

    /** Resolves the localized console message {@code key} for the current locale, falling back to the key. */
    private String message(String key, Object arg) {
        // With a null arg no argument array is passed; otherwise arg fills the single {0}
        // placeholder. The key is also the default, so a missing entry displays the key text
        // itself.
        return messages.getMessage(key, arg == null ? null : new Object[]{arg}, key,
                LocaleContextHolder.getLocale());
    }

    /**
     * Fails unless the actor may act on the named site-scoped target
     * ({@link SiteUserAuthority#requireMayActOn}). The row is re-read from the store; an unknown
     * id falls through to the service.
     */
    private void requireMayActOn(Authentication authentication, String tenancyId,
                                 String principalId) {
        // The row is read fresh from the store, not from the form, so authority is judged on
        // stored roles; the check is skipped when the id is unknown.
        Optional<User> target = siteUsers.findByPrincipalId(tenancyId, principalId);
        if (target.isPresent()) {
            userAuthority.requireMayActOn(actor(authentication), tenancyId, target.get());
        }
    }

    /** A {@link ConsoleUserService.UserEditException} as a localized message, by its typed code. */
    private String error(ConsoleUserService.UserEditException e) {
        // A code X produces the key op.users.error.X; when no entry exists, the exception's own
        // message is shown.
        return messages.getMessage("op.users.error." + e.code(), null, e.getMessage(),
                LocaleContextHolder.getLocale());
    }

    /**
     * Sets a new password for a site-scoped user named by the form's principalId rather than by
     * the path. Unlike edit, an unknown id is refused here with "no such user". Authority is
     * checked on the found row before hashing, and the new hash is saved under the same tenancy.
     * AccountStateFilter.rebindIfSelf, the audit and the flash run only after that save returns.
     * Any runtime failure becomes the flash error.
     */
    @PostMapping("/reset-password")
    @PreAuthorize("@authz.may('MANAGE_USERS')")
    public String resetPassword(@RequestParam String principalId, @RequestParam String password,
                                Authentication authentication, RedirectAttributes redirect,
                                HttpServletRequest request) {
        String tenancyId = tenancy();
        try {
            // Finds the row by scanning the whole tenancy list, keeping the first row whose
            // principalId matches.
            User user = siteUsers.list(tenancyId).stream()
                    .filter(u -> u.principalId().equals(principalId)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no such user"));
            userAuthority.requireMayActOn(actor(authentication), tenancyId, user);
            User updated = user.withPasswordHash(passwordEncoder.encode(password));
            siteUsers.save(tenancyId, updated);
            AccountStateFilter.rebindIfSelf(request, updated);
            siteLog.audit(tenancyId, authentication.getName(), "user.password-reset",
                    user.username());
            redirect.addFlashAttribute("flash",
                    "Reset the password for '" + user.username() + "'.");
        } catch (ConsoleUserService.UserEditException e) {
            redirect.addFlashAttribute("error", error(e));
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__admin/users";
    }

    /**
     * Deletes a site-scoped user. Gated {@code DELETE_USERS}, and the actor must also be allowed
     * to act on THIS row ({@link SiteUserAuthority#mayActOn}).
     */
    @PostMapping("/{principalId}/delete")
    @PreAuthorize("@authz.may('DELETE_USERS')")
    public String delete(@PathVariable String principalId, Authentication authentication,
                         RedirectAttributes redirect) {
        String tenancyId = tenancy();
        // The lookup supplies both the authority target and the username for the audit; an unknown
        // id skips the authority check and falls through to a delete that reports false.
        Optional<User> target = siteUsers.findByPrincipalId(tenancyId, principalId);
        if (target.isPresent() && !userAuthority.mayActOn(actor(authentication), tenancyId,
                target.get())) {
            // A refused actor returns here, so the row is never deleted.
            redirect.addFlashAttribute("error", message("op.users.error.beyondAuthority", null));
            return "redirect:/__admin/users";
        }
        // Falls back to the raw principalId, which is used only in the audit entry.
        String username = target
                .map(User::username).orElse(principalId);
        // The store's boolean result decides whether an audit entry is written and which flash
        // kind is shown.
        boolean deleted = siteUsers.delete(tenancyId, principalId);
        if (deleted) {
            siteLog.audit(tenancyId, authentication.getName(), "user.deleted", username);
        }
        // The raw id is never echoed in the flash message.
        redirect.addFlashAttribute(deleted ? "flash" : "error",
                deleted ? "Deleted the user." : "No such user.");
        return "redirect:/__admin/users";
    }

    /**
     * Shared by every handler; throws 400 when no site is bound, so no store call ever runs with
     * an unset tenancy id.
     */
    private String tenancy() {
        return siteResolver.current()
                .orElseThrow(() -> new ResponseStatusException(
                        HttpStatus.BAD_REQUEST, "no bound tenancy"))
                .id();
    }

}
