package mx.raldaro.runway.wizard;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.security.AppUserStore;
import mx.raldaro.runway.security.TenantProvisioning;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteLifecycleService;
import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.storage.StorageLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

import tools.jackson.dataformat.yaml.YAMLMapper;
import tools.jackson.dataformat.yaml.YAMLWriteFeature;

/**
 * Completes first-run setup: seeds the one-and-only Default site, provisions the Default-site
 * administrator, persists the application superadmin (pinned to {@link #APP_MASTER_ID}), points
 * the platform settings at the new Default site, writes the external-pin {@code application.yml},
 * and asks {@link Restarter} to restart so the new state applies.
 */
@Service
@Conditional(WizardModeCondition.class)
public class WizardService {

    public static final String APP_MASTER_ID = "app-master";

    private static final Logger log = LoggerFactory.getLogger(WizardService.class);

    private final PasswordEncoder passwordEncoder;
    private final AppUserStore appUsers;
    private final SiteLifecycleService sites;
    private final SiteStore siteStore;
    private final TenantProvisioning provisioning;
    private final PlatformSettingsStore platform;
    private final StorageLayout layout;
    private final Restarter restarter;

    public WizardService(PasswordEncoder passwordEncoder, AppUserStore appUsers,
                         SiteLifecycleService sites,
                         SiteStore siteStore, TenantProvisioning provisioning,
                         PlatformSettingsStore platform, StorageLayout layout,
                         Restarter restarter) {
        this.passwordEncoder = Objects.requireNonNull(passwordEncoder, "passwordEncoder");
        this.appUsers = Objects.requireNonNull(appUsers, "appUsers");
        this.sites = Objects.requireNonNull(sites, "sites");
        this.siteStore = Objects.requireNonNull(siteStore, "siteStore");
        this.provisioning = Objects.requireNonNull(provisioning, "provisioning");
        this.platform = Objects.requireNonNull(platform, "platform");
        this.layout = Objects.requireNonNull(layout, "layout");
        this.restarter = Objects.requireNonNull(restarter, "restarter");
    }

    /**
     * @param username          the application superadmin's username
     * @param rawPassword       the application superadmin's password (encoded before storing)
     * @param displayName       optional display name
     * @param recoveryEmail     optional recovery email
     * @param siteAdminUsername the Default-site administrator's username
     * @param siteAdminPassword the Default-site administrator's password (encoded before storing)
     * @throws IllegalArgumentException if the superadmin or site-administrator credentials are
     *                                  missing
     * @throws IllegalStateException    if the Default site could not be seeded
     */
    public void completeSetup(String username, String rawPassword, String displayName,
                              String recoveryEmail, String siteAdminUsername,
                              String siteAdminPassword) {
        completeSetup(username, rawPassword, displayName, recoveryEmail, siteAdminUsername,
                siteAdminPassword, "");
    }

    /**
     * @param siteAdminEmail the Default-site administrator's email (may be blank)
     */
    public void completeSetup(String username, String rawPassword, String displayName,
                              String recoveryEmail, String siteAdminUsername,
                              String siteAdminPassword, String siteAdminEmail) {
        if (username == null || username.isBlank() || rawPassword == null || rawPassword.isBlank()) {
            throw new IllegalArgumentException("username and password are required");
        }
        if (siteAdminUsername == null || siteAdminUsername.isBlank()
                || siteAdminPassword == null || siteAdminPassword.isBlank()) {
            throw new IllegalArgumentException(
                    "the default site's administrator username and password are required");
        }
        // The site is seeded first, so a refused or failed seeding throws before the superadmin is
        // saved, the settings change or a restart happens. The external config is checked before
        // that, so a file that cannot take the pin stops setup before anything is created.
        childMap(childMap(loadExisting(layout.external().resolve("application.yml")), "runway"), "security");
        String siteId = seedDefaultSite(siteAdminUsername.trim(), siteAdminPassword,
                siteAdminEmail == null ? "" : siteAdminEmail.trim());
        // The superadmin id is always APP_MASTER_ID, the same value written as the pin below.
        User master = new User(APP_MASTER_ID, username.trim(),
                passwordEncoder.encode(rawPassword), displayName, recoveryEmail, true, true,
                Realm.APPLICATION, Set.of("SYSTEMSUPERADMIN"), List.of());
        appUsers.save(master);
        // Point the platform at the freshly seeded Default site, persist the pin, then restart
        // so the new state is picked up.
        platform.update(s -> s.withDefaultSiteId(siteId));
        writeExternalConfig(APP_MASTER_ID);
        // Restart comes last, after the settings and pin are persisted, so the restarted process
        // reads them.
        restarter.restart();
    }

