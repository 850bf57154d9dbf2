/*
 * Runs the whole platform on a random port with the built example plugin loaded from a temporary
 * plugins folder. Two deliberately broken neighbours sit beside it: a renamed copy and a jar that
 * carries a kernel class. Tests run in method-name order and share one context, the seeded site
 * and users, and the static signed-in browsers boss and op. The e2 tests reach each extension
 * point over HTTP through Browser, which keeps cookies and resends the last CSRF token it saw. e3
 * starts separate programs in another folder to check quarantine after a failed start, relaunch,
 * retry, uninstall and reinstall.
 */
package mx.raldaro.runway.plugin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import mx.raldaro.runway.RunwayApplication;
import mx.raldaro.runway.backup.BackupService;
import mx.raldaro.runway.protect.NoCaptchaService;
import mx.raldaro.runway.protect.NoSiteLoginProtectionControl;
import mx.raldaro.runway.security.AppUserStore;
import mx.raldaro.runway.security.TenantProvisioning;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.site.SiteLifecycleService;
import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.SiteLoginProtectionControl;
import mx.raldaro.runway.spi.model.Realm;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Part E with the example plugin (examples/hello-plugin, built before this module) copied into a temporary
 * plugins folder and loaded by the real plugin loader: each extension point reached from its caller over HTTP,
 * and the quarantine, relaunch, retry and essential floor across fresh starts.
 */
@SpringBootTest(classes = RunwayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.MethodName.class)
class HelloPluginJobsTest {

    /** The example's package as its build leaves it, relative to this module. */
    static final Path BUILT = Path.of("../examples/hello-plugin/target/hello-plugin/hello");
    /**
     * One password serves both seeded accounts, and signIn always sends it.
     */
    static final String PW = "Hello-pass-123";
    /**
     * This pattern picks the hidden _csrf value out of any page so the next form post can send it.
     */
    static final Pattern CSRF = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");

    @TempDir
    static Path root;

    @DynamicPropertySource
    static void plugins(DynamicPropertyRegistry registry) throws IOException {
        // The plugins are laid out before the context starts, so the loader finds all three at
        // startup.
        Path plugins = root.resolve("main/external/plugins");
        copy(BUILT, plugins.resolve("hello"));
        // the same package under another id: its bean names lack that id's prefix
        copy(BUILT, plugins.resolve("hellocopy"));
        Path yml = plugins.resolve("hellocopy/plugin.yml");
        // Only the id line changes, so the copy's beans keep the "hello" naming. e1 expects the
        // loader to block it.
        Files.writeString(yml, Files.readString(yml).replace("\nid: hello\n", "\nid: hellocopy\n"));
        // a jar that defines a class in the kernel's package
        Path rogue = Files.createDirectories(plugins.resolve("rogue"));
        Files.writeString(rogue.resolve("plugin.yml"), "id: rogue\nversion: 1.0.0\n");
        // The jar holds the kernel's own RunwayApplication.class at its kernel path. e1 expects
        // that jar to be blocked for carrying internal classes.
        try (var jar = new JarOutputStream(Files.newOutputStream(rogue.resolve("rogue.jar")));
             InputStream cls = RunwayApplication.class.getResourceAsStream("RunwayApplication.class")) {
            jar.putNextEntry(new ZipEntry("mx/raldaro/runway/RunwayApplication.class"));
            cls.transferTo(jar);
        }
        // Each "--key=value" argument loses its dashes and is split at the first "=". The shared
        // context then gets the same settings that e3 passes on its command line.
        for (String arg : args(root.resolve("main"))) {
            String[] kv = arg.substring(2).split("=", 2);
            registry.add(kv[0], () -> kv[1]);
        }
    }

    static List<String> args(Path dir) {
        return List.of("--runway.storage.external=" + dir.resolve("external"),
                "--runway.storage.backups=" + dir.resolve("backups"), "--runway.security.app-master-id=app-master",
                "--runway.console.hosts=localhost");
    }

