/*
 * Drives the application-realm console as a browser would, over HTTP against a server on a random
 * port, with storage in a per-class temporary folder and a GreenMail SMTP server for mail. Two
 * operators are seeded first: admin, whose principal id matches runway.security.app-master-id, and
 * keeper with SYSTEMADMIN. The inner Browser keeps its own cookies and the CSRF token of the last
 * page it read, so each form post reuses the token of the page opened just before; post and upload
 * also follow the 302 and check that the target renders. Tests share server state, and one changes
 * keeper's password, which keeperPassword carries to later sign-ins.
 */
package mx.raldaro.runway.console;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mx.raldaro.runway.RunwayApplication;
import mx.raldaro.runway.demo.DemoSiteInstaller;
import mx.raldaro.runway.security.AppUserStore;
import mx.raldaro.runway.security.TenantMasterStore;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.security.UsernameTakenException;
import mx.raldaro.runway.spi.model.Realm;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The application-realm console jobs (C1–C20) as a browser does them: over HTTP against the running
 * server, signed in through /app/login, every form POST carrying the page's CSRF token.
 */
@SpringBootTest(classes = RunwayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"runway.security.app-master-id=app-master", "runway.console.hosts=localhost",
            "runway.backups.retention.max-age-days=7"})
class AppConsoleJobsTest {

    // Matches the hidden CSRF input on any page; group 1 is the token value.
    private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");

    // Static so that the @DynamicPropertySource method can read it, giving one folder for the
    // whole class.
    @TempDir
    static Path root;

    // withPerMethodLifecycle(false) keeps one SMTP server for all tests, so the port saved into
    // platform settings stays valid.
    @RegisterExtension
    static final GreenMailExtension SMTP = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withPerMethodLifecycle(false);

    @LocalServerPort
    int port;

    @Autowired
    AppUserStore appUsers;

    @Autowired
    TenantMasterStore masters;

