/*
 * Starts the whole program once over a temporary data folder that is prepared before the context
 * exists, then drives it over real HTTP, a raw socket and the files it writes. The static block
 * writes console-saved settings, an interrupted restore of site second and a leftover preview, so
 * start-up has work to do. The dynamic properties point storage at that folder and join a
 * two-member loopback cluster, and seed creates site default, its tenant superadmin and an
 * application operator. Tests run in name order over one shared context, so any test that suspends
 * a site or turns on maintenance undoes it in a finally block.
 */
package mx.raldaro.runway;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import mx.raldaro.runway.document.DocumentService;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.protect.EdgeGuard;
import mx.raldaro.runway.protect.EdgeVerdict;
import mx.raldaro.runway.security.AppUserStore;
import mx.raldaro.runway.security.TenantProvisioning;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.site.SiteLifecycleService;
import mx.raldaro.runway.spi.model.Realm;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program started in active mode on a temporary data folder, clustered, with console-saved settings, an
 * interrupted restore and a preview left behind: the start-up work, the operational endpoints and the public
 * sites' gates over real HTTP. Site {@code default} answers on localhost, the recovered site on 127.0.0.1.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
@TestMethodOrder(MethodOrderer.MethodName.class)
class ActiveProgramTest {

    /**
     * Temporary root that holds the external storage folder and the backups folder. It is created
     * once at class load, so the property source, the second node and the assertions all see the
     * same paths.
     */
    static final Path DATA;
    static final Path EXT;
    static final String OP_PW = "Operator-pass-123";
    static final String ADMIN_PW = "Admin-pass-123";
    /**
     * One client serves every request and keeps no cookies, so a session travels only in the
     * Cookie headers that a test passes explicitly.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        // Hazelcast on loopback only
        System.setProperty("hazelcast.local.localAddress", "127.0.0.1");
        System.setProperty("hazelcast.socket.bind.any", "false");
        System.setProperty("hazelcast.phone.home.enabled", "false");
        // The static block runs at class load, before Spring builds the context, so Hazelcast
        // reads the properties above and start-up finds these files. Start-up applies
        // platform.yml, recovers the cut-off restore and sweeps the stray preview, which a03, a09
        // and a11 then check.
        try {
            DATA = Files.createTempDirectory("runway-active");
            EXT = Files.createDirectories(DATA.resolve("external"));
            Files.writeString(EXT.resolve("platform.yml"), """
                    settings:
                      runway.backups.schedule.enabled: "true"
                      runway.backups.schedule.cron: "* * * * * *"
                      runway.backups.retention.max-count: "1"
                      runway.proxy.trusted-cidrs: "127.0.0.1/32"
                    logLevels:
                      mx.raldaro.runway.page: WARN
                    """);
            // a restore cut off after the live site was moved aside
            Path old = Files.createDirectories(EXT.resolve("sites/.restore-work/second/old"));
            Files.writeString(old.resolve("site.yml"), """
                    id: second
                    name: Second
                    hosts: ["127.0.0.1"]
                    defaultLocale: en
                    locales: [en]
                    status: ACTIVE
                    """);
            // A preview template named rw-preview-1.html left inside a site's templates folder,
            // which a11 expects start-up to delete.
            Files.writeString(Files.createDirectories(EXT.resolve("sites/stray/templates"))
                    .resolve("rw-preview-1.html"), "<p>left over</p>");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Both nodes list the same two loopback members. This process takes port 8130 and the node
     * started in a07 takes 8131.
     */
    static String[] cluster(int port) {
        return new String[] {"runway.cluster.enabled=true", "runway.cluster.embedded.port=" + port,
                "runway.cluster.embedded.members=127.0.0.1:8130,127.0.0.1:8131"};
    }