    /**
     * Directories are created before their contents because the walk visits each directory first.
     * Files.copy is called without a replace option, so every target must not exist yet.
     */
    static void copy(Path from, Path to) throws IOException {
        // A clear message appears when the example plugin was not built first.
        assertThat(from.resolve("hello.jar")).as("build examples/hello-plugin first").exists();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : files.toList()) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target);
                }
            }
        }
    }

    /** The operator {@code op} of the given program. */
    static void operator(ApplicationContext ctx) {
        // The operator account is saved in the application realm with the SYSTEMSUPERADMIN role,
        // and its password is encoded by the context's own encoder. e3 reuses this to seed its
        // second program.
        ctx.getBean(AppUserStore.class).save(new User("app-master", "op", ctx.getBean(PasswordEncoder.class).encode(PW),
                "Op", null, true, true, Realm.APPLICATION, Set.of("SYSTEMSUPERADMIN"), List.of()));
    }

    @LocalServerPort
    int port;

    /**
     * These are static so that one sign-in per account serves every test that runs in the shared
     * context.
     */
    static Browser boss;
    static Browser op;

    @BeforeAll
    static void seed(@Autowired ApplicationContext ctx, @Autowired SiteLifecycleService lifecycle,
                     @Autowired TenantProvisioning provisioning, @Autowired PasswordEncoder encoder) {
        // a new site: the plugin's listener installs its starter page there
        lifecycle.create("default", "Site One", List.of("localhost"), Locale.ENGLISH, List.of(Locale.ENGLISH));
        // The site master "boss" is given a random id and tied to the site "default" created just
        // above.
        provisioning.provisionMaster(UUID.randomUUID().toString(), "boss", encoder.encode(PW), "default", "Boss", "");
        operator(ctx);
    }

    Browser anon() {
        return new Browser("http://localhost:" + port);
    }

    Browser boss() throws Exception {
        // The first call signs in, and later calls reuse the same cookies and session.
        return boss == null ? boss = anon().signIn("/login", "boss") : boss;
    }

    Browser op() throws Exception {
        return op == null ? op = anon().signIn("/app/login", "op") : op;
    }

    Path site() {
        return root.resolve("main/external/sites/default");
    }

    @Test
    void e1LoadedFromThePluginsFolderWithItsChecks(@Autowired PluginRuntime runtime) throws Exception {
        // Of the three folders, only "hello" loads. The other two are blocked, each with its own
        // reason.
        assertThat(runtime.loaded()).extracting(LoadedPlugin::id).containsExactly("hello");
        assertThat(runtime.blocked().get("hellocopy")).contains("breaks the plugin rules");
        assertThat(runtime.blocked().get("rogue")).contains("internal classes");
        // The plugin's static files are served anonymously under its own prefix.
        assertThat(anon().get("/__plugin/hello/static/hello.css").body()).contains(".hello-card");
    }

    @Test
    void e2aContentSourceWidgetHeadAndSiteSettings() throws Exception {
        // The site setting "greeting" is saved through the site console for the default site.
        boss().post("/__admin/plugins/hello/settings", "greeting", "Hi from s1");
        Path index = site().resolve("templates/index.html");
        // A placeholder for the plugin's widget is inserted into the home template. The post on
        // the next line sets the widget's title.
        Files.writeString(index, Files.readString(index)
                .replace("</main>", "<div id=\"hello1\" data-widget=\"hello-card/home\"></div></main>"));
        boss().post("/__admin/widgets/hello-card/home", "title", "Card title");

        // The plugin page shows the saved greeting. It also carries the plugin's stylesheet in its
        // head and a form that posts back to the plugin route.
        assertThat(anon().get("/hello").body()).contains("<p class=\"hello-greeting\">Hi from s1</p>",
                "<link rel=\"stylesheet\" href=\"/__plugin/hello/static/hello.css\">", "action=\"/hello/sign\"");
        // The home page renders the widget with the saved title and the site's name.
        assertThat(anon().get("/").body()).contains("<strong>Card title</strong><span>Site One</span>");
    }

    @Test
    void e2bRoutesAnonymousWithACapturedFormAndSignedIn() throws Exception {
        // An anonymous form post is answered with plain text and a robots header that keeps the
        // answer out of indexes.
        HttpResponse<String> signed = anon().post("/hello/sign", "name", "Ana");
        assertThat(signed.body()).isEqualTo("Thank you, Ana.");
        assertThat(signed.headers().firstValue("X-Robots-Tag")).hasValue("noindex, nofollow");
        // The same route refuses a JSON body with 415.
        assertThat(anon().send(anon().request("/hello/sign").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}"))).statusCode()).isEqualTo(415);
        // The signatures list is forbidden anonymously but open to the site master, who sees the
        // name posted above.
        assertThat(anon().get("/hello/signatures").statusCode()).isEqualTo(403);
        assertThat(boss().get("/hello/signatures").body()).contains("Ana");
    }

    @Test
    void e2cQualityFindingInTheEditorSaveAndTheListenerHearsIt() throws Exception {
        // This page deliberately has no heading. The editor then shows the plugin's
        // "hello.no-heading" finding, and the plugin's admin screen names the last saved page.
        boss().post("/__admin/pages/new", "slug", "plain", "title", "Plain", "master", "_master");
        boss().post("/__admin/pages/plain", "html", "<html><head><title>Plain</title></head><body><main><p>No heading"
                + "</p></main></body></html>", "path", "/plain", "title[en]", "Plain");
        assertThat(boss().get("/__admin/pages/plain/edit").body()).contains("hello.no-heading");
        assertThat(boss().get("/__admin/hello").body()).contains("(last: default/plain)");
    }

    @Test
    void e2dBackupCarriesThePluginDataAndRestoreBringsItBack(@Autowired BackupService backups) throws Exception {
        anon().post("/hello/sign", "name", "Bo");
        Path file = site().resolve("plugins/hello/signatures.txt");
        String before = Files.readString(file);
        var zip = new ByteArrayOutputStream();
        // The backup holds two copies of signatures.txt: the site's own file and the plugin's
        // export under plugin-data.
        backups.backup("default", zip);
        // without the site's own copy of the file, only the plugin's import can bring it back
        var stripped = new ByteArrayOutputStream();
        boolean exported = false;
        try (var in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
             var out = new ZipOutputStream(stripped)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // The export is only recorded while copying, and every entry except the site's own
                // signatures file is copied into the stripped zip.
                exported |= e.getName().equals("plugin-data/hello/signatures.txt");
                if (!e.getName().equals("site/plugins/hello/signatures.txt")) {
                    out.putNextEntry(new ZipEntry(e.getName()));
                    in.transferTo(out);
                }
            }
        }
        assertThat(exported).isTrue();
        // Another signature changes the file after the backup. The restore must put back the
        // earlier content.
        anon().post("/hello/sign", "name", "Cy");

        backups.restore("default", new ByteArrayInputStream(stripped.toByteArray()));
        // Since the site's copy was stripped, the matching content proves the plugin's import
        // restored it.
        assertThat(Files.readString(file)).isEqualTo(before);
    }

    @Test
    void e2eScreensAndSettingsInBothConsolesStarterPageAndDefaults(@Autowired ApplicationContext ctx) throws Exception {
        // The operator console answers in Spanish when the request asks for it, while the site
        // console shows English text and the starter page's path.
        assertThat(op().get("/__app/hello", "Accept-Language", "es").body()).contains("La versión 1.0.0 está en marcha.");
        assertThat(boss().get("/__admin/hello").body()).contains("Version 1.0.0 is running.",
                "The starter page is at /hello-welcome.");
        // This page was installed by the plugin's listener when seed created the site.
        assertThat(anon().get("/hello-welcome").body()).contains("The hello plugin installed this page.");
        // The page is opened first so the following post carries its CSRF token.
        op().get("/__app/plugins/hello/settings");
        op().post("/__app/plugins/hello/settings", "max-signatures", "7");
        // App-level plugin settings are written to plugin-settings/hello.yml under the external
        // folder.
        assertThat(Files.readString(root.resolve("main/external/plugin-settings/hello.yml"))).contains("max-signatures: 7");
        // No protection plugin is loaded, so the no-op captcha and login-protection beans are in
        // place.
        assertThat(ctx.getBean(CaptchaService.class)).isInstanceOf(NoCaptchaService.class);
        assertThat(ctx.getBean(SiteLoginProtectionControl.class)).isInstanceOf(NoSiteLoginProtectionControl.class);
    }

    @Test
    void e3QuarantineRelaunchWithoutItRetryEssentialFloorAndReinstall() throws Exception {
        // A separate folder and port 0 keep these starts apart from the shared context. The
        // fail-at-start setting makes the hello plugin break the start.
        Path dir = root.resolve("second");
        copy(BUILT, dir.resolve("external/plugins/hello"));
        String[] failing = Stream.concat(Stream.of("--server.port=0", "--runway.plugin.hello.fail-at-start=true"),
                args(dir).stream()).toArray(String[]::new);
        try {
            assertThatThrownBy(() -> new SpringApplicationBuilder(RunwayApplication.class).run(failing))
                    .hasRootCauseMessage("the hello plugin's app setting fail-at-start is on");
            // The failed start leaves 42 as the exit code to use.
            assertThat(PluginQuarantine.exitCodeAfterFailure()).hasValue(42);
        } finally {
            // Quarantine state is static, and this reset keeps it from leaking into later starts.
            PluginQuarantine.resetForTests();
        }
        Path marker = dir.resolve("external/plugin-quarantine/hello.yml");
        // The quarantine marker records the exception that broke the start.
        assertThat(Files.readString(marker)).contains("IllegalStateException: the hello plugin's app setting");
        Files.createDirectories(dir.resolve("external/plugins/protection"));
        // A disabled "protection" plugin is placed in the folder before the relaunch.
        Files.writeString(dir.resolve("external/plugins/protection/plugin.yml"), "id: protection\nversion: 1.0.0\nenabled: false\n");

        // The relaunch uses the same arguments, but hello stays out because it is quarantined. The
        // essential check reports a failure, and the public site answers 503 while the operator
        // console still works.
        try (ConfigurableApplicationContext again = new SpringApplicationBuilder(RunwayApplication.class).run(failing)) {
            PluginRuntime runtime = again.getBean(PluginRuntime.class);
            assertThat(runtime.loaded()).isEmpty();
            assertThat(runtime.blocked().get("hello")).startsWith("quarantined: it broke the platform's startup");
            assertThat(runtime.essentialFailed()).isTrue();
            again.getBean(SiteLifecycleService.class).create("default", "Two", List.of("localhost"), Locale.ENGLISH,
                    List.of(Locale.ENGLISH));
            operator(again);
            Browser b = new Browser("http://localhost:" + again.getEnvironment().getProperty("local.server.port"));
            assertThat(b.get("/").statusCode()).isEqualTo(503);
            b.signIn("/app/login", "op");
            // The apostrophe is HTML-escaped in the page. The failure count must not show as
            // "null".
            assertThat(b.get("/__app/plugins").body()).contains("quarantined: it broke the platform&#39;s startup")
                    .doesNotContain("failures: null");
            // Retry removes the marker, and uninstall removes the plugin folder.
            b.post("/__app/plugins/hello/retry");
            assertThat(marker).doesNotExist();
            b.post("/__app/plugins/hello/uninstall");
            assertThat(dir.resolve("external/plugins/hello")).doesNotExist();
            // Opening the page refreshes the CSRF token before the upload.
            b.get("/__app/plugins");
            // Uploading the built zip puts hello.jar back in the plugins folder.
            b.upload("/__app/plugins/upload", Files.readAllBytes(BUILT.resolve("../../hello-plugin.zip")));
            assertThat(dir.resolve("external/plugins/hello/hello.jar")).exists();
        }
    }

    /** One visitor: its cookies, and the CSRF token of the last page it opened. */
    static final class Browser {
        /**
         * Each Browser has its own cookie store that accepts all cookies, so the session survives
         * between requests.
         */
        final HttpClient http = HttpClient.newBuilder()
                .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
        final String base;
        /**
         * The token starts empty, and send replaces it whenever a page carries a new one.
         */
        String token = "";

        Browser(String base) {
            this.base = base;
        }

        HttpRequest.Builder request(String path) {
            return HttpRequest.newBuilder(URI.create(base + path));
        }

        HttpResponse<String> get(String path, String... headers) throws Exception {
            HttpRequest.Builder r = request(path);
            // Extra headers are given as name and value pairs.
            return send(headers.length == 0 ? r : r.headers(headers));
        }

        HttpResponse<String> post(String path, String... fields) throws Exception {
            // The CSRF token always goes first. Fields follow as name and value pairs, and only
            // the values are URL-encoded.
            StringBuilder form = new StringBuilder("_csrf=" + token);
            for (int i = 0; i < fields.length; i += 2) {
                form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
        }

        HttpResponse<String> upload(String path, byte[] zip) throws Exception {
            // The boundary comes from the clock so it will not occur in the zip bytes. The token
            // travels in the query string because the body is multipart.
            String b = "rw" + System.nanoTime();
            var body = new ByteArrayOutputStream();
            body.writeBytes(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.zip\"\r\n"
                    + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.writeBytes(zip);
            body.writeBytes(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send(request(path + "?_csrf=" + token).header("Content-Type", "multipart/form-data; boundary=" + b)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        }

        /**
         * Every response is scanned, so the browser always holds the token of the last page that
         * had one.
         */
        HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            Matcher m = CSRF.matcher(response.body());
            if (m.find()) {
                token = m.group(1);
            }
            return response;
        }

        /** Signs in at a login form and opens the page it leads to (the token changes at sign-in). */
        Browser signIn(String login, String username) throws Exception {
            get(login);
            // A successful login answers with a redirect. orElseThrow fails the test when no
            // Location header comes back.
            String to = post(login, "username", username, "password", PW, "website", "").headers()
                    .firstValue("Location").orElseThrow();
            assertThat(to).doesNotContain("error");
            get(to.replaceFirst("^https?://[^/]+", ""));
            return this;
        }
    }
}
