/*
 * Serves the application-realm users page and its form posts. The GET handler fills the shared
 * operator layout with the user list, the master id, the caller's own principal id and the names
 * of the assignable custom roles. Every POST first calls platformAuthority.require and then
 * changes state through AppUserStore, ConsoleUserService or AuthorizationAdminService. On success
 * it records an AppActivityLog entry, and in every case it redirects back to /__app/users. Results
 * reach the page as a one-shot "flash" or "error" attribute, so a caught failure becomes a message
 * instead of an error response. Create saves the user before granting roles and deletes it again
 * if any grant fails.
 */
package mx.raldaro.runway.console;

import java.util.List;
import java.util.Set;

import mx.raldaro.runway.authz.Role;
import mx.raldaro.runway.authz.RoleStore;
import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.security.AppUserStore;
import mx.raldaro.runway.security.RunwaySecurityProperties;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.security.UsernameTakenException;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Users page of the <em>application realm</em>: list, create, edit, suspend,
 * resume, reset the password of and delete application operators.
 *
 * <p>Editing and suspending delegate to {@link ConsoleUserService}. The page is
 * built from the {@link AppUserStore}; the application superadmin cannot be
 * deleted.
 */
@Controller
@RequestMapping("/__app/users")
public class AppUsersController {

    private final AppUserStore users;
    private final PasswordEncoder passwordEncoder;
    private final RunwaySecurityProperties security;
    private final PlatformAuthority platformAuthority;
    private final AppActivityLog activity;
    // Custom roles are assignable from the Create form.
    private final RoleStore roleStore;
    /**
     * Grants and revokes custom roles for a newly created user; every call in this controller
     * passes null as the second argument.
     */
    private final mx.raldaro.runway.authz.AuthorizationAdminService admin;
    /**
     * Performs the edit and enable/disable changes; this controller only audits the returned user
     * and reports the result.
     */
    private final ConsoleUserService userService;
    private final MessageSource messages;

    public AppUsersController(AppUserStore users,
                              PasswordEncoder passwordEncoder,
                              RunwaySecurityProperties security,
                              PlatformAuthority platformAuthority,
                              AppActivityLog activity,
                              RoleStore roleStore,
                              mx.raldaro.runway.authz.AuthorizationAdminService admin,
                              ConsoleUserService userService,
                              @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.users = users;
        this.passwordEncoder = passwordEncoder;
        this.security = security;
        this.platformAuthority = platformAuthority;
        this.activity = activity;
        this.roleStore = roleStore;
        this.admin = admin;
        this.userService = userService;
        this.messages = messages;
    }

    @GetMapping
    public String list(Model model,
                       org.springframework.security.core.Authentication authentication) {
        model.addAttribute("users", users.list());
        // The same id that delete refuses, exposed next to the list.
        model.addAttribute("masterId", security.getAppMasterId());
        // The signed-in operator's own principal id, or empty when there is none.
        model.addAttribute("selfId", authentication != null
                && authentication.getPrincipal() instanceof RunwayUserDetails d
                ? d.principalId()
                : "");
        // Custom (site-less) roles for the per-user assignment.
        model.addAttribute("customRoles",
                roleStore.appRoleList().stream().map(Role::name).toList());
        // The page renders inside operator/op-layout, which is given the inner template name and
        // the title key as model attributes.
        model.addAttribute("contentTemplate", "operator/app/users");
        model.addAttribute("pageTitleKey", "op.users.title");
        return "operator/op-layout";
    }

