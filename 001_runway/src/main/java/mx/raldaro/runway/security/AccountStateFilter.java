package mx.raldaro.runway.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Re-checks the live user record on every request, so a disable, delete, or password reset ends the
 * session on its next request rather than at cookie expiry.
 *
 * <p>An identity that vanished, was disabled, or had its password changed no longer matches the
 * session: the holder is cleared and the empty context is saved, so the filters downstream treat the
 * caller as anonymous. A matching, enabled record that differs from the session's copy in any other
 * way rebuilds the context from it (narrowing authorities after a mid-session role change, for
 * instance), and the rebuilt context is saved to the session right away.
 */
public final class AccountStateFilter extends OncePerRequestFilter {

    /** Request attribute under which this filter publishes its save-the-context hook. */
    static final String REBINDER_ATTRIBUTE = AccountStateFilter.class.getName() + ".rebinder";

    /**
     * Looks up the live record for a session's principal. An empty result, or a record from
     * another realm, ends the session.
     */
    private final Function<RunwayUserDetails, Optional<User>> currentRecord;
    private final SecurityContextRepository contextRepository;
    /**
     * Captured once at construction. The static helpers below re-read the strategy on every call
     * instead.
     */
    private final SecurityContextHolderStrategy holder =
            SecurityContextHolder.getContextHolderStrategy();

    public AccountStateFilter(
            Function<RunwayUserDetails, Optional<User>> currentRecord,
            SecurityContextRepository contextRepository) {
        this.currentRecord = Objects.requireNonNull(currentRecord, "currentRecord");
        this.contextRepository = Objects.requireNonNull(contextRepository, "contextRepository");
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain chain) throws ServletException, IOException {
        // Published before any check and for every request, anonymous ones included, so code
        // further down the chain can call rebindIfSelf or signOutIfSelf. The hook closes over this
        // request and response, so its save lands in this request's session.
        request.setAttribute(REBINDER_ATTRIBUTE,
                (SessionRebinder) context -> contextRepository.saveContext(context, request, response));
        Authentication authentication = holder.getContext().getAuthentication();
        // Only sessions whose principal is a RunwayUserDetails are re-checked; any other
        // authentication passes through unchanged.
        if (authentication != null && authentication.getPrincipal() instanceof RunwayUserDetails principal) {
            // A record from another realm counts as gone; a password hash that no longer matches the
            // session's copy means the password was changed since sign-in.
            Optional<User> current = currentRecord.apply(principal)
                    .filter(user -> user.realm() == principal.realm());
            if (current.isEmpty() || !current.get().enabled()
                    || !current.get().passwordHash().equals(principal.user().passwordHash())) {
                // The empty context is both installed and saved. Installing it makes the rest of
                // this request anonymous; saving it stops the next request from reloading the old
                // context from the session.
                SecurityContext empty = holder.createEmptyContext();
                holder.setContext(empty);
                contextRepository.saveContext(empty, request, response);
            } else if (!current.get().equals(principal.user())) {
                SecurityContext context = rebuilt(authentication, current.get());
                holder.setContext(context);
                contextRepository.saveContext(context, request, response);
            }
        }
        // The chain always continues: a cleared session is not rejected here, and the
        // authorization rules downstream decide what an anonymous caller may reach.
        chain.doFilter(request, response);
    }

    /**
     * Rebinds the signed-in session to an updated copy of its own record and saves it through the
     * hook this filter published on the request.
     *
     * @return false when nobody is signed in, the record belongs to another user or realm, or no
     *         hook was published for this request
     */
    public static boolean rebindIfSelf(HttpServletRequest request, User updated) {
        SecurityContextHolderStrategy strategy = SecurityContextHolder.getContextHolderStrategy();
        Authentication authentication = strategy.getContext().getAuthentication();
        // The hook is absent when this filter did not run for the request, and then nothing is
        // changed.
        if (updated == null || authentication == null
                || !(authentication.getPrincipal() instanceof RunwayUserDetails principal)
                || !principal.principalId().equals(updated.principalId())
                || principal.realm() != updated.realm()
                || !(request.getAttribute(REBINDER_ATTRIBUTE) instanceof SessionRebinder rebinder)) {
            return false;
        }
        // The holder is replaced before the save, so the rest of this request already sees the new
        // authorities.
        SecurityContext context = rebuilt(authentication, updated);
        strategy.setContext(context);
        rebinder.rebind(context);
        return true;
    }

    /**
     * Ends the signed-in session when the given record is the signed-in user's own, saving an empty
     * context through the hook this filter published on the request.
     *
     * @return false when nobody is signed in, the record belongs to another user or realm, or no
     *         hook was published for this request
     */
    public static boolean signOutIfSelf(HttpServletRequest request, User self) {
        SecurityContextHolderStrategy strategy = SecurityContextHolder.getContextHolderStrategy();
        Authentication authentication = strategy.getContext().getAuthentication();
        if (self == null || authentication == null
                || !(authentication.getPrincipal() instanceof RunwayUserDetails principal)
                || !principal.principalId().equals(self.principalId())
                || principal.realm() != self.realm()
                || !(request.getAttribute(REBINDER_ATTRIBUTE) instanceof SessionRebinder rebinder)) {
            return false;
        }
        SecurityContext empty = strategy.createEmptyContext();
        strategy.setContext(empty);
        rebinder.rebind(empty);
        return true;
    }

    /**
     * Saves a replaced context to the current request's session.
     */
    @FunctionalInterface
    interface SessionRebinder {

        void rebind(SecurityContext context);
    }

    /**
     * Credentials are left null. Authorities come from the fresh record, and the old
     * authentication's details are carried over unchanged.
     */
    private static SecurityContext rebuilt(Authentication authentication, User record) {
        RunwayUserDetails refreshed = new RunwayUserDetails(record);
        UsernamePasswordAuthenticationToken token = UsernamePasswordAuthenticationToken
                .authenticated(refreshed, null, refreshed.getAuthorities());
        token.setDetails(authentication.getDetails());
        SecurityContext context = SecurityContextHolder.getContextHolderStrategy().createEmptyContext();
        context.setAuthentication(token);
        return context;
    }
}