    /**
     * Evaluated before the context is created, so these values take part in the environment at
     * start. Tokens HT, RT and ST are the bearer tokens the health, reload and scrape tests send.
     */
    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("runway.storage.external", EXT::toString);
        registry.add("runway.storage.backups", () -> DATA.resolve("backups").toString());
        registry.add("runway.security.app-master-id", () -> "app-master");
        registry.add("runway.health.token", () -> "HT");
        registry.add("runway.reload.token", () -> "RT");
        registry.add("runway.metrics.scrape-token", () -> "ST");
        // Quota 1 applies only to site second, and snapshots are taken every second. b6a therefore
        // sees that site turn to 503 after one request while site default stays open.
        registry.add("runway.bandwidth.quota.per-site.second", () -> "1");
        registry.add("runway.bandwidth.snapshot-seconds", () -> "1");
        for (String setting : cluster(8130)) {
            // The split is limited to two parts, so only the first '=' separates the key and the
            // rest stays as the value. Each iteration's kv is a fresh array, so every supplier
            // returns its own value.
            String[] kv = setting.split("=", 2);
            registry.add(kv[0], () -> kv[1]);
        }
    }

    @TestConfiguration(proxyBeanMethods = false)
    static class Guard {
        /** An edge guard such as a protection plugin puts in place of the permissive one. */
        @Bean
        @Primary
        EdgeGuard blockingEdgeGuard() {
            // Only the exact user agent "blocked-bot" is rejected, with status 429, as b6b checks;
            // every other request passes.
            return request -> "blocked-bot".equals(request.userAgent())
                    ? EdgeVerdict.reject(429, 60, "bot") : EdgeVerdict.pass();
        }
    }

    @LocalServerPort
    int port;
    @Autowired
    SiteLifecycleService lifecycle;
    @Autowired
    Environment environment;

    @BeforeAll
    static void seed(@Autowired SiteLifecycleService lifecycle, @Autowired TenantProvisioning provisioning,
                     @Autowired AppUserStore appUsers, @Autowired PasswordEncoder encoder,
                     @Autowired PlatformSettingsStore platform) {
        lifecycle.create("default", "Default Site", List.of("localhost"), Locale.ENGLISH, List.of(Locale.ENGLISH));
        platform.update(s -> s.withDefaultSiteId("default"));
        provisioning.provisionMaster(UUID.randomUUID().toString(), "admin", encoder.encode(ADMIN_PW), "default",
                "Default Site", "admin@example.com");
        appUsers.save(new User("app-master", "op", encoder.encode(OP_PW), "Op", null, true, true,
                Realm.APPLICATION, Set.of("SYSTEMSUPERADMIN"), List.of()));
    }

    String local() {
        return "http://localhost:" + port;
    }

    /**
     * Sends a GET when body is null and a POST with the body otherwise; headers are given as name,
     * value pairs. Bodies are decoded as ISO-8859-1, which maps every byte to one char, so gzip,
     * br and icon responses decode without error. IO and interrupt errors become
     * IllegalStateException, so tests and await lambdas need no throws clause.
     */
    static HttpResponse<String> send(String url, String body, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20));
        if (headers.length > 0) {
            request.headers(headers);
        }
        request.method(body == null ? "GET" : "POST",
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        try {
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps only the name=value part of each Set-Cookie and joins them with "; " to form a Cookie
     * header. When the response sets no cookie, the fallback is returned; for example, the login
     * form's cookie is kept after a POST that sets nothing new.
     */
    static String cookies(HttpResponse<?> response, String fallback) {
        String set = response.headers().allValues("Set-Cookie").stream().map(c -> c.split(";", 2)[0])
                .collect(Collectors.joining("; "));
        return set.isEmpty() ? fallback : set;
    }

    /** Signs in through a login form; answers the session cookie. */
    static String signIn(String base, String path, String username, String password) {
        // The GET yields both the CSRF token in the form and the session cookie the token belongs
        // to, and the POST must carry both.
        HttpResponse<String> form = send(base + path, null);
        Matcher csrf = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(form.body());
        assertThat(csrf.find()).isTrue();
        String cookie = cookies(form, "");
        HttpResponse<String> done = send(base + path, "username=" + username + "&password=" + password
                        + "&_csrf=" + URLEncoder.encode(csrf.group(1), StandardCharsets.UTF_8),
                "Cookie", cookie, "Content-Type", "application/x-www-form-urlencoded");
        // A successful login answers 302 to a location without "error". The cookies from that
        // response, or the form's cookies if it sets none, are the signed-in session.
        assertThat(done.statusCode()).isEqualTo(302);
        assertThat(done.headers().firstValue("Location").orElseThrow()).doesNotContain("error");
        return cookies(done, cookie);
    }

    /**
     * Name of a daily log file; for example, kind "access" gives access-<today in ISO form>.log.
     */
    static String day(String kind) {
        return kind + "-" + LocalDate.now() + ".log";
    }

    @Test
    void a03_consoleSavedKernelSettingsAreInForce() {
        assertThat(environment.getProperty("runway.backups.schedule.enabled")).isEqualTo("true");
        assertThat(environment.getProperty("runway.backups.schedule.cron")).isEqualTo("* * * * * *");
        assertThat(environment.getProperty("runway.proxy.trusted-cidrs")).isEqualTo("127.0.0.1/32");
    }

    @Test
    void a04_healthPerSiteWithDetailsForTheTokenAndStorage() {
        // Without a token the answer starts with status up and leaves out the site. The bearer HT
        // token adds the site and content details. Storage details come from actuator health, and
        // only for a signed-in operator.
        HttpResponse<String> open = send(local() + "/__health", null);
        assertThat(open.statusCode()).isEqualTo(200);
        assertThat(open.body()).startsWith("{\"status\":\"up\"").doesNotContain("\"site\"");
        assertThat(send(local() + "/__health", null, "Authorization", "Bearer HT").body())
                .contains("\"site\":\"default\"", "\"content\":\"ok\"");
        String operator = signIn(local(), "/app/login", "op", OP_PW);
        assertThat(send(local() + "/actuator/health", null, "Cookie", operator).body())
                .contains("\"storage\":{\"details\":{\"external\":\"" + EXT + "\",\"writable\":true},\"status\":\"UP\"}");
    }

    @Test
    void a05_reloadFromLoopbackWithTheToken() {
        // Reloading one site and reloading all sites both accept token RT from loopback, while a
        // wrong token gets 403.
        assertThat(send(local() + "/__reload/site/default", "", "Authorization", "Bearer RT").body())
                .contains("\"reloaded\":\"default\"");
        assertThat(send(local() + "/__reload/sites", "", "Authorization", "Bearer RT").statusCode()).isEqualTo(200);
        assertThat(send(local() + "/__reload/sites", "", "Authorization", "Bearer nope").statusCode()).isEqualTo(403);
    }

    @Test
    void a06_prometheusScrapeWithItsTokenShowsPerSiteRequests() {
        // Requests /about first so that a success sample for site default exists before the
        // scrape. Without token ST the endpoint does not answer 200.
        send(local() + "/about", null);
        assertThat(send(local() + "/actuator/prometheus", null).statusCode()).isNotEqualTo(200);
        HttpResponse<String> scrape = send(local() + "/actuator/prometheus", null, "Authorization", "Bearer ST");
        assertThat(scrape.statusCode()).isEqualTo(200);
        assertThat(scrape.body()).contains("runway_http_server_requests_seconds_count{outcome=\"success\",site=\"default\"}");
    }

    @Test
    void a07_twoNodesShareTheSessionAndSiteChanges() {
        // The second node shares the external and backups folders and the app-master id, and takes
        // a random port. Its scheduled backups are off, so only this node writes them.
        List<String> args = new java.util.ArrayList<>(List.of("--server.port=0", "--runway.storage.external=" + EXT,
                "--runway.storage.backups=" + DATA.resolve("backups"), "--runway.security.app-master-id=app-master",
                "--runway.backups.schedule.enabled=false"));
        for (String setting : cluster(8131)) {
            args.add("--" + setting);
        }
        try (ConfigurableApplicationContext node2 = new SpringApplicationBuilder(RunwayApplication.class)
                .run(args.toArray(String[]::new))) {
            String other = "http://localhost:" + node2.getEnvironment().getProperty("local.server.port");
            assertThat(send(other + "/", null).statusCode()).isEqualTo(200);
            // A session cookie obtained on node one opens /__app on node two, while node two
            // redirects a request without it. This shows the session is shared through the
            // cluster.
            String session = signIn(local(), "/app/login", "op", OP_PW);
            assertThat(send(other + "/__app", null, "Cookie", session).statusCode()).isEqualTo(200);
            assertThat(send(other + "/__app", null).statusCode()).isEqualTo(302);

            lifecycle.setMaintenance("default", true, "Back soon");
            try {
                // Maintenance set on node one must reach node two within ten seconds. The finally
                // block reopens the site so later tests see 200.
                await().atMost(Duration.ofSeconds(10)).until(() -> send(other + "/", null).statusCode() == 503);
            } finally {
                lifecycle.setMaintenance("default", false, null);
            }
        }
    }

    @Test
    void a09_scheduledBackupsAndTheInterruptedRestoreRecovered() {
        // Start-up recovery put site second back in place and removed its work folder.
        assertThat(EXT.resolve("sites/second/site.yml")).exists();
        assertThat(EXT.resolve("sites/.restore-work/second")).doesNotExist();
        // The every-second schedule must produce at least one zip for site default within ten
        // seconds.
        await().atMost(Duration.ofSeconds(10)).until(() -> Files.isDirectory(DATA.resolve("backups/default"))
                && Files.list(DATA.resolve("backups/default")).anyMatch(p -> p.toString().endsWith(".zip")));
    }

    @Test
    void a10_activityJournalAccessAndAuditLogs() throws IOException {
        // The application sign-in is expected in the activity journal at once. The page view and
        // the site sign-in at /login go to the site's own access and audit logs, which are awaited
        // for up to five seconds.
        signIn(local(), "/app/login", "op", OP_PW);
        assertThat(Files.readString(EXT.resolve("activity/activity-" + LocalDate.now() + ".log")))
                .contains("\top\tlogin.success\t");
        send(local() + "/about", null);
        signIn(local(), "/login", "admin", ADMIN_PW);
        Path logs = EXT.resolve("sites/default/logs");
        await().atMost(Duration.ofSeconds(5)).untilAsserted(() -> {
            assertThat(Files.readString(logs.resolve(day("access")))).contains("\tGET\t/about\t200");
            assertThat(Files.readString(logs.resolve(day("audit")))).contains("\tadmin\tlogin.success\t");
        });
    }

    @Test
    void a11_startupSweepAndStoredLogLevels() {
        // The preview file was swept at start, and INFO is off for the page logger because
        // platform.yml set it to WARN.
        assertThat(EXT.resolve("sites/stray/templates/rw-preview-1.html")).doesNotExist();
        assertThat(LoggerFactory.getLogger("mx.raldaro.runway.page").isInfoEnabled()).isFalse();
    }

    @Test
    void b1_pageWithValidatorsNonceHeadAndCompression() {
        // The home page must carry a CSP header with a nonce and an ETag. Repeating the request
        // with If-None-Match must return 304, and /about must come back in whichever of gzip or br
        // the client accepts.
        HttpResponse<String> home = send(local() + "/", null);
        assertThat(home.statusCode()).isEqualTo(200);
        assertThat(home.headers().firstValue("Content-Security-Policy").orElseThrow()).contains("'nonce-");
        assertThat(home.body()).contains("<html lang=\"en\"", "<link rel=\"manifest\" href=\"/manifest.webmanifest\">",
                "Default Site");
        String etag = home.headers().firstValue("ETag").orElseThrow();
        assertThat(send(local() + "/", null, "If-None-Match", etag).statusCode()).isEqualTo(304);
        for (String coding : List.of("gzip", "br")) {
            assertThat(send(local() + "/about", null, "Accept-Encoding", coding).headers()
                    .firstValue("Content-Encoding")).hasValue(coding);
        }
    }

    @Test
    void b2_staticFilesAndDisabledDocuments(@Autowired DocumentService documents) throws IOException {
        // Files written under sites/default/static are served at /static/... with a matching
        // content type. An HTML file there must carry CSP "sandbox".
        Path css = Files.createDirectories(EXT.resolve("sites/default/static/css")).resolve("site.css");
        Files.writeString(css, "body{color:red}");
        HttpResponse<String> file = send(local() + "/static/css/site.css", null);
        assertThat(file.headers().firstValue("Content-Type").orElseThrow()).startsWith("text/css");
        assertThat(file.body()).isEqualTo("body{color:red}");
        Files.writeString(css.resolveSibling("note.html"), "<p>note</p>");
        assertThat(send(local() + "/static/css/note.html", null).headers().firstValue("Content-Security-Policy"))
                .hasValue("sandbox");
        // A disabled document answers 404 while an enabled one answers 200.
        documents.add("default", "menu.pdf", new byte[] {1});
        documents.add("default", "old.pdf", new byte[] {2});
        documents.setDisabled("default", "old.pdf", true);
        assertThat(send(local() + "/static/doc/menu.pdf", null).statusCode()).isEqualTo(200);
        assertThat(send(local() + "/static/doc/old.pdf", null).statusCode()).isEqualTo(404);
        // A request that fails while metered still gets the error status, not a bare 200.
        documents.setDisabled("default", "old.pdf", false);
        Path state = EXT.resolve("sites/default/doc-state.yml");
        // An unparseable doc-state.yml makes serving a document fail with 500. The last line
        // writes a valid empty list back so later tests are not affected.
        Files.writeString(state, "paths: [unclosed");
        assertThat(send(local() + "/static/doc/menu.pdf", null).statusCode()).isEqualTo(500);
        Files.writeString(state, "paths: []");
    }

    @Test
    void b3_errorPagesFromTheSiteElseTheProgram() throws IOException {
        Files.writeString(EXT.resolve("sites/default/templates/_404.html"), "<html><body>Lost in the bakery</body></html>");
        HttpResponse<String> own = send(local() + "/no-such-page", null);
        assertThat(own.statusCode()).isEqualTo(404);
        assertThat(own.body()).contains("Lost in the bakery");
        HttpResponse<String> program = send("http://127.0.0.1:" + port + "/no-such-page", null);
        assertThat(program.statusCode()).isEqualTo(404);
        assertThat(program.body()).contains("404 Not Found");
    }

    @Test
    void b4_iconsAndManifest() {
        // Each of the five icon paths must answer 200, and the manifest must have its own content
        // type and point at the 512 icon.
        for (String icon : List.of("/favicon.svg", "/favicon.ico", "/apple-touch-icon.png", "/icon-192.png",
                "/icon-512.png")) {
            assertThat(send(local() + icon, null).statusCode()).as(icon).isEqualTo(200);
        }
        HttpResponse<String> manifest = send(local() + "/manifest.webmanifest", null);
        assertThat(manifest.headers().firstValue("Content-Type").orElseThrow()).startsWith("application/manifest+json");
        assertThat(manifest.body()).contains("/icon-512.png");
    }

    @Test
    void b5_cspReportsAreTakenIn() {
        // A report sent as application/csp-report is accepted with 204.
        assertThat(send(local() + "/__csp-report", "{\"csp-report\":{\"violated-directive\":\"script-src\"}}",
                "Content-Type", "application/csp-report").statusCode()).isEqualTo(204);
    }

    @Test
    void b6a_suspendedMaintenanceAndOverQuotaSitesAnswer503() {
        // Suspension gives 503, and maintenance gives 503 with its message. Each is undone in
        // finally, and the closing 200 confirms site default is open again.
        lifecycle.suspend("default");
        try {
            assertThat(send(local() + "/", null).statusCode()).isEqualTo(503);
        } finally {
            lifecycle.resume("default");
        }
        lifecycle.setMaintenance("default", true, "Back at nine");
        try {
            HttpResponse<String> held = send(local() + "/", null);
            assertThat(held.statusCode()).isEqualTo(503);
            assertThat(held.body()).contains("Back at nine");
        } finally {
            lifecycle.setMaintenance("default", false, null);
        }
        assertThat(send(local() + "/", null).statusCode()).isEqualTo(200);
        String second = "http://127.0.0.1:" + port + "/";
        // The first request to site second uses its quota of 1. The await allows for the
        // one-second bandwidth snapshot, after which the site answers 503 with Retry-After 3600.
        send(second, null);
        await().atMost(Duration.ofSeconds(10)).until(() -> send(second, null).statusCode() == 503);
        assertThat(send(second, null).headers().firstValue("Retry-After")).hasValue("3600");
    }

    @Test
    void b6b_edgeGuardBodyLimitsSlowClientsAndTrustedProxies() throws Exception {
        // The guard from Guard answers 429 for the blocked agent. A form body of 300,000
        // characters to /login is refused with 413.
        assertThat(send(local() + "/", null, "User-Agent", "blocked-bot").statusCode()).isEqualTo(429);
        assertThat(send(local() + "/login", "a=" + "x".repeat(300_000),
                "Content-Type", "application/x-www-form-urlencoded").statusCode()).isEqualTo(413);
        // The raw request declares 50000 bytes of body but sends ten bytes every 200 ms, at most
        // 30 times, stopping once the server has written anything. The server is expected to
        // answer the slow client with 408.
        try (Socket slow = new Socket("localhost", port)) {
            OutputStream out = slow.getOutputStream();
            out.write(("POST /__csp-report HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/csp-report\r\n"
                    + "Content-Length: 50000\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = slow.getInputStream();
            for (int i = 0; i < 30 && in.available() == 0; i++) {
                out.write("xxxxxxxxxx".getBytes(StandardCharsets.US_ASCII));
                Thread.sleep(200);
            }
            assertThat(new String(in.readNBytes(12), StandardCharsets.US_ASCII)).isEqualTo("HTTP/1.1 408");
        }
        send(local() + "/about", null, "X-Forwarded-For", "203.0.113.9");
        await().atMost(Duration.ofSeconds(5)).untilAsserted(() -> assertThat(
                Files.readString(EXT.resolve("sites/default/logs/" + day("access"))))
                .contains("\t203.0.113.0\tGET\t/about\t200"));
    }
}
