package mx.raldaro.runway.console;

import java.util.Objects;
import java.util.Set;

import mx.raldaro.runway.authz.AuthorizationService;
import mx.raldaro.runway.authz.Permissions;
import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.stereotype.Component;

/**
 * The site-management authorization seam — the rules for what a site user may do to
 * which other site users of a tenancy.
 */
@Component
public class SiteUserAuthority {

    private final AuthorizationService authorization;

    public SiteUserAuthority(AuthorizationService authorization) {
        // Fails at construction rather than on the first authorization check.
        this.authorization = Objects.requireNonNull(authorization, "authorization");
    }

    /** Manage tenant users of {@code tenancyId} — the holder has access to
     *  {@link Permissions#MANAGE_USERS}. Does not imply {@link Permissions#DELETE_USERS}. */
    public boolean mayManage(RunwayUserDetails actor, String tenancyId) {
        // A null actor is refused without consulting the authorization service.
        return actor != null && authorization.mayAccess(actor, Permissions.MANAGE_USERS, tenancyId);
    }

    /** Delete tenant users of {@code tenancyId} — the holder has access to
     *  {@link Permissions#DELETE_USERS}. */
    public boolean mayDelete(RunwayUserDetails actor, String tenancyId) {
        return actor != null && authorization.mayAccess(actor, Permissions.DELETE_USERS, tenancyId);
    }

    /**
     * The site-admin tier of {@code tenancyId}: the master account or a wildcard holder there.
     */
    public boolean isSiteAdmin(RunwayUserDetails actor, String tenancyId) {
        return actor != null && (authorization.isMaster(actor, tenancyId)
                || authorization.isWildcard(actor, tenancyId));
    }

    /**
     * {@code actor} may act on the tenant user {@code target} of {@code tenancyId} only if the
     * target's effective permissions sit within the actor's. The site-admin tier may act on
     * anyone; a master or wildcard target is beyond any lesser actor's reach.
     */
    public boolean mayActOn(RunwayUserDetails actor, String tenancyId, User target) {
        // Null actors, null targets and users outside the tenant realm are refused before any
        // permission lookup.
        if (actor == null || target == null || target.realm() != Realm.TENANT) {
            return false;
        }
        // The site-admin tier is exempt from the comparison.
        if (isSiteAdmin(actor, tenancyId)) {
            // This includes acting on another master or wildcard holder of the same tenancy.
            return true;
        }
        // The target is wrapped as user details so the same per-tenancy checks can be asked about
        // it.
        RunwayUserDetails subject = new RunwayUserDetails(target);
        // Only the site-admin tier may act on a master or wildcard target.
        if (target.master()
                || authorization.isWildcard(subject, tenancyId)
                || authorization.isMaster(subject, tenancyId)) {
            return false;
        }
        // This is a subset test. A target with exactly the actor's permissions, or with none, is
        // within reach.
        Set<String> mine = authorization.effectivePermissionKeys(actor, tenancyId);
        return mine.containsAll(authorization.effectivePermissionKeys(subject, tenancyId));
    }

    /** Throwing form of {@link #mayActOn} for write paths. */
    public void requireMayActOn(RunwayUserDetails actor, String tenancyId, User target) {
        if (!mayActOn(actor, tenancyId, target)) {
            // The "beyondAuthority" code travels with the exception alongside its English text.
            throw new ConsoleUserService.UserEditException("beyondAuthority",
                    "this account holds more than you do — only the site's administrators can change it");
        }
    }
}
