/*
 * Drives each site-console job end to end over real HTTP against a Spring Boot server on a random
 * port. Tests act as a signed-in site user through admin form posts and uploads, then check the
 * outcome through anonymous fetches, page bodies or files under the temp storage root. The first
 * test to run creates site s1 and its master and keeps that master's signed-in Browser in a static
 * field. Every later test reuses that session and the same site data, and each test first resets
 * the editorial level to advisory. Browser keeps a cookie jar and takes a new CSRF token from each
 * response, so a post works only after an earlier response carried a form.
 */
package mx.raldaro.runway.console;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.raldaro.runway.RunwayApplication;
import mx.raldaro.runway.security.TenantProvisioning;
import mx.raldaro.runway.site.EditorialLevel;
import mx.raldaro.runway.site.SiteLifecycleService;
import mx.raldaro.runway.site.SiteStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Each job of the site console (D1–D13), used over HTTP on the site's host as a signed-in site user. */
@SpringBootTest(classes = RunwayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SiteConsoleJobsTest {

    /**
     * The one password for the master and for every user made by user(); signIn always posts it.
     */
    private static final String PW = "s3cret-pass!";
    /**
     * Captures the value of a hidden _csrf input, but only when name comes before value in the
     * markup; any other order leaves the Browser with its previous token.
     */
    private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");

    @TempDir
    static Path root;

    /**
     * Runs before the application context starts, so the plugin descriptor written here is already
     * on disk at startup and the storage properties point into the temp root.
     */
    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) throws IOException {
        // d11 depends on this descriptor's greeting site setting and its greet-card widget title
        // setting.
        Path plugin = Files.createDirectories(root.resolve("external/plugins/greet"));
        Files.writeString(plugin.resolve("plugin.yml"), """
                id: greet
                name: Greet
                version: 1.0.0
                siteSettings:
                  - {key: greeting, type: string, default: Hi, label: Greeting}
                widgetSettings:
                  greet-card:
                    - {key: title, type: string, default: Hello, label: Card title}
                """);
        // External storage (sites and plugins) lives under root/external; site() and the file
        // assertions build their paths from the same place.
        registry.add("runway.storage.external", () -> root.resolve("external").toString());
        registry.add("runway.storage.backups", () -> root.resolve("backups").toString());
        registry.add("runway.security.app-master-id", () -> "app-master");
    }

    @LocalServerPort
    int port;
    @Autowired
    SiteLifecycleService lifecycle;
    @Autowired
    SiteStore sites;
    @Autowired
    TenantProvisioning provisioning;
    @Autowired
    PasswordEncoder encoder;

    /**
     * Static so the signed-in session outlives each per-test instance; it is null only until the
     * first test's setup has run.
     */
    private static Browser boss;

    /**
     * Directory of site s1 under external storage, where the tests check templates, params.yml and
     * documents directly.
     */
    private Path site() {
        return root.resolve("external/sites/s1");
    }

    @BeforeEach
    void siteAndMaster() throws Exception {
        // Site, master and session are created once per class run; creating s1 a second time would
        // clash with the existing site.
        if (boss == null) {
            // The host localhost maps every request from Browser to s1; the en and es locales are
            // the ones d6 writes messages for.
            lifecycle.create("s1", "S1", List.of("localhost"), Locale.ENGLISH,
                    List.of(Locale.ENGLISH, Locale.forLanguageTag("es")));
            provisioning.provisionMaster(UUID.randomUUID().toString(), "boss", encoder.encode(PW), "s1", "Boss", "");
            boss = signIn("boss");
        }
        // Reset before every test because d3 raises the level to ENFORCED and d4 to REVIEWED, and
        // the shared site would otherwise keep the last level set.
        lifecycle.updateEditorial("s1", EditorialLevel.ADVISORY);
    }

    @Test
    void d1d2SignInHomeAccountRecoveryAndSignOut() throws Exception {
        // A separate session, so the logout below ends only this one and not the shared boss
        // session.
        Browser b = signIn("boss");
        assertThat(b.get("/__admin").body()).contains("/__admin/pages");
        assertThat(b.post("/__admin/account/profile", "displayName", "Big Boss", "recoveryEmail", "",
                "currentPassword", "").headers().firstValue("location")).hasValue("/__admin/account");
        assertThat(b.get("/__admin/account").body()).contains("Big Boss");
        // The client does not follow redirects, so the 302 and its Location header reach the
        // assertion; after logout the console sends this session away again.
        assertThat(b.post("/logout").headers().firstValue("location")).hasValue("/login?logout");
        assertThat(b.get("/__admin").statusCode()).isEqualTo(302);
        assertThat(b.get("/forgot-password").statusCode()).isEqualTo(200);
        // An unknown address still lands on the ?sent page, so the response does not tell whether
        // an account exists.
        assertThat(b.post("/forgot-password", "email", "nobody@example.com").headers().firstValue("location"))
                .hasValue("/forgot-password?sent");
        // An invalid reset token yields a page with no new-password field.
        assertThat(b.get("/reset?token=bogus").body()).doesNotContain("name=\"password\"");
    }

    @Test
    void d3PageCreatedInTheEditorIsPreviewedPublishedRenamedAndDeleted() throws Exception {
        // Creating a page redirects straight to its editor; the _master value picks a master
        // template.
        assertThat(boss.post("/__admin/pages/new", "slug", "contact", "title", "Contact", "master", "_master")
                .headers().firstValue("location")).hasValue("/__admin/pages/contact/edit");
        // The editor flags the missing description and pre-fills the title given at creation.
        assertThat(boss.get("/__admin/pages/contact/edit").body()).contains("description.missing", "value=\"Contact\"");
        String html = "<html><head><title>Contact</title></head><body><main><h1>Write to us</h1></main></body></html>";
        boss.post("/__admin/pages/contact", "html", html, "path", "/contact", "title[en]", "Contact");
        // Preview renders the posted HTML without saving it; the later anonymous fetch still shows
        // the saved "Write to us" text.
        assertThat(boss.post("/__admin/pages/contact/preview", "html", html.replace("Write", "Draft")).body())
                .contains("Draft to us");
        assertThat(boss.get("/__admin/pages/contact/preview-window").body()).contains("<iframe");
        // Enabling is what makes the page public at its saved path /contact.
        boss.post("/__admin/pages/contact/enable");
        assertThat(anon().get("/contact").body()).contains("Write to us");
        // After the rename every call uses the new slug reach.
        boss.post("/__admin/pages/contact/rename", "to", "reach");
        // Adds a site-footer element holding a site-scripts div and puts a paragraph after it, to
        // check what reseed replaces.
        boss.post("/__admin/pages/reach", "html", html.replace("</main>", "</main><footer id=\"site-footer\">old"
                + "<div id=\"site-scripts\">x</div></footer><p>kept</p>"), "path", "/contact", "title[en]", "Contact");
        // Reseed rewrites only the site-footer element: the template now has the new footer markup
        // in place of the old one and still ends with the paragraph that followed it.
        boss.post("/__admin/pages/reach/reseed");
        assertThat(Files.readString(site().resolve("templates/reach.html")))
                .contains("Site</span>\n</footer><p>kept</p></body>");
        // Disabling turns the public path into a 404 but keeps the template; deleting then removes
        // the file.
        boss.post("/__admin/pages/reach/disable");
        assertThat(anon().get("/reach").statusCode()).isEqualTo(404);
        boss.post("/__admin/pages/reach/delete");
        assertThat(site().resolve("templates/reach.html")).doesNotExist();

        // An empty master creates the page with no master template.
        boss.post("/__admin/pages/new", "slug", "gated", "master", "");
        boss.post("/__admin/pages/gated", "html", html, "title[en]", "Gated");
        boss.post("/__admin/pages/gated/enable");
        // Under ENFORCED, a save that breaks a rule (an image without alt text) is answered with
        // the rule's key, and the published page keeps its earlier content.
        lifecycle.updateEditorial("s1", EditorialLevel.ENFORCED);
        assertThat(boss.post("/__admin/pages/gated", "html", "<html><body><img src=a.png></body></html>").body())
                .contains("img.alt-missing");
        assertThat(anon().get("/gated").body()).contains("Write to us");
    }

    @Test
    void d4PendingRevisionIsReviewedAndPublished() throws Exception {
        boss.post("/__admin/pages/new", "slug", "news", "master", "");
        boss.post("/__admin/pages/news", "html", "<html><body><h1>Old news</h1></body></html>");
        boss.post("/__admin/pages/news/enable");
        // REVIEWED from here on: saves by a user without publish rights wait for review instead of
        // going live.
        lifecycle.updateEditorial("s1", EditorialLevel.REVIEWED);
        // This user's role holds only EDIT_PAGES, so enabling is refused with 403 while saving
        // still works.
        Browser ed = user("ed4", "EDIT_PAGES");
        assertThat(ed.post("/__admin/pages/news/enable").statusCode()).isEqualTo(403);
        ed.post("/__admin/pages/news", "html", "<html><body><h1>Fresh news</h1></body></html>", "title[en]", "N");
        assertThat(anon().get("/news").body()).contains("Old news");
        assertThat(boss.get("/__admin/review").body()).contains("news");
        // Returning the revision with a note sends it back; the editor must submit again before it
        // can be approved.
        boss.post("/__admin/review/news/return", "note", "shorter");
        ed.post("/__admin/pages/news/submit");
        // Approval posts back the fingerprint the review page rendered for the pending revision;
        // only after approval does the public page change.
        Matcher fp = Pattern.compile("name=\"fingerprint\" value=\"([^\"]+)\"")
                .matcher(boss.get("/__admin/review/news").body());
        assertThat(fp.find()).isTrue();
        boss.post("/__admin/review/news/approve", "fingerprint", fp.group(1));
        assertThat(anon().get("/news").body()).contains("Fresh news");
    }

    @Test
    void d5ManagedErrorPageAndFragment() throws Exception {
        // Creates the managed 404 page, stored as fragment _404; an unknown path then answers 404
        // with its content.
        boss.post("/__admin/fragments/error-pages", "code", "404");
        boss.post("/__admin/fragments/_404", "html", "<html><body><p>Lost here</p></body></html>");
        HttpResponse<String> missing = anon().get("/no-such-page");
        assertThat(missing.statusCode()).isEqualTo(404);
        assertThat(missing.body()).contains("Lost here");
        // A plain fragment; the list shows it next to the error page.
        boss.post("/__admin/fragments", "name", "_promo", "html", "<div>Sale</div>");
        assertThat(boss.get("/__admin/fragments").body()).contains("_promo", "_404");
    }

    @Test
    void d6d7SiteMessagesPerLocaleAndSiteConfiguration() throws Exception {
        // A new key with one value per site locale; the es value shows up as an input value in the
        // editor.
        boss.post("/__admin/messages", "newKey", "greeting", "newValue_en", "Hello", "newValue_es", "Hola");
        assertThat(boss.get("/__admin/messages").body()).contains("value=\"Hola\"");
        // Repeating the locale field sends both locales; paramKey and paramValue add a site
        // parameter that ends up in params.yml.
        boss.post("/__admin/config", "name", "Renamed", "locale", "en", "locale", "es", "defaultLocale", "en",
                "editorial", "advisory", "contactEmail", "hi@example.com", "paramKey", "brand", "paramValue", "Acme");
        assertThat(sites.find("s1").orElseThrow().name()).isEqualTo("Renamed");
        assertThat(site().resolve("params.yml")).content().contains("Acme");
    }

    @Test
    void d8StaticFilesAndDocuments() throws Exception {
        // An empty dir puts the file at the root of the site's static files, served at
        // /static/site.css.
        boss.upload("/__admin/static/upload", "files", "site.css", "b{}", "dir", "");
        assertThat(anon().get("/static/site.css").body()).isEqualTo("b{}");
        boss.post("/__admin/static/delete", "path", "site.css");
        assertThat(anon().get("/static/site.css").statusCode()).isEqualTo(404);
        // Documents are stored under static/doc; toggling one off hides it with 404 while the file
        // remains, and delete then removes it.
        boss.upload("/__admin/documents/upload", "file", "guide.pdf", "%PDF-1.4");
        assertThat(anon().get("/static/doc/guide.pdf").statusCode()).isEqualTo(200);
        boss.post("/__admin/documents/toggle", "path", "guide.pdf", "disable", "true");
        assertThat(anon().get("/static/doc/guide.pdf").statusCode()).isEqualTo(404);
        boss.post("/__admin/documents/delete", "path", "guide.pdf");
        assertThat(site().resolve("static/doc/guide.pdf")).doesNotExist();
    }

    @Test
    void d9BackupIsDownloadedAndRestored() throws Exception {
        boss.post("/__admin/pages/new", "slug", "keep", "master", "");
        boss.post("/__admin/pages/keep/enable");
        boss.post("/__admin/backups/create");
        assertThat(boss.get("/__admin/backups").body()).contains("backup-");
        // Sent directly with a byte handler, because the zip is binary; a string body would
        // corrupt it. Going around send also leaves the CSRF token untouched.
        HttpResponse<byte[]> zip = boss.http.send(boss.request("/__admin/backups/download").build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertThat(zip.statusCode()).isEqualTo(200);
        boss.post("/__admin/pages/keep/delete");
        assertThat(anon().get("/keep").statusCode()).isEqualTo(404);
        // ISO-8859-1 maps each byte 0–255 to one char and back, and upload encodes its body in
        // ISO-8859-1, so the zip bytes reach the server unchanged.
        boss.upload("/__admin/backups/restore", "file", "b.zip", new String(zip.body(), StandardCharsets.ISO_8859_1));
        // Restoring the backup taken before the delete brings the page back.
        assertThat(anon().get("/keep").statusCode()).isEqualTo(200);
    }

    @Test
    void d10SiteUserWithoutAPermissionSeesNoButtonAndIsRefused() throws Exception {
        // Grants go to the OPERATOR role by name, so every OPERATOR user gets them, including
        // users made in other tests on the shared site.
        Browser ed = user("ed10", "EDIT_PAGES");
        assertThat(boss.get("/__admin/users").body()).contains("ed10");
        assertThat(boss.get("/__admin/permissions").body()).contains("ed10");
        boss.post("/__admin/pages/new", "slug", "live", "master", "");
        boss.post("/__admin/pages/live/enable");
        // The home page shows no link to users and no button with an empty target.
        assertThat(ed.get("/__admin").body()).doesNotContain("href=\"/__admin/users\"", "href=\"\"");
        assertThat(ed.get("/__admin/users").statusCode()).isEqualTo(403);
        // The missing permission both hides the disable button in the list and refuses the post
        // itself with 403.
        assertThat(ed.get("/__admin/pages").body()).doesNotContain("/live/disable");
        assertThat(ed.post("/__admin/pages/live/disable").statusCode()).isEqualTo(403);
    }

    @Test
    void d11PluginSiteSettingsAndWidgetInstanceSettings() throws Exception {
        // Sets the plugin's site setting declared in the descriptor written by storage().
        boss.post("/__admin/plugins/greet/settings", "greeting", "Howdy");
        assertThat(boss.get("/__admin/plugins/greet/settings").body()).contains("value=\"Howdy\"");
        // The data-widget attribute in a fragment marks instance main of the greet-card widget,
        // which the widgets page then lists.
        boss.post("/__admin/fragments", "name", "_card", "html", "<div id=\"c\" data-widget=\"greet-card/main\"></div>");
        assertThat(boss.get("/__admin/widgets").body()).contains("/__admin/widgets/greet-card/main");
        // Stores the instance's own title in place of the descriptor default.
        boss.post("/__admin/widgets/greet-card/main", "title", "Big card");
        assertThat(boss.get("/__admin/widgets").body()).contains("value=\"Big card\"");
    }

    @Test
    void d12BandwidthLogsAndInsights() throws Exception {
        assertThat(boss.get("/__admin/bandwidth").statusCode()).isEqualTo(200);
        assertThat(boss.get("/__admin/insights").statusCode()).isEqualTo(200);
        // Saving the settings is itself audited, which is why the CSV export below contains
        // logs.settings-changed.
        boss.post("/__admin/logs", "retentionDays", "60");
        assertThat(boss.get("/__admin/logs").body()).contains("value=\"60\"");
        HttpResponse<String> csv = boss.get("/__admin/logs/audit.csv");
        assertThat(csv.headers().firstValue("content-type")).hasValueSatisfying(t -> assertThat(t).contains("csv"));
        assertThat(csv.body()).contains("logs.settings-changed");
        // The actor filter arrives percent-encoded, and the CSV link repeats it still encoded, so
        // the export uses the same filter.
        assertThat(boss.get("/__admin/logs?actor=ann%2Bshop%40example.com").body())
                .contains("/__admin/logs/audit.csv?actor=ann%2Bshop%40example.com");
    }

    @Test
    void d13MaintenanceSeoIconsAndManifest() throws Exception {
        // While maintenance is on, anonymous visitors get 503.
        boss.post("/__admin/maintenance", "enabled", "true", "message", "Back soon");
        assertThat(anon().get("/").statusCode()).isEqualTo(503);
        // Leaving out enabled, as an unchecked checkbox would, turns maintenance off.
        boss.post("/__admin/maintenance", "message", "");
        assertThat(anon().get("/").statusCode()).isNotEqualTo(503);
        boss.post("/__admin/seo", "googleVerification", "g-123");
        assertThat(boss.get("/__admin/seo").body()).contains("g-123");
        boss.post("/__admin/manifest", "name", "Site One", "themeColor", "#112233");
        assertThat(anon().get("/manifest.webmanifest").body()).contains("Site One", "#112233");
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 8 8\"><rect width=\"8\" height=\"8\"/></svg>";
        // Icons are generated from an uploaded SVG, and /favicon.svg then returns that SVG byte
        // for byte.
        boss.upload("/__admin/icons/generate", "svg", "i.svg", svg);
        assertThat(anon().get("/favicon.svg").body()).isEqualTo(svg);
    }

    /** A site user of the given name and tier OPERATOR whose role holds the given permission, signed in. */
    private Browser user(String name, String permission) throws Exception {
        // Creates the user as the master, then grants the permission to the whole OPERATOR role
        // before signing the new user in.
        boss.post("/__admin/users/create", "username", name, "password", PW, "tier", "OPERATOR");
        boss.post("/__admin/permissions/role-grant", "roleName", "OPERATOR", "permission", permission);
        return signIn(name);
    }

    /**
     * Signs in with a fresh cookie jar; the first GET picks up the session cookie and the login
     * form's CSRF token.
     */
    private Browser signIn(String username) throws Exception {
        Browser b = new Browser();
        b.get("/login");
        // The empty website field is part of the login form; a successful sign-in redirects to
        // /__admin.
        assertThat(b.post("/login", "username", username, "password", PW, "website", "")
                .headers().firstValue("location")).hasValue("/__admin");
        // Fetched after sign-in so the Browser holds a token from the signed-in session before its
        // first console post.
        b.get("/__admin");
        return b;
    }

    /**
     * No cookies and no token: a visitor who never signed in.
     */
    private Browser anon() {
        return new Browser();
    }

    /** One visitor with its cookies and the last CSRF token a page gave it. */
    private final class Browser {
        /**
         * Accepts every cookie to keep the session. The builder's default is to never follow
         * redirects, which is why tests can read 302 codes and Location headers.
         */
        final HttpClient http = HttpClient.newBuilder()
                .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
        /**
         * Empty until a response with a form arrives; a post before that sends an empty _csrf.
         */
        String token = "";

        HttpRequest.Builder request(String path) {
            return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        }

        HttpResponse<String> get(String path) throws Exception {
            return send(request(path).GET());
        }

        /**
         * Fields come in name/value pairs, and an odd count fails at fields[i + 1]. For example
         * post("/x", "a", "b c") sends "_csrf=T&a=b+c", where T is the current token.
         */
        HttpResponse<String> post(String path, String... fields) throws Exception {
            // The token is sent as it is, without URL encoding.
            StringBuilder form = new StringBuilder("_csrf=" + token);
            for (int i = 0; i < fields.length; i += 2) {
                form.append('&').append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
        }

        /**
         * Pairs in fields go first as plain parts, then _csrf, then the single file part last. The
         * body is encoded in ISO-8859-1, so each char of content up to 255 becomes one byte.
         */
        HttpResponse<String> upload(String path, String field, String filename, String content, String... fields)
                throws Exception {
            // A random boundary, so it cannot clash with the content of any part.
            String b = "----rw" + UUID.randomUUID();
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                        .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
            }
            body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"_csrf\"\r\n\r\n")
                    .append(token).append("\r\n--").append(b).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(field).append("\"; filename=\"").append(filename)
                    .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(content)
                    .append("\r\n--").append(b).append("--\r\n");
            return send(request(path).header("Content-Type", "multipart/form-data; boundary=" + b)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.ISO_8859_1)));
        }

        /**
         * Every response is read for a token; one without a form keeps the previous token, so a
         * redirect does not clear it.
         */
        private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            Matcher m = CSRF.matcher(response.body());
            if (m.find()) {
                token = m.group(1);
            }
            return response;
        }
    }
}