    /**
     * Seeds the one-and-only Default site and provisions its administrator. Both steps are
     * mandatory:
     * <ul>
     *   <li>if a site already exists, setup is refused;</li>
     *   <li>a compensating delete unwinds the just-created site if provisioning fails after it.</li>
     * </ul>
     */
    private String seedDefaultSite(String siteAdminUsername, String siteAdminPassword, String siteAdminEmail) {
        // An empty result is treated as "a site already exists" and aborts setup before anything
        // is created.
        Site site = sites.seedDefaultSite().orElseThrow(() -> new IllegalStateException(
                "cannot complete first-run setup: a site already exists — resolve the inconsistent state first"));
        try {
            // The site administrator gets a fresh random UUID as its id on every call.
            provisioning.provisionMaster(UUID.randomUUID().toString(), siteAdminUsername,
                    passwordEncoder.encode(siteAdminPassword), site.id(), site.name(), siteAdminEmail);
        } catch (RuntimeException provisioningFailed) {
            // If this delete itself throws, its exception replaces the provisioning failure.
            sites.delete(site.id());
            // The original failure is rethrown so the caller still sees why setup stopped.
            throw provisioningFailed;
        }
        return site.id();
    }

    /**
     * Quotes are written only where YAML needs them, and no leading "---" document marker is
     * emitted.
     */
    private static final YAMLMapper YAML = YAMLMapper.builder()
            .enable(YAMLWriteFeature.MINIMIZE_QUOTES)
            .disable(YAMLWriteFeature.WRITE_DOC_START_MARKER)
            .build();

    /**
     * MERGES (never clobbers) the external {@code application.yml}: the superadmin pin is the one
     * key the wizard sets; everything else is preserved. A pre-existing but UNPARSEABLE YAML is
     * REFUSED loudly. The file is made owner-only (0600) on POSIX filesystems.
     */
    private void writeExternalConfig(String pin) {
        Path file = layout.external().resolve("application.yml");
        // childMap returns nested maps held by root, so the put below lands in root and is written
        // out with everything else.
        Map<String, Object> root = loadExisting(file);
        Map<String, Object> runway = childMap(root, "runway");
        Map<String, Object> security = childMap(runway, "security");
        security.put("app-master-id", pin);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, YAML.writeValueAsBytes(root));
            restrictToOwner(file);
        } catch (IOException e) {
            throw new UncheckedIOException("writing external application.yml", e);
        }
        log.info("Wrote external application.yml with the application-superadmin pin (existing config preserved).");
    }

    /** Loads a pre-existing external application.yml as a nested map — empty if absent or empty;
     * REFUSES an unparseable file. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> loadExisting(Path file) {
        // An absent path, or one that is not a regular file, starts from an empty mapping.
        if (!Files.isRegularFile(file)) {
            return new LinkedHashMap<>();
        }
        try {
            byte[] bytes = Files.readAllBytes(file);
            if (bytes.length == 0) {
                return new LinkedHashMap<>();
            }
            Map<String, Object> parsed = YAML.readValue(bytes, Map.class);
            // A document that parses to null becomes an empty map; the copy is mutable and keeps
            // key order.
            return parsed == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parsed);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("the existing external application.yml is not valid YAML — fix it "
                    + "before completing first-run setup (" + file + "): " + e.getMessage(), e);
        }
    }

    /** The (possibly absent) nested map under {@code key}, created in place if missing. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> childMap(Map<String, Object> parent, String key) {
        Object existing = parent.get(key);
        if (existing == null) {
            Map<String, Object> child = new LinkedHashMap<>();
            parent.put(key, child);
            return child;
        }
        if (existing instanceof Map<?, ?> map) {
            // Unchecked cast: the keys of the existing mapping are not checked to be strings.
            return (Map<String, Object>) map;
        }
        // A non-mapping value, e.g. "runway: x", is refused rather than replaced, so existing
        // content is never silently overwritten.
        throw new IllegalStateException("external application.yml: '" + key
                + "' is not a mapping — cannot merge the application-superadmin pin; fix the file and retry setup");
    }

    /** Owner-only (0600) on POSIX filesystems; a no-op where POSIX permissions are absent. */
    private static void restrictToOwner(Path file) throws IOException {
        // The file store is looked up on the just-written file, which therefore exists at this
        // point.
        if (Files.getFileStore(file).supportsFileAttributeView(PosixFileAttributeView.class)) {
            Files.setPosixFilePermissions(file, Set.of(PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE));
        }
    }
}
