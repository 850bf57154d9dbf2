package mx.raldaro.runway.console;

import mx.raldaro.runway.security.RunwayUserDetails;
import mx.raldaro.runway.spi.model.Realm;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Exposes the platform-admin predicate on every console page as {@code platformAdmin},
 * using the same {@link PlatformAuthority} check that guards the endpoints.
 */
@ControllerAdvice(basePackages = "mx.raldaro.runway.console")
public class PlatformAdminModelAdvice {

    private final PlatformAuthority platformAuthority;

    public PlatformAdminModelAdvice(PlatformAuthority platformAuthority) {
        this.platformAuthority = platformAuthority;
    }

    /**
     * Applies only to controllers in the console package. The realm check runs first, so tenant
     * principals never reach the authorization lookup.
     */
    @ModelAttribute("platformAdmin")
    public boolean platformAdmin(Authentication authentication) {
        // Only application-realm principals can be platform admins.
        return authentication != null && authentication.getPrincipal() instanceof RunwayUserDetails user
                && user.realm() == Realm.APPLICATION && platformAuthority.isPlatformAdmin(authentication);
    }
}