    @PostMapping("/create")
    public String create(@RequestParam String username,
                         @RequestParam String password,
                         @RequestParam(required = false) String displayName,
                         @RequestParam(required = false) String email,
                         @RequestParam String tier,
                         @RequestParam(name = "roles", required = false) java.util.List<String> roles,
                         org.springframework.security.core.Authentication authentication,
                         RedirectAttributes redirect) {
        // Runs before the try block, so anything it throws is not turned into an error flash and
        // leaves the handler.
        platformAuthority.require(authentication);
        try {
            // Only these two exact tier strings are accepted; any other value, including a
            // lowercase spelling, fails before roles are checked or anything is saved.
            if (!"SYSTEMADMIN".equals(tier) && !"SYSTEMOPERATOR".equals(tier)) {
                throw new IllegalArgumentException("invalid access tier '" + tier + "'");
            }
            // Validate each requested role BEFORE persisting anything -- only a
            // real site-less custom role.
            Set<String> customNames = roleStore.appRoleList().stream()
                    .map(Role::name).collect(java.util.stream.Collectors.toSet());
            java.util.List<String> requested = new java.util.ArrayList<>();
            if (roles != null) {
                for (String r : roles) {
                    // Null, blank and repeated names are skipped silently, so roles [ops, "", ops]
                    // gives requested [ops]. An unknown name aborts the whole request before the
                    // user exists.
                    if (r == null || r.isBlank() || requested.contains(r)) {
                        continue;
                    }
                    if (!customNames.contains(r)) {
                        throw new IllegalArgumentException("no such custom role '" + r + "'");
                    }
                    requested.add(r);
                }
            }

            // A single explicit tier authority.
            String newId = java.util.UUID.randomUUID().toString();
            // The username is trimmed, displayName falls back to that trimmed name and email to
            // empty through orBlank, and Set.of(tier) gives exactly one tier authority. Only the
            // encoder's hash of the password is stored.
            users.save(new User(newId, username.trim(), passwordEncoder.encode(password),
                    orBlank(displayName, username.trim()), orBlank(email, ""), true, false,
                    Realm.APPLICATION, Set.of(tier), List.of()));

            // Grant the requested custom roles. A grant that fails ROLLS BACK the
            // whole user ("create with roles" is one action, not two half-steps).
            var actor = actor(authentication);
            // Records only successful grants, so a later failure revokes exactly those and no
            // others.
            java.util.List<String> assigned = new java.util.ArrayList<>();
            for (String r : requested) {
                try {
                    admin.assignRole(actor, null, newId, r);
                    assigned.add(r);
                } catch (RuntimeException ex) {
                    for (String done : assigned) {
                        try {
                            admin.revokeRole(actor, null, newId, done);
                        } catch (RuntimeException ignore) {
                            // best effort; the user is being deleted regardless
                        }
                    }
                    // Deletion follows the revokes, and the IllegalArgumentException thrown next
                    // reaches the outer catch as an error flash such as "could not assign role
                    // 'ops': ...".
                    users.delete(newId);
                    throw new IllegalArgumentException(
                            "could not assign role '" + r + "': " + ex.getMessage());
                }
            }
            // Reached only when every grant succeeded, so a rolled-back create leaves no audit
            // entry; the detail reads like "op1 (SYSTEMOPERATOR)".
            activity.record(authentication.getName(), "appuser.created",
                    username.trim() + " (" + tier + ")");
            redirect.addFlashAttribute("flash", "Created application user '" + username.trim()
                    + "'" + (requested.isEmpty() ? "."
                            : " with role(s): " + String.join(", ", requested) + "."));
        } catch (UsernameTakenException e) {
            // Handled before the generic case so a duplicate name shows the localized
            // op.users.error.usernameTaken text, with the name as its argument.
            redirect.addFlashAttribute("error", message("op.users.error.usernameTaken", e.username()));
        } catch (RuntimeException e) {
            // Every other runtime failure, including the tier, role and grant errors thrown above,
            // shows its raw message.
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__app/users";
    }

    /** The actor as a strategy-consumable principal; rejected with 403 when the
     * principal is not from this realm. */
    private mx.raldaro.runway.security.RunwayUserDetails actor(
            org.springframework.security.core.Authentication authentication) {
        // Accepts only a RunwayUserDetails principal, and anything else ends in a 403
        // ResponseStatusException. That is a RuntimeException, so create turns it into an error
        // flash, while edit and setEnabled do not catch it and the 403 reaches the client.
        if (authentication != null
                && authentication.getPrincipal()
                instanceof mx.raldaro.runway.security.RunwayUserDetails d) {
            return d;
        }
        throw new org.springframework.web.server.ResponseStatusException(
                org.springframework.http.HttpStatus.FORBIDDEN, "not authenticated in this realm");
    }

    @PostMapping("/{principalId}/edit")
    public String edit(@PathVariable String principalId,
                       @RequestParam(required = false) String displayName,
                       @RequestParam(required = false) String email,
                       @RequestParam(required = false) String tier,
                       org.springframework.security.core.Authentication authentication,
                       RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        try {
            // Null form fields are passed through unchanged, and updateAppUser decides what they
            // mean.
            var edited = userService.updateAppUser(actor(authentication),
                    principalId, displayName, email, tier);
            // A TreeSet sorts the roles so the audit text is stable; {ops, SYSTEMADMIN} becomes
            // "SYSTEMADMIN,ops" because uppercase letters sort before lowercase.
            activity.record(authentication.getName(), "appuser.updated",
                    edited.username() + " (" + String.join(",",
                            new java.util.TreeSet<>(edited.roles())) + ")");
            redirect.addFlashAttribute("flash",
                    message("op.users.edit.saved", edited.username()));
        } catch (ConsoleUserService.UserEditException e) {
            // Domain rejections get a message localized by their code. IllegalStateException and
            // UncheckedIOException show raw text, and any other exception leaves the handler.
            redirect.addFlashAttribute("error", error(e));
        } catch (IllegalStateException | java.io.UncheckedIOException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__app/users";
    }

    @PostMapping("/{principalId}/suspend")
    public String suspend(@PathVariable String principalId,
                          org.springframework.security.core.Authentication authentication,
                          RedirectAttributes redirect) {
        // Suspend and resume differ only in the flag passed to setEnabled.
        return setEnabled(principalId, false, authentication, redirect);
    }

    @PostMapping("/{principalId}/resume")
    public String resume(@PathVariable String principalId,
                         org.springframework.security.core.Authentication authentication,
                         RedirectAttributes redirect) {
        return setEnabled(principalId, true, authentication, redirect);
    }

    private String setEnabled(String principalId, boolean enabled,
                              org.springframework.security.core.Authentication authentication,
                              RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        try {
            // The flag selects both the audit action and the message key: false records
            // appuser.suspended and shows op.users.suspended.
            var edited = userService.setAppUserEnabled(actor(authentication),
                    principalId, enabled);
            activity.record(authentication.getName(),
                    enabled ? "appuser.resumed" : "appuser.suspended", edited.username());
            redirect.addFlashAttribute("flash",
                    message(enabled ? "op.users.resumed" : "op.users.suspended",
                            edited.username()));
        } catch (ConsoleUserService.UserEditException e) {
            redirect.addFlashAttribute("error", error(e));
        } catch (IllegalStateException | java.io.UncheckedIOException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__app/users";
    }

    private String message(String key, Object arg) {
        // Passing the key as the default message means a missing translation shows the raw key
        // instead of throwing; the locale comes from the current request context.
        return messages.getMessage(key, new Object[]{ arg }, key,
                org.springframework.context.i18n.LocaleContextHolder.getLocale());
    }

    private String error(ConsoleUserService.UserEditException e) {
        // Builds the key from the exception's code, so code x looks up op.users.error.x, and falls
        // back to the exception's own message when there is no translation.
        return messages.getMessage("op.users.error." + e.code(), null, e.getMessage(),
                org.springframework.context.i18n.LocaleContextHolder.getLocale());
    }

    /** Resets an application-realm user's password. Subject is a request parameter. */
    @PostMapping("/reset-password")
    public String resetPassword(@RequestParam String principalId,
                                @RequestParam String password,
                                org.springframework.security.core.Authentication authentication,
                                RedirectAttributes redirect,
                                jakarta.servlet.http.HttpServletRequest request) {
        platformAuthority.require(authentication);
        try {
            // An unknown id throws IllegalArgumentException, which the catch below turns into the
            // "no such user" error flash.
            var user = users.findByPrincipalId(principalId)
                    .orElseThrow(() -> new IllegalArgumentException("no such user"));
            // Only the password hash of the stored record is replaced.
            var reset = user.withPasswordHash(passwordEncoder.encode(password));
            users.save(reset);
            // Called after the save, so it receives the updated record along with the current
            // request.
            mx.raldaro.runway.security.AccountStateFilter.rebindIfSelf(request, reset);
            activity.record(authentication.getName(), "appuser.password-reset", user.username());
            redirect.addFlashAttribute("flash", "Reset the password for '" + user.username() + "'.");
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__app/users";
    }

    @PostMapping("/{principalId}/delete")
    public String delete(@PathVariable String principalId,
                         org.springframework.security.core.Authentication authentication,
                         RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        // Checked before any lookup, so the master id is refused even when no such record exists
        // in the store.
        if (principalId.equals(security.getAppMasterId())) {
            redirect.addFlashAttribute("error", "The application superadmin cannot be deleted.");
            return "redirect:/__app/users";
        }
        try {
            // Audit by username; the path carries the principalId.
            String username = users.findByPrincipalId(principalId)
                    .map(User::username).orElse(principalId);
            boolean deleted = users.delete(principalId);
            // Only a true result is audited; false produces the "No such user." error instead.
            if (deleted) {
                activity.record(authentication.getName(), "appuser.deleted",
                        username + " (id " + principalId + ")");
            }
            redirect.addFlashAttribute(deleted ? "flash" : "error",
                    deleted ? "Deleted the user." : "No such user.");
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__app/users";
    }

    private static String orBlank(String value, String fallback) {
        // Null or blank returns the fallback unchanged, and anything else is trimmed, so "  x "
        // becomes "x".
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
