/*
 * Builds the tenant realm's sign-in over file stores in a temporary folder. A SiteUserStore holds
 * per-site users, a TenantMasterStore holds master accounts assigned to sites, and a SiteResolver
 * binds the current site. A DaoAuthenticationProvider over SiteUserDetailsService signs users in
 * against whichever site is bound. The site-scoped context and CSRF repositories are checked to
 * keep their entries apart per site. Each test binds a site before acting and the binding is
 * cleared afterwards, so no site carries into the next test.
 */
package mx.raldaro.runway.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.site.SiteStatus;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.storage.YamlStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.crypto.password.PasswordEncoder;

/** The tenant realm's sign-in, context and CSRF token, each bound to the site of the request. */
class SiteRealmSignInTest {

    /**
     * The encoder and the hash are made once and shared, since each Argon2 hash is costly to
     * compute. Every test user carries the hash of the same password.
     */
    private static final PasswordEncoder ENCODER =
            new AccountSecurityConfig().passwordEncoder(new ActivePasswordStrength(PasswordStrength.STANDARD));
    private static final String HASH = ENCODER.encode("s3cret-pass");

    @TempDir
    Path root;

    private SiteResolver resolver;
    private SiteUserStore siteUsers;
    private TenantMasterStore masters;
    private DaoAuthenticationProvider provider;

    @BeforeEach
    void setUp() {
        StorageProperties props = new StorageProperties();
        props.setExternal(root);
        StorageLayout layout = StorageLayout.from(props);
        YamlStore yaml = new YamlStore();
        UserStore users = new UserStore(yaml);
        masters = new TenantMasterStore(layout, users);
        siteUsers = new SiteUserStore(layout, users, masters);
        resolver = new SiteResolver(new SiteStore(layout, yaml), new PlatformSettingsStore(layout, yaml));
        // wired as TenantSecurityConfig wires its provider
        provider = new DaoAuthenticationProvider(new SiteUserDetailsService(resolver, siteUsers, masters));
        provider.setPasswordEncoder(ENCODER);
        // The password is checked before account status, so a suspended account with a wrong
        // password fails as bad credentials, as the suspended-account test shows.
        AccountStatusChecks.verifyPasswordFirst(provider);
    }

    @AfterEach
    void unbind() {
        // Drops the site binding so the next test starts with no site bound.
        resolver.clear();
    }

    @Test
    void siteUserAndAssignedMasterSignInOnlyOnTheirSite() {
        siteUsers.save("a", user("u1", "ana", false, true));
        // user() gives a master the site list ["a"], so boss is assigned to site a only.
        masters.save(user("m1", "boss", true, true));

        bind("a");
        Authentication ana = signIn("ana", "s3cret-pass");
        assertThat(ana.getPrincipal()).isInstanceOfSatisfying(RunwayUserDetails.class,
                p -> assertThat(p.principalId()).isEqualTo("u1"));
        // The user's ADMIN role shows up as the ROLE_ADMIN authority.
        assertThat(ana.getAuthorities()).extracting(a -> a.getAuthority()).contains("ROLE_ADMIN");
        assertThat(signIn("boss", "s3cret-pass").isAuthenticated()).isTrue();

        // Site b has neither account: ana belongs to site a, and boss is assigned only to a. Both
        // attempts fail exactly as an unknown name would.
        bind("b");
        assertThatThrownBy(() -> signIn("ana", "s3cret-pass")).isInstanceOf(BadCredentialsException.class);
        assertThatThrownBy(() -> signIn("boss", "s3cret-pass")).isInstanceOf(BadCredentialsException.class);
    }

    @Test
    void suspendedAccountIsRefusedAndAWrongPasswordLooksTheSame() {
        siteUsers.save("a", user("u1", "ana", false, false));
        bind("a");
        assertThatThrownBy(() -> signIn("ana", "s3cret-pass")).isInstanceOf(DisabledException.class);
        // A wrong password gives bad credentials rather than disabled, so a failed guess looks the
        // same whether or not the account is suspended.
        assertThatThrownBy(() -> signIn("ana", "wrong")).isInstanceOf(BadCredentialsException.class);
    }

    @Test
    void siteUserCannotTakeTheNameOfAMasterAssignedToTheSite() {
        masters.save(user("m1", "boss", true, true));
        // The name check ignores case: BOSS clashes with the master boss, who is assigned to site
        // a.
        assertThatThrownBy(() -> siteUsers.save("a", user("u1", "BOSS", false, true)))
                .isInstanceOf(UsernameTakenException.class);
        // On site b, where the master is not assigned, the same name is free.
        siteUsers.save("b", user("u1", "boss", false, true));
        assertThat(siteUsers.findByUsername("b", "boss")).isPresent();
    }

    @Test
    void contextAndCsrfTokenSavedOnOneSiteAreNotSeenOnAnother() {
        // Both repositories take the resolver, so each save and load is tied to the site bound at
        // that moment. One request and response are reused across sites, which shows the
        // separation comes from the site and not from the request.
        var contexts = new SiteScopedSecurityContextRepository(resolver, "CTX");
        var tokens = new SiteScopedCsrfTokenRepository(resolver, "CSRF");
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        RunwayUserDetails ana = new RunwayUserDetails(user("u1", "ana", false, true));

        bind("a");
        contexts.saveContext(new SecurityContextImpl(UsernamePasswordAuthenticationToken
                .authenticated(ana, null, ana.getAuthorities())), request, response);
        var token = tokens.generateToken(request);
        tokens.saveToken(token, request, response);

        bind("b");
        assertThat(contexts.containsContext(request)).isFalse();
        // Under another site the deferred context still loads, but as an empty context with no
        // authentication.
        assertThat(contexts.loadDeferredContext(request).get().getAuthentication()).isNull();
        assertThat(tokens.loadToken(request)).isNull();

        bind("a");
        assertThat(contexts.loadDeferredContext(request).get().getAuthentication().getPrincipal()).isEqualTo(ana);
        // Back on site a, the saved principal and the same token value are found again.
        assertThat(tokens.loadToken(request).getToken()).isEqualTo(token.getToken());
    }

    private Authentication signIn(String username, String password) {
        return provider.authenticate(UsernamePasswordAuthenticationToken.unauthenticated(username, password));
    }

    /**
     * The bound site uses its id as its name, "<id>.test" as its only host, English as its only
     * locale and ACTIVE status.
     */
    private void bind(String siteId) {
        resolver.bind(new Site(siteId, siteId, List.of(siteId + ".test"), Locale.ENGLISH, List.of(Locale.ENGLISH),
                null, SiteStatus.ACTIVE));
    }

    /**
     * Masters get SUPERADMIN and assignment to site a, while site users get ADMIN and no assigned
     * sites. All users share HASH, so "s3cret-pass" signs in any of them.
     */
    private static User user(String id, String name, boolean master, boolean enabled) {
        return new User(id, name, HASH, name, "", enabled, master, Realm.TENANT,
                Set.of(master ? "SUPERADMIN" : "ADMIN"), master ? List.of("a") : List.of());
    }
}
