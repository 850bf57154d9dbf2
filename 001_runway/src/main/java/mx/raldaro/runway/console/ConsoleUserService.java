package mx.raldaro.runway.console;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import mx.raldaro.runway.authz.AuthorizationAdminService;
import mx.raldaro.runway.security.AppUserStore;
import mx.raldaro.runway.security.RunwaySecurityProperties;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.security.SiteUserStore;
import mx.raldaro.runway.security.TenantMasterStore;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.stereotype.Service;

/**
 * Operator-signed profile editing, enabling/suspending and re-tiering of application users,
 * partner (site) users and tenant masters. The application superadmin named by
 * {@link RunwaySecurityProperties#getAppMasterId()} can neither be re-tiered nor suspended here.
 *
 * <p>Every validation failure is a {@link UserEditException} carrying a stable code the console
 * maps to a localized message ({@code op.appUsers.err.*}).
 */
@Service
public class ConsoleUserService {

    /** Display-name ceiling. */
    static final int MAX_DISPLAY_NAME = 128;

    /** Recovery-email ceiling. */
    static final int MAX_EMAIL = 254;

    /** One "@", no whitespace. */
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+");

    /** The application realm's access tiers. */
    private static final Set<String> APP_TIERS = Set.of("SYSTEMADMIN", "SYSTEMOPERATOR");

    /** The tenant realms' operator tiers. */
    private static final Set<String> SITE_TIERS = Set.of("ADMIN", "OPERATOR");

    private final AppUserStore appUsers;
    private final SiteUserStore siteUsers;
    private final RunwaySecurityProperties security;
    private final AuthorizationAdminService admin;
    private final TenantMasterStore masters;

    public ConsoleUserService(AppUserStore appUsers, SiteUserStore siteUsers, RunwaySecurityProperties security,
            AuthorizationAdminService admin, TenantMasterStore masters) {
        this.appUsers = Objects.requireNonNull(appUsers, "appUsers");
        this.siteUsers = Objects.requireNonNull(siteUsers, "siteUsers");
        this.security = Objects.requireNonNull(security, "security");
        this.admin = Objects.requireNonNull(admin, "admin");
        this.masters = Objects.requireNonNull(masters, "masters");
    }

    /** A rejected edit; {@link #code()} names the console's localized message. */
    public static final class UserEditException extends IllegalArgumentException {

        @java.io.Serial
        private static final long serialVersionUID = 1L;

        private final String code;

        UserEditException(String code, String message) {
            super(message);
            this.code = code;
        }

        /** The stable rejection code. */
        public String code() {
            return code;
        }
    }

    /**
     * Rewrite an application user's profile, and optionally re-tier them. The application
     * superadmin's tier cannot be changed, nor can an actor change their own tier.
     */
    public User updateAppUser(RunwayUserDetails actor, String principalId, String displayName,
            String email, String tier) {
        User target = appUsers.findByPrincipalId(principalId)
                .orElseThrow(() -> new UserEditException("noSuchUser", "no such user"));
        User updated = withProfile(target, displayName, email);
        // A blank tier means "keep the current tier"; a given tier is trimmed before it is
        // compared.
        String newTier = blank(tier) ? null : tier.trim();
        // Asking for a tier the user already holds is not a re-tier. It skips the pin, self and
        // grant checks, and only the profile is rewritten.
        if (newTier != null && !target.hasRole(newTier)) {
            // The pin is checked only on an actual tier change, so the superadmin's profile can
            // still be edited.
            if (isAppPin(principalId)) {
                throw new UserEditException("pinnedTier",
                        "the application superadmin's tier cannot be changed");
            }
            updated = withTier(updated, newTier, APP_TIERS, actor, null);
        }
        appUsers.save(updated);
        return updated;
    }

    /** Enable/suspend an application user. Suspending the application superadmin is refused. */
    public User setAppUserEnabled(RunwayUserDetails actor, String principalId, boolean enabled) {
        User target = appUsers.findByPrincipalId(principalId)
                .orElseThrow(() -> new UserEditException("noSuchUser", "no such user"));
        // Only suspending is refused for the pinned account; enabling it always passes this check.
        if (!enabled && isAppPin(principalId)) {
            throw new UserEditException("pinnedSuspend", "the application superadmin cannot be suspended");
        }
        // Rejects only self-suspension; re-enabling one's own account passes.
        requireNotSelf(actor, principalId, enabled);
        User updated = target.withEnabled(enabled);
        appUsers.save(updated);
        return updated;
    }

    /**
     * Rewrite a non-master partner user's profile, and optionally re-tier them on their tenancy.
     * Master and superadmin rows cannot be edited here.
     */
    public User updateSiteUser(RunwayUserDetails actor, String tenancyId, String principalId,
            String displayName, String email, String tier) {
        User target = siteUser(tenancyId, principalId);
        User updated = withProfile(target, displayName, email);
        String newTier = blank(tier) ? null : tier.trim();
        // No pin check here, because siteUser has already rejected SUPERADMIN and master rows.
        if (newTier != null && !target.hasRole(newTier)) {
            updated = withTier(updated, newTier, SITE_TIERS, actor, tenancyId);
        }
        siteUsers.save(tenancyId, updated);
        return updated;
    }