    @Autowired
    DemoSiteInstaller demos;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) {
        // Storage lives under the temporary folder. Assertions read the files back from there,
        // such as platform.yml, plugin settings, backups and template seeds.
        registry.add("runway.storage.external", () -> root.resolve("external").toString());
        registry.add("runway.storage.backups", () -> root.resolve("backups").toString());
    }

    @BeforeAll
    static void operators(@Autowired AppUserStore users, @Autowired PasswordEncoder encoder) {
        // Principal id "app-master" ties admin to the app-master-id property. keeper is a separate
        // operator used by most tests, so admin's password changes in the first test do not
        // disturb them.
        users.save(new User("app-master", "admin", encoder.encode("admin-pass1"), "Admin", "admin@runway.test",
                true, true, Realm.APPLICATION, Set.of("SYSTEMSUPERADMIN"), List.of()));
        users.save(new User("op-9", "keeper", encoder.encode("keeper-pass1"), "Keeper", "keeper@runway.test",
                true, false, Realm.APPLICATION, Set.of("SYSTEMADMIN"), List.of()));
    }

    @Test
    void signInWrongPasswordsAccountAndSignOut() throws Exception {
        Browser b = new Browser();
        // A wrong password redirects to /app/login?error, and the right one lands on /__app.
        assertThat(b.signIn("admin", "wrong")).endsWith("/app/login?error");
        assertThat(b.signIn("admin", "admin-pass1")).endsWith("/__app");
        assertThat(b.post("/__app/account/profile", "displayName", "Ada", "recoveryEmail", "admin@runway.test",
                "currentPassword", ""))
                .contains("Your profile has been saved.");
        assertThat(b.post("/__app/account", "currentPassword", "admin-pass1", "newPassword", "admin-pass2",
                "confirmPassword", "admin-pass3")).contains("do not match");
        assertThat(b.post("/__app/account", "currentPassword", "admin-pass1", "newPassword", "admin-pass2",
                "confirmPassword", "admin-pass2")).contains("Your password has been changed.");
        // The loop runs for i = 1 to 4, posting four wrong current passwords that each still
        // redirect normally. The fifth is sent with submit so the redirect is not followed, and it
        // must point to /app/login?reverify.
        for (int i = 1; i < 5; i++) {
            b.post("/__app/account", "currentPassword", "bad", "newPassword", "x-pass-123", "confirmPassword",
                    "x-pass-123");
        }
        assertThat(b.submit("/__app/account", "currentPassword", "bad", "newPassword", "x-pass-123",
                "confirmPassword", "x-pass-123").headers().firstValue("Location")).hasValueSatisfying(
                l -> assertThat(l).endsWith("/app/login?reverify"));
        // After reverification the new password admin-pass2 signs in. Logout redirects with
        // ?logout, and /__app redirects again afterward.
        assertThat(b.signIn("admin", "admin-pass2")).endsWith("/__app");
        assertThat(b.submit("/app/logout").headers().firstValue("Location").orElseThrow()).endsWith("?logout");
        assertThat(b.send(b.request("/__app")).statusCode()).isEqualTo(302);
    }

    @Test
    void mailAccountTestMailAndPasswordRecovery() throws Exception {
        Browser b = keeper();
        // Saving the live GreenMail port as the SMTP settings lets the test email and the recovery
        // mail reach it. A non-numeric port is refused first, and the saved node name lands in
        // platform.yml.
        String smtp = String.valueOf(SMTP.getSmtp().getPort());
        assertThat(b.post("/__app/settings", "smtpHost", "localhost", "smtpPort", "x", "smtpFrom", "a@runway.test"))
                .contains("SMTP port must be a number");
        assertThat(b.post("/__app/settings", "nodeName", "node-t", "compressionEnabled", "true", "smtpHost",
                "localhost", "smtpPort", smtp, "smtpFrom", "noreply@runway.test", "smtpAuthMethod", "password"))
                .contains("Platform settings saved.");
        assertThat(Files.readString(root.resolve("external/platform.yml"))).contains("nodeName: \"node-t\"");
        assertThat(b.post("/__app/settings/test-email", "testTo", "me@runway.test")).contains("Test email sent");
        assertThat(b.post("/__app/settings/clear-template-cache")).contains("Template cache cleared.");

        Browser anon = new Browser();
        // An anonymous browser finds the recovery link on the login page and asks for a reset for
        // keeper's address.
        assertThat(anon.page("/app/login")).contains("/app/forgot-password");
        anon.page("/app/forgot-password");
        assertThat(anon.post("/app/forgot-password", "email", "keeper@runway.test", "website", ""))
                .contains("a link is on its way");
        // Waits for two messages, the test email and the recovery mail; only the recovery mail is
        // addressed to keeper.
        SMTP.waitForIncomingEmail(5000, 2);
        var mail = SMTP.getReceivedMessagesForDomain("keeper@runway.test");
        assertThat(mail).hasSize(1);
        // The reset token is taken from the link in the mail body. A password of five characters
        // is refused before a valid one redirects to /app/login?reset.
        Matcher link = Pattern.compile("/app/reset\\?token=([\\w-]+)").matcher(GreenMailUtil.getBody(mail[0]));
        assertThat(link.find()).isTrue();
        anon.page("/app/reset?token=" + link.group(1));
        assertThat(anon.submit("/app/reset", "token", link.group(1), "password", "short", "confirm", "short").body())
                .contains("at least 8 characters");
        assertThat(anon.submit("/app/reset", "token", link.group(1), "password", "keeper-pass2", "confirm",
                "keeper-pass2").headers().firstValue("Location").orElseThrow()).endsWith("/app/login?reset");
        assertThat(new Browser().signIn("keeper", "keeper-pass2")).endsWith("/__app");
        // the link resets the password once
        assertThat(anon.page("/app/reset?token=" + link.group(1))).doesNotContain("name=\"password\"");
        // keeper() reads this field, so tests running afterward sign in with the new password.
        keeperPassword = "keeper-pass2";
    }

    @Test
    void everyPageRendersInBothLanguagesWithDashboardAboutAndSwitch() throws Exception {
        Browser b = keeper();
        for (String lang : List.of("es", "en")) {
            // /__ui-lang switches the console language and redirects to the to path. Each listed
            // page is then opened through page(), which requires 200 and no unresolved messages,
            // once per language.
            var sw = b.send(b.request("/__ui-lang?lang=" + lang + "&to=/__app/users"));
            assertThat(sw.headers().firstValue("Location")).hasValue("/__app/users");
            assertThat(b.page("/__app/users")).contains(lang.equals("es") ? "<title>Usuarios" : "<title>Users");
            for (String p : List.of("", "/account", "/permissions", "/settings", "/config/server", "/config/backups",
                    "/config/bandwidth", "/config/activity", "/config/plugins", "/plugins", "/bandwidth", "/logs",
                    "/logs/levels", "/backups", "/embed-hosts", "/sites", "/masters", "/site-templates",
                    "/site-templates/default", "/site-templates/default/edit?name=index.html", "/about")) {
                b.page("/__app" + p);
            }
        }
        assertThat(b.page("/__app")).contains("/__assets/vendor/tabler.min.css", "fa-solid fa-gauge");
        // The about page must show a non-empty value in the Client address cell.
        assertThat(b.page("/__app/about")).contains("Argon2id").containsPattern("Client address</th><td[^>]*>[^<]+<");
    }

    @Test
    void usersAndPermissions() throws Exception {
        Browser b = keeper();
        // Creation succeeds once, and the same username is refused as taken. An invalid email is
        // rejected, suspension blocks sign-in, and resume plus reset let op1 in with the new
        // password.
        assertThat(b.post("/__app/users/create", "username", "op1", "password", "op1-pass1", "tier",
                "SYSTEMOPERATOR", "displayName", "Op", "email", "op1@runway.test")).contains("Created application user");
        assertThat(b.post("/__app/users/create", "username", "op1", "password", "op1-pass1", "tier", "SYSTEMOPERATOR"))
                .contains("is taken");
        String id = appUsers.findByUsername("op1").orElseThrow().principalId();
        assertThat(b.post("/__app/users/" + id + "/edit", "displayName", "Op", "email", "nope", "tier",
                "SYSTEMOPERATOR")).contains("not an email address");
        assertThat(b.post("/__app/users/" + id + "/suspend")).contains("Suspended");
        assertThat(new Browser().signIn("op1", "op1-pass1")).endsWith("?error");
        b.post("/__app/users/" + id + "/resume");
        b.post("/__app/users/reset-password", "principalId", id, "password", "op1-pass2");
        Browser op = new Browser();
        assertThat(op.signIn("op1", "op1-pass2")).endsWith("/__app");
        // A SYSTEMOPERATOR gets 403 both for the logs page and for suspending a user.
        assertThat(op.send(op.request("/__app/logs")).statusCode()).isEqualTo(403);
        assertThat(op.submit("/__app/users/" + id + "/suspend").statusCode()).isEqualTo(403);

        assertThat(b.post("/__app/permissions/create-role", "name", "auditors")).contains("Created role");
        // a custom role inherits only custom roles: the built-in tiers are not offered
        assertThat(b.page("/__app/permissions")).contains("name=\"inherits\" value=\"auditors\"")
                .doesNotContain("name=\"inherits\" value=\"SYSTEMOPERATOR\"");
        // Granting an unknown permission answers 400 without a redirect, so submit is used.
        assertThat(b.submit("/__app/permissions/role-grant", "roleName", "auditors", "permission", "NOPE")
                .statusCode()).isEqualTo(400);
        b.post("/__app/permissions/role-grant", "roleName", "auditors", "permission", "VIEW_AUDIT");
        assertThat(b.post("/__app/permissions/assign-role", "targetId", id, "roleName", "auditors"))
                .contains("Assigned role");
        // After auditors gains VIEW_AUDIT and is assigned to op1, a fresh session for op1 must
        // open /__app/logs with 200, which page() asserts.
        op = new Browser();
        op.signIn("op1", "op1-pass2");
        op.page("/__app/logs");
        assertThat(b.post("/__app/users/" + id + "/delete")).contains("Deleted the user.");
    }

    @Test
    void kernelScreenSavesABooleanRefusesABadCronAndAdopts() throws Exception {
        Browser b = keeper();
        b.page("/__app/config/backups");
        // Saved values are written to platform.yml as quoted strings. A cron of "never" is
        // refused. Adopting max-age-days, which the class properties set to 7, reports the value
        // as copied.
        assertThat(b.post("/__app/config/backups", "runway.backups.schedule.enabled", "true",
                "runway.backups.schedule.cron", "0 0 3 * * *", "runway.backups.retention.max-count", "4",
                "runway.backups.offsite-dir", "")).contains("Saved.");
        assertThat(Files.readString(root.resolve("external/platform.yml")))
                .contains("runway.backups.schedule.enabled: \"true\"", "runway.backups.retention.max-count: \"4\"");
        assertThat(b.post("/__app/config/backups", "runway.backups.schedule.cron", "never"))
                .contains("is not a schedule");
        assertThat(b.post("/__app/config/backups/adopt", "key", "runway.backups.retention.max-age-days"))
                .contains("copied the value");
    }

    @Test
    void pluginUploadSettingsAndLifecycle() throws Exception {
        Browser b = keeper();
        byte[] bad = "not a zip".getBytes(StandardCharsets.UTF_8);
        // Bytes that are not a zip fail to install.
        assertThat(b.upload("/__app/plugins/upload", "p.zip", bad)).contains("Install failed");
        // The zip has one plugin.yml declaring an int setting size with default 5 and range 1 to
        // 10. So 50 is refused, 7 is saved to plugin-settings/demo.yml, and the plugin is
        // disabled, enabled and finally uninstalled.
        byte[] zip = zip("demo/plugin.yml", """
                id: demo
                name: Demo
                version: 1.0.0
                settings:
                  - key: size
                    type: int
                    default: 5
                    range: "1..10"
                    label: Size
                """);
        assertThat(b.upload("/__app/plugins/upload", "demo.zip", zip)).contains("Installed demo v1.0.0");
        assertThat(b.post("/__app/plugins/demo/disable")).contains("disabled");
        assertThat(b.post("/__app/plugins/demo/enable")).contains("enabled");
        b.page("/__app/plugins/demo/settings");
        assertThat(b.post("/__app/plugins/demo/settings", "size", "50")).contains("outside the allowed range");
        assertThat(b.post("/__app/plugins/demo/settings", "size", "7")).contains("Settings saved");
        assertThat(Files.readString(root.resolve("external/plugin-settings/demo.yml"))).contains("size: 7");
        assertThat(b.post("/__app/plugins/demo/uninstall")).contains("Uninstalled");
    }

    @Test
    void bandwidthActivityLogCsvAndLogLevels() throws Exception {
        Browser b = keeper();
        // An unknown level is refused, and DEBUG is stored in platform.yml. The empty level then
        // clears it, so later tests run without DEBUG.
        assertThat(b.post("/__app/logs/levels", "logger", "mx.raldaro.runway", "level", "LOUD"))
                .contains("not a log level");
        assertThat(b.post("/__app/logs/levels", "logger", "mx.raldaro.runway", "level", "DEBUG"))
                .contains("now logs at DEBUG");
        assertThat(Files.readString(root.resolve("external/platform.yml"))).contains("mx.raldaro.runway: \"DEBUG\"");
        b.post("/__app/logs/levels", "logger", "mx.raldaro.runway", "level", "");
        assertThat(b.page("/__app/logs?action=platform.log-level")).contains("mx.raldaro.runway");
        // Exports the activity log as CSV. The body starts with the byte order mark U+FEFF and
        // includes the level change.
        var csv = b.send(b.request("/__app/logs/export.csv?action=platform"));
        assertThat(csv.headers().firstValue("Content-Disposition").orElseThrow()).contains("runway-activity-");
        assertThat(csv.body()).startsWith("\uFEFF").contains("platform.log-level-changed");
        assertThat(b.page("/__app/bandwidth")).contains("<table");
    }

    @Test
    void sitesMastersBackupsAndEmbedHosts() throws Exception {
        Browser b = keeper();
        // Creates site shop on host shop.test with its own master boss; site() then reaches it by
        // that Host header.
        assertThat(b.post("/__app/sites/create", "siteId", "shop", "name", "Shop", "templateId", "default", "hosts",
                "shop.test", "defaultLocale", "en", "locales", "en,es", "masterUsername", "boss", "masterPassword",
                "boss-pass1", "masterEmail", "")).contains("Created site");
        assertThat(site("shop.test")).isEqualTo(200);
        // A second site claiming shop.test is refused because the host is already taken.
        assertThat(b.post("/__app/sites/create", "siteId", "shop2", "name", "S", "hosts", "shop.test",
                "defaultLocale", "en", "masterUsername", "boss2", "masterPassword", "boss-pass1"))
                .contains("already belongs to site");
        // Suspending shop makes its host answer 503 until it is resumed.
        b.post("/__app/sites/shop/suspend");
        assertThat(site("shop.test")).isEqualTo(503);
        b.post("/__app/sites/shop/resume");
        assertThat(b.post("/__app/sites/shop/hosts", "hosts", "shop.test, www.shop.test", "baseUrl", ""))
                .contains("Updated hosts");
        assertThat(site("www.shop.test")).isEqualTo(200);
        // A quota of "lots" is refused as not being a size.
        assertThat(b.post("/__app/sites/shop/edit", "name", "Shop", "defaultLocale", "en", "locales", "en",
                "quota", "lots", "storage", "")).contains("must be a size");

        // A demo whose superadmin name is taken is not left behind half installed.
        assertThatThrownBy(() -> demos.install("bakery", List.of(), "boss", "baker-pass1", false))
                .isInstanceOf(UsernameTakenException.class);
        assertThat(b.post("/__app/sites/install-demo", "demoId", "bakery", "host", "bakery.test", "masterUsername",
                "baker", "masterPassword", "baker-pass1")).contains("Installed demo site");
        assertThat(b.post("/__app/masters/create", "username", "boss2", "password", "boss-pass2", "displayName", "B",
                "email", "", "siteId", "shop")).contains("Created tenant superadmin");
        String boss = masters.findByUsername("boss").orElseThrow().principalId();
        assertThat(b.post("/__app/masters/unassign", "principalId", boss, "siteId", "shop")).contains("Unassigned");

        // The regex captures a backup-….zip name from the page; with the greedy leading .*, this
        // is the last such name in the page.
        String saved = b.post("/__app/backups/shop/save");
        String name = saved.replaceAll("(?s).*(backup-[\\w-]+\\.zip).*", "$1");
        assertThat(Files.exists(root.resolve("backups/shop").resolve(name))).isTrue();
        assertThat(b.post("/__app/backups/shop/" + name + "/restore")).contains("Site restored.");
        var download = HttpResponse.BodyHandlers.ofByteArray();
        // Downloaded as raw bytes with the Browser's client and cookies but without send(),
        // because the body is binary and send() would decode it as text.
        byte[] transfer = b.http.send(b.request("/__app/backups/shop/download-transfer").build(), download).body();
        // Creates site copy from the transfer archive, with the new id, name and hosts in the
        // query. Its host answers 200 until the site is deleted.
        assertThat(b.upload("/__app/backups/create-site?newId=copy&name=Copy&hosts=copy.test", "t.zip", transfer))
                .contains("Site created from backup.");
        assertThat(site("copy.test")).isEqualTo(200);
        assertThat(b.post("/__app/backups/shop/" + name + "/delete")).contains("Backup deleted.");

        // An http source is refused; the same entry with https is saved and then removed.
        assertThat(b.post("/__app/embed-hosts", "id", "yt", "label", "YT", "source", "http://yt.test", "directives",
                "frame-src")).contains("must be https://");
        assertThat(b.post("/__app/embed-hosts", "id", "yt", "label", "YT", "source", "https://yt.test",
                "directives", "frame-src")).contains("Saved");
        b.post("/__app/embed-hosts/remove", "id", "yt");
        assertThat(b.post("/__app/sites/copy/delete")).contains("Deleted");
        assertThat(site("copy.test")).isNotEqualTo(200);
    }

    @Test
    void siteTemplatesNewEditExportImportDelete() throws Exception {
        Browser b = keeper();
        // The id "new" is reserved. blog is copied from default, its saved index.html lands under
        // seed/site-templates/blog, and its export is imported as blog2. Template default cannot
        // be deleted.
        assertThat(b.post("/__app/site-templates/new", "id", "new", "name", "X", "copyFrom", "default"))
                .contains("That id is reserved.");
        b.post("/__app/site-templates/new", "id", "blog", "name", "Blog", "description", "", "copyFrom", "default");
        assertThat(b.page("/__app/site-templates/blog/edit?name=index.html")).contains("name=\"content\"");
        assertThat(b.post("/__app/site-templates/blog/save", "name", "index.html", "content", "<p>blog</p>"))
                .contains("Saved index.html.");
        assertThat(Files.readString(root.resolve("external/seed/site-templates/blog/index.html"))).contains("<p>blog</p>");
        byte[] zip = b.http.send(b.request("/__app/site-templates/blog/export").build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        assertThat(b.upload("/__app/site-templates/import?id=blog2&name=Two", "t.zip", zip)).contains("Imported");
        assertThat(b.post("/__app/site-templates/blog2/delete")).contains("Deleted template");
        assertThat(b.post("/__app/site-templates/default/delete")).contains("cannot be deleted");
    }

    // --- a browser -----------------------------------------------------------------------------

    private static String keeperPassword = "keeper-pass1";

    // Returns a fresh browser signed in as keeper with the current password.
    private Browser keeper() throws Exception {
        Browser b = new Browser();
        assertThat(b.signIn("keeper", keeperPassword)).endsWith("/__app");
        return b;
    }

    // Requests the root on the local port with the given Host header, so the site serving that
    // host answers. The body is discarded, and a redirect is returned as its own status.
    private int site(String host) throws Exception {
        var req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).header("Host", host);
        return HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    // Builds an in-memory zip with a single entry holding the UTF-8 content.
    private static byte[] zip(String name, String content) throws Exception {
        var out = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** Its own cookies, and the CSRF token of the last page it opened. */
    private final class Browser {

        /**
         * A CookieManager per instance keeps that browser's session cookie, so each Browser is a
         * separate session.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        /**
         * Stays empty until a page with a token has been read, so a submit before that sends an
         * empty token.
         */
        String csrf = "";

        HttpRequest.Builder request(String path) {
            return HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : "http://localhost:" + port + path));
        }

        HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            HttpResponse<String> res = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Any response carrying a token replaces it, including pages opened after a redirect.
            Matcher m = CSRF.matcher(res.body());
            if (m.find()) {
                csrf = m.group(1);
            }
            return res;
        }

        /** Opens a page: 200, every message resolved. */
        String page(String path) throws Exception {
            HttpResponse<String> res = send(request(path));
            assertThat(res.statusCode()).as(path).isEqualTo(200);
            // "??" or text such as >op.users. or "op.users. would be message keys left unresolved
            // in the page.
            assertThat(res.body()).as(path).doesNotContain("??").doesNotContainPattern("[>\"]op\\.[a-z]+\\.");
            return res.body();
        }

        HttpResponse<String> submit(String path, String... fields) throws Exception {
            // The token goes first. Fields are name, value pairs whose values are URL-encoded and
            // whose names are sent as given; an odd count throws ArrayIndexOutOfBoundsException
            // for the missing value.
            StringBuilder form = new StringBuilder("_csrf=").append(csrf);
            for (int i = 0; i < fields.length; i += 2) {
                form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
        }

        /** Posts a form and opens the page it redirects to. */
        String post(String path, String... fields) throws Exception {
            // The path only labels assertion failures in follow.
            return follow(submit(path, fields), path);
        }

        /** Posts one file (multipart, field "file"); the other fields go in the query. */
        String upload(String path, String filename, byte[] bytes) throws Exception {
            // The boundary comes from nanoTime, and the file part is always labelled
            // application/zip. The CSRF token rides in the query because the multipart body
            // carries only the file.
            String boundary = "rw" + System.nanoTime();
            var body = new ByteArrayOutputStream();
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
                    + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.writeBytes(bytes);
            body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            String url = path + (path.contains("?") ? "&" : "?") + "_csrf=" + csrf;
            return follow(send(request(url).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))), path);
        }

        private String follow(HttpResponse<String> res, String path) throws Exception {
            // Requires a 302 and opens its Location with page(), which also checks that the page
            // renders and refreshes csrf.
            assertThat(res.statusCode()).as(path).isEqualTo(302);
            return page(res.headers().firstValue("Location").orElseThrow());
        }

        /** Signs in; answers where the server sent the browser. */
        String signIn(String username, String password) throws Exception {
            // Opens the login page first so the submit carries its token. The website field is
            // sent empty.
            page("/app/login");
            String to = submit("/app/login", "username", username, "password", password, "website", "")
                    .headers().firstValue("Location").orElseThrow();
            page(to); // the token changes at sign-in
            return to;
        }
    }
}
