package mx.raldaro.runway.console;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.security.TenantMasterStore;
import mx.raldaro.runway.security.TenantProvisioning;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.security.UsernameTakenException;
import mx.raldaro.runway.site.SiteStore;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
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
 * The application admin's tenant-superadmin maintenance surface ({@code /__app/masters}).
 *
 * <p>Manages the {@link TenantMasterStore}. Every mutation is gated by {@link PlatformAuthority#require} and
 * audited. {@link #delete(String, Authentication, RedirectAttributes)} and {@link #unassign} refuse to leave a
 * tenancy without a superadmin.</p>
 */
@Controller
@RequestMapping("/__app/masters")
public class SiteMastersController {

    private final TenantMasterStore masters;
    private final TenantProvisioning provisioning;
    private final SiteStore sites;
    private final PasswordEncoder passwordEncoder;
    private final PlatformAuthority platformAuthority;
    private final AppActivityLog activity;
    private final ConsoleUserService userService;
    private final MessageSource messages;

    public SiteMastersController(TenantMasterStore masters, TenantProvisioning provisioning, SiteStore sites,
                             PasswordEncoder passwordEncoder, PlatformAuthority platformAuthority,
                             AppActivityLog activity, ConsoleUserService userService,
                             @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.masters = masters;
        this.provisioning = provisioning;
        this.sites = sites;
        this.passwordEncoder = passwordEncoder;
        this.platformAuthority = platformAuthority;
        this.activity = activity;
        this.userService = userService;
        this.messages = messages;
    }

    /** Lists every tenant superadmin. */
    @GetMapping
    public String list(Model model) {
        model.addAttribute("masters", masters.list());
        model.addAttribute("contentTemplate", "operator/app/masters");
        model.addAttribute("pageTitleKey", "op.masters.title");
        return "operator/op-layout";
    }

    /** Creates a tenant superadmin assigned to one site. */
    @PostMapping("/create")
    public String create(@RequestParam String username, @RequestParam String password,
                         @RequestParam(required = false) String displayName,
                         @RequestParam(required = false) String email,
                         @RequestParam String siteId,
                         Authentication authentication, RedirectAttributes redirect) {
        // The authority check sits outside the try, so a refusal propagates instead of becoming an
        // error flash.
        platformAuthority.require(authentication);
        try {
            // siteId is trimmed once here. username is trimmed at each use, so the stored name,
            // the audit entry and the flash agree.
            String site = siteId.trim();
            // A tenant superadmin belongs to an existing tenancy.
            requireExistingTenancy(site);
            // A fresh random UUID becomes the principal id, and only the encoded password is
            // passed on. A blank display name falls back to the trimmed username.
            provisioning.provisionMaster(UUID.randomUUID().toString(), username.trim(),
                    passwordEncoder.encode(password), site,
                    displayName != null && !displayName.isBlank() ? displayName.trim() : username.trim(),
                    ConsoleUserService.recoveryEmail(email));
            // The audit entry and success flash happen only after provisioning returns; any
            // failure skips both.
            activity.record(authentication.getName(), "master.created", username.trim() + " @ " + site);
            redirect.addFlashAttribute("flash", "Created tenant superadmin '" + username.trim() + "'.");
        } catch (UsernameTakenException e) {
            redirect.addFlashAttribute("error", usernameTaken(e));
        } catch (RuntimeException e) {
            // Any other runtime failure, including the no-such-tenancy refusal, is shown as its
            // raw message.
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__app/masters";
    }

    /** Resets a tenant superadmin's password. */
    @PostMapping("/reset-password")
    public String resetPassword(@RequestParam String principalId, @RequestParam String password,
                                Authentication authentication, RedirectAttributes redirect) {
        // No site applies, so the audit detail is the username alone.
        return mutate(authentication, redirect, principalId,
                master -> masters.save(master.withPasswordHash(passwordEncoder.encode(password))),
                "Password reset.", "master.password-reset", null);
    }

    /**
     * Edits a tenant superadmin's display name and recovery email via
     * {@link ConsoleUserService#withProfile}.
     */
    @PostMapping("/{principalId}/edit")
    public String edit(@PathVariable String principalId,
                       @RequestParam(required = false) String displayName,
                       @RequestParam(required = false) String email,
                       Authentication authentication, RedirectAttributes redirect) {
        return mutate(authentication, redirect, principalId,
                master -> masters.save(ConsoleUserService.withProfile(master, displayName, email)),
                "Saved the superadmin's details.", "master.edited", null);
    }

    /** Assigns a site to a tenant superadmin (no duplicates). */
    @PostMapping("/assign")
    public String assign(@RequestParam String principalId, @RequestParam String siteId,
                         Authentication authentication, RedirectAttributes redirect) {
        return mutate(authentication, redirect, principalId, master -> {
            // Assigning to a non-existent tenancy is refused rather than hidden behind a success flash.
            String site = siteId.trim();
            requireExistingTenancy(site);
            // addSite skips a site already held. Assigning it again saves an unchanged list and
            // still audits and flashes success.
            masters.save(withSites(master, addSite(master, site)));
        }, "Assigned to '" + siteId.trim() + "'.", "master.assigned", siteId.trim());
    }

    /** Resumes a suspended tenant superadmin via {@link ConsoleUserService}. */
    @PostMapping("/{principalId}/resume")
    public String resume(@PathVariable String principalId, Authentication authentication,
                         RedirectAttributes redirect) {
        return setEnabled(principalId, true, authentication, redirect);
    }

    /** Suspends a tenant superadmin via {@link ConsoleUserService}. */
    @PostMapping("/{principalId}/suspend")
    public String suspend(@PathVariable String principalId, Authentication authentication,
                          RedirectAttributes redirect) {
        return setEnabled(principalId, false, authentication, redirect);
    }

    /**
     * The shared suspend/resume path. A refusal from {@link ConsoleUserService} surfaces as the console's own
     * {@code op.users.error.*} message; success is flashed and audited as {@code master.suspended} or
     * {@code master.resumed}.
     */
    private String setEnabled(String principalId, boolean enabled, Authentication authentication,
                              RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        try {
            // The acting principal is passed along with the target, so the service can apply its
            // own refusals.
            User updated = userService.setTenantMasterEnabled(AccountSupport.principal(authentication),
                    principalId, enabled);
            activity.record(authentication.getName(), enabled ? "master.resumed" : "master.suspended",
                    updated.username());
            redirect.addFlashAttribute("flash", messages.getMessage(
                    enabled ? "op.masters.resumed" : "op.masters.suspended",
                    new Object[]{updated.username()}, LocaleContextHolder.getLocale()));
        } catch (ConsoleUserService.UserEditException e) {
            // The message key is "op.users.error." plus the exception's code, falling back to the
            // exception's own message.
            redirect.addFlashAttribute("error", messages.getMessage("op.users.error." + e.code(), null,
                    e.getMessage(), LocaleContextHolder.getLocale()));
        } catch (IllegalStateException | UncheckedIOException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__app/masters";
    }

    /**
     * Deletes a tenant superadmin. Refused when, for any site in {@link User#sites()}, no other superadmin
     * covers it; a refusal from the store surfaces as the error flash.
     */
    @PostMapping("/{principalId}/delete")
    public String delete(@PathVariable String principalId, Authentication authentication, RedirectAttributes redirect) {
        platformAuthority.require(authentication);
        try {
            // The master is found by scanning the full list. An unknown id flashes an error and
            // records no audit entry.
            User master = masters.list().stream()
                    .filter(m -> m.principalId().equals(principalId)).findFirst().orElse(null);
            if (master == null) {
                redirect.addFlashAttribute("error", "No such user.");
                return "redirect:/__app/masters";
            }
            // Every assigned site is checked before anything is deleted, so one refusal leaves the
            // master in place. A master with no sites is deleted without a check.
            for (String siteId : master.sites()) {
                requireNotSoleSuperadmin(master, siteId);
            }
            masters.delete(principalId);
            // The delete is audited only after the store accepts it.
            activity.record(authentication.getName(), "master.deleted", master.username());
            redirect.addFlashAttribute("flash", "Deleted the superadmin.");
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__app/masters";
    }

    /**
     * Unassigns a site from a tenant superadmin. Refused when it is the last superadmin of that site.
     */
    @PostMapping("/unassign")
    public String unassign(@RequestParam String principalId, @RequestParam String siteId,
                           Authentication authentication, RedirectAttributes redirect) {
        return mutate(authentication, redirect, principalId, master -> {
            // This is checked before the save, so a refusal leaves the site list unchanged.
            requireNotSoleSuperadmin(master, siteId.trim());
            masters.save(withSites(master, removeSite(master, siteId.trim())));
        }, "Unassigned from '" + siteId.trim() + "'.", "master.unassigned", siteId.trim());
    }

    /** Refuses when {@code master} is the sole superadmin assigned to {@code siteId}. */
    private void requireNotSoleSuperadmin(User master, String siteId) {
        // The master itself is excluded by principal id, so only a different superadmin counts as
        // cover.
        boolean anotherCovers = masters.assignedTo(siteId).stream()
                .anyMatch(other -> !other.principalId().equals(master.principalId()));
        if (!anotherCovers) {
            throw new IllegalArgumentException(
                    "'" + master.username() + "' is the only superadmin of '" + siteId + "'; assign another first");
        }
    }

    /** Refuses a tenancy the site store does not know. */
    private void requireExistingTenancy(String siteId) {
        if (!sites.exists(siteId)) {
            throw new IllegalArgumentException("no such tenancy: '" + siteId + "'");
        }
    }

    /** Shared gate-find-mutate-audit-flash path. */
    private String mutate(Authentication authentication, RedirectAttributes redirect, String principalId,
                          Consumer<User> action, String success, String auditAction,
                          String auditSite) {
        platformAuthority.require(authentication);
        try {
            User master = masters.list().stream()
                    .filter(m -> m.principalId().equals(principalId))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no such tenant superadmin"));
            // If the action throws, nothing is audited and no success flash is set.
            action.accept(master);
            activity.record(authentication.getName(), auditAction,
                    auditSite == null ? master.username() : master.username() + " @ " + auditSite);
            redirect.addFlashAttribute("flash", success);
        } catch (UsernameTakenException e) {
            redirect.addFlashAttribute("error", usernameTaken(e));
        } catch (RuntimeException e) {
            redirect.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/__app/masters";
    }

    /** The localized message for a collided username, falling back to the exception's message. */
    private String usernameTaken(UsernameTakenException e) {
        return messages.getMessage("op.masters.error.usernameTaken", new Object[]{e.username()},
                e.getMessage(), LocaleContextHolder.getLocale());
    }

    /** Returns a copy of the master's site list with {@code site} added, without duplicates — for assign. */
    private static List<String> addSite(User master, String site) {
        // This works on a copy, so the fetched User's list is not changed.
        List<String> sites = new ArrayList<>(master.sites());
        if (!sites.contains(site)) {
            sites.add(site);
        }
        return sites;
    }

    /** Returns a copy of the master's site list with {@code site} removed — for unassign. */
    private static List<String> removeSite(User master, String site) {
        List<String> sites = new ArrayList<>(master.sites());
        // remove(Object) drops the first match only. A site not in the list leaves the list
        // unchanged, and the caller still saves and flashes success.
        sites.remove(site);
        return sites;
    }

    private static User withSites(User master, List<String> sites) {
        // This rebuilds the User with only the sites replaced. The argument order must follow the
        // User constructor, or fields get swapped.
        return new User(master.principalId(), master.username(), master.passwordHash(), master.displayName(), master.recoveryEmail(),
                master.enabled(), master.master(), master.realm(), master.roles(), sites);
    }
}