    /** Enable/suspend a non-master partner user. */
    public User setSiteUserEnabled(RunwayUserDetails actor, String tenancyId, String principalId,
            boolean enabled) {
        User target = siteUser(tenancyId, principalId);
        requireNotSelf(actor, principalId, enabled);
        User updated = target.withEnabled(enabled);
        siteUsers.save(tenancyId, updated);
        return updated;
    }

    /** Enable/suspend a tenant master. Suspending the application superadmin is refused. */
    public User setTenantMasterEnabled(RunwayUserDetails actor, String principalId, boolean enabled) {
        User target = masters.findByPrincipalId(principalId)
                .orElseThrow(() -> new UserEditException("noSuchUser", "no such user"));
        if (!enabled && isAppPin(principalId)) {
            throw new UserEditException("pinnedSuspend", "the application superadmin cannot be suspended");
        }
        requireNotSelf(actor, principalId, enabled);
        User updated = target.withEnabled(enabled);
        masters.save(updated);
        return updated;
    }

    private User siteUser(String tenancyId, String principalId) {
        User target = siteUsers.findByPrincipalId(tenancyId, principalId)
                .orElseThrow(() -> new UserEditException("noSuchUser", "no such user"));
        // Refuses masters, SUPERADMIN holders, and any row whose realm is not TENANT, even when it
        // was found in the tenancy's store.
        if (target.master() || target.hasRole("SUPERADMIN") || target.realm() != Realm.TENANT) {
            throw new UserEditException("protected", "this account cannot be edited here");
        }
        return target;
    }

    /** A blank display name falls back to the username; an over-long one is rejected. */
    static User withProfile(User target, String displayName, String email) {
        // The length is counted after trimming. For example, "  Ana " is stored as "Ana"; 128
        // characters pass and 129 are rejected.
        String name = blank(displayName) ? target.username() : displayName.trim();
        if (name.length() > MAX_DISPLAY_NAME) {
            throw new UserEditException("displayNameTooLong", "the display name is longer than "
                    + MAX_DISPLAY_NAME + " characters");
        }
        return target.withProfile(name, recoveryEmail(email));
    }

    /** Blank is allowed (clearing the address); anything else must look like an address. */
    static String recoveryEmail(String email) {
        // Null or blank becomes "", which clears the address. The length is counted after
        // trimming, so up to 254 characters are allowed.
        String mail = blank(email) ? "" : email.trim();
        if (!mail.isEmpty() && (mail.length() > MAX_EMAIL || !EMAIL.matcher(mail).matches())) {
            throw new UserEditException("invalidEmail", "'" + mail + "' is not a valid email address");
        }
        return mail;
    }

    /**
     * Swap the user's one tier within {@code realmTiers}: the actor must be allowed to revoke each
     * tier the user holds and to grant the new one. Self-re-tiering is refused outright.
     */
    private User withTier(User user, String newTier, Set<String> realmTiers,
            RunwayUserDetails actor, String tenancyId) {
        // An unknown tier is rejected before the self and grant checks run.
        if (!realmTiers.contains(newTier)) {
            throw new UserEditException("invalidTier", "invalid access tier '" + newTier + "'");
        }
        if (actor.principalId().equals(user.principalId())) {
            throw new UserEditException("selfTier", "you cannot change your own access tier");
        }
        Set<String> roles = new HashSet<>(user.roles());
        // The actor must be able to revoke every realm tier the user holds. A user carrying both
        // tiers needs both to be revocable.
        for (String old : realmTiers) {
            if (roles.contains(old) && !admin.mayGrantRole(actor, old, tenancyId)) {
                throw new UserEditException("tierNotAllowed", "not authorized to revoke the '" + old + "' tier");
            }
        }
        if (!admin.mayGrantRole(actor, newTier, tenancyId)) {
            throw new UserEditException("tierNotAllowed", "not authorized to grant the '" + newTier + "' tier");
        }
        // All realm tiers are dropped before the new one is added, so the user ends with exactly
        // one tier. Roles outside the realm's tiers are kept.
        roles.removeAll(realmTiers);
        roles.add(newTier);
        return user.withRoles(roles);
    }

    private static void requireNotSelf(RunwayUserDetails actor, String principalId, boolean enabling) {
        if (!enabling && actor.principalId().equals(principalId)) {
            throw new UserEditException("selfSuspend", "you cannot suspend your own account");
        }
    }

    /**
     * An unset or blank app master id pins nobody.
     */
    private boolean isAppPin(String principalId) {
        String pin = security.getAppMasterId();
        return pin != null && !pin.isBlank() && pin.equals(principalId);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /** The user's access tier in their realm's terms, or "" if they carry none. */
    static String tierOf(User user) {
        Set<String> tiers = user.realm() == Realm.APPLICATION ? APP_TIERS : SITE_TIERS;
        // Only roles in the realm's tier set count; the result is "" when the user carries none.
        return user.roles().stream().filter(tiers::contains).findFirst().orElse("");
    }
}
