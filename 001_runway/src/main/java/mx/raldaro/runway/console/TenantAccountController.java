/*
 * Serves the signed-in account's own page and its password and profile forms. Each request first
 * resolves the principal to its stored user row: masters come from the master store, everyone else
 * from the site user store of the currently bound tenancy. It also builds a save callback for that
 * store. The POST handlers wrap that callback so a change is also journalled into the bound site's
 * log, then pass the row, the form values and a bundle of password-check collaborators to
 * AccountSupport, which does the actual change.
 */
package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import mx.raldaro.runway.log.SiteLogService;
import mx.raldaro.runway.security.LoginAttemptGate;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.security.SiteUserStore;
import mx.raldaro.runway.security.TenantMasterStore;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Self-service for the SIGNED-IN account under {@code /__admin/account}: password
 * and profile changes.
 *
 * <p>The behaviour itself is shared through {@link AccountSupport}; this controller
 * only resolves the account row and where changes are saved and journalled.
 */
@Controller
public class TenantAccountController {

	private final TenantMasterStore masters;
	private final SiteUserStore siteUsers;
	private final SiteResolver siteResolver;
	private final PasswordEncoder passwordEncoder;
	private final SiteLogService siteLog;
	private final LoginAttemptGate loginGate;
	private final MessageSource messages;
	private final WrongPasswordCounter wrongPasswords;

	public TenantAccountController(
		TenantMasterStore masters,
		SiteUserStore siteUsers,
		SiteResolver siteResolver,
		PasswordEncoder passwordEncoder,
		SiteLogService siteLog,
		LoginAttemptGate loginGate,
		@org.springframework.beans.factory.annotation.Qualifier("operatorAwareMessageSource") MessageSource messages,
		WrongPasswordCounter wrongPasswords
	) {
		this.wrongPasswords = wrongPasswords;
		this.siteLog = siteLog;
		this.masters = masters;
		this.siteUsers = siteUsers;
		this.siteResolver = siteResolver;
		this.passwordEncoder = passwordEncoder;
		this.loginGate = loginGate;
		this.messages = messages;
	}

	@GetMapping("/__admin/account")
	public String form(Authentication authentication, Model model) {
		// Resolving the row here means a missing account fails the page with 403, and a non-master
		// with no bound tenancy fails it with 400, before any rendering.
		model.addAttribute("self", self(AccountSupport.principal(authentication)).user());
		// Same template as the other account pages; only the POST target differs.
		model.addAttribute("accountAction", "/__admin/account");
		model.addAttribute("contentTemplate", "operator/account");
		model.addAttribute("pageTitleKey", "op.account.title");
		return "operator/op-layout";
	}

	@PostMapping("/__admin/account")
	public String change(
		@RequestParam String currentPassword,
		@RequestParam String newPassword,
		@RequestParam String confirmPassword,
		Authentication authentication,
		RedirectAttributes redirect,
		HttpServletRequest request
	) {
		// The row is looked up again on every POST rather than taken from the session, so the
		// change applies to the stored account as it is now.
		Self self = self(AccountSupport.principal(authentication));
		return AccountSupport.changePassword(
			self.user(),
			currentPassword,
			newPassword,
			confirmPassword,
			checks(self),
			journaled(self, "account.password-changed"),
			redirect,
			request
		);
	}

	/** Updates display name and recovery email. */
	@PostMapping("/__admin/account/profile")
	public String profile(
		@RequestParam(required = false) String displayName,
		@RequestParam(required = false) String recoveryEmail,
		@RequestParam(required = false) String currentPassword,
		Authentication authentication,
		RedirectAttributes redirect,
		HttpServletRequest request
	) {
		Self self = self(AccountSupport.principal(authentication));
		return AccountSupport.changeProfile(
			self.user(), displayName, recoveryEmail, currentPassword,
			checks(self), journaled(self, "account.profile-changed"), redirect, request);
	}

	/** One place for the wrong-password audit trail, shared by both forms. */
	private AccountSupport.Checks checks(Self self) {
		// The site is looked up per call. When no site is bound, failed current-password checks
		// are still handled by AccountSupport, but the audit hook does nothing instead of writing
		// to a site log.
		String siteId = siteResolver.current().map(mx.raldaro.runway.site.Site::id).orElse(null);
		return new AccountSupport.Checks(
			passwordEncoder, loginGate, messages, "/__admin/account", "/login", wrongPasswords,
			siteId == null
				? ip -> { /* no bound site to journal against */ }
				: ip -> siteLog.audit(siteId, self.user().username(), "account.password-check-failed", "ip=" + ip));
	}

	// -- tenancy-bound rows ------------------------------------------------

	private record Self(User user, java.util.function.Consumer<User> save) {}

	private Self self(RunwayUserDetails principal) {
		// A master is searched in the full master list whatever site is bound, so the master
		// branch never needs a bound tenancy.
		if (principal.master()) {
			return new Self(byId(masters.list(), principal.principalId()), masters::save);
		}
		String tenancyId = siteResolver.current()
			.orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"))
			.id();
		// The save lambda captures the tenancy id found here, so the row is written back into the
		// same tenancy it was read from.
		return new Self(
			byId(siteUsers.list(tenancyId), principal.principalId()),
			user -> siteUsers.save(tenancyId, user)
		);
	}

	/** Saves the change and journals it into the bound site's activity log, when a site is bound. */
	private java.util.function.Consumer<User> journaled(Self self, String action) {
		String siteId = siteResolver.current().map(mx.raldaro.runway.site.Site::id).orElse(null);
		// For example, a master signed in with no bound site gets the bare save: the change is
		// stored but nothing is journalled.
		if (siteId == null) {
			// Without a bound site there is no site log to write to.
			return self.save();
		}
		// The save runs before the audit, so a save that throws leaves no log entry. The entry
		// uses the username of the row as read before the change and carries an empty detail
		// string.
		return user -> {
			self.save().accept(user);
			siteLog.audit(siteId, self.user().username(), action, "");
		};
	}

	private static User byId(List<User> candidates, String principalId) {
		// The first row with an equal principal id wins. If none matches, the request fails with
		// 403 "no account", which stops the form from acting on some other row.
		return candidates.stream()
			.filter(u -> u.principalId().equals(principalId))
			.findFirst()
			.orElseThrow(() -> new ResponseStatusException(HttpStatus.FORBIDDEN, "no account"));
	}
}
