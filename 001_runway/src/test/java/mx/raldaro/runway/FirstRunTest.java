/*
 * Starts the program on a data folder that does not exist yet, so it comes up in wizard mode, and
 * completes setup over HTTP. It then launches a second context on the same folder as the relaunch,
 * with TLS, an HTTP redirect connector and the demo settings. Tests run in method-name order: a1
 * creates relaunched and a8 uses it, and AfterAll closes it, since the Spring test context only
 * manages the first. The keystore made by keytool is both served by the relaunch and trusted by
 * the clients built in tls, and served reads back which certificate the server presents.
 */
package mx.raldaro.runway;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.Mockito.verify;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import mx.raldaro.runway.wizard.Restarter;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.jetty.JettyWebServer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.server.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * The first start on an empty data folder (wizard mode) with the first-run demo switched on, then the relaunch
 * the README's loop performs, here terminating TLS from a keystore made with keytool.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
@TestMethodOrder(MethodOrderer.MethodName.class)
class FirstRunTest {

    static final Path DATA;
    static final Path EXT;

    static {
        try {
            DATA = Files.createTempDirectory("runway-first-run");
            // EXT is only resolved and never created, so the first start finds no data.
            EXT = DATA.resolve("external");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("runway.storage.external", EXT::toString);
        registry.add("runway.storage.backups", () -> DATA.resolve("backups").toString());
        // Demo id and master password; the relaunch passes the same two, and a1 expects site
        // bakery there.
        registry.add("runway.demo.first-run.id", () -> "bakery");
        registry.add("runway.demo.first-run.master-password", () -> "Demo-pass-1234");
    }

    /** Stands in for the exit with code 42, which would end the test JVM. */
    @MockitoBean
    Restarter restarter;

    @LocalServerPort
    int port;

    /**
     * Set by a1 and read by a8 and https(); it stays null if a1 fails before the relaunch.
     */
    static ConfigurableApplicationContext relaunched;

    @AfterAll
    static void stop() {
        if (relaunched != null) {
            relaunched.close();
        }
    }

    /**
     * A non-null form makes a POST with the form content type; otherwise a GET. Extra headers come
     * as name/value pairs.
     */
    static HttpResponse<String> send(HttpClient client, String url, String form, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20));
        if (form != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(form)).header("Content-Type",
                    "application/x-www-form-urlencoded");
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        try {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * EC key pair under alias runway in a PKCS12 store, valid two days, with names for localhost
     * and bakery.localhost so both hosts verify.
     */
    static void keytool(Path keystore) throws Exception {
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "runway", "-keyalg", "EC", "-keystore", keystore.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-dname", "CN=localhost", "-validity", "2",
                "-ext", "SAN=dns:localhost,dns:bakery.localhost").redirectErrorStream(true).start();
        // Output is drained so keytool cannot block on a full pipe before it exits; the exit code
        // must be zero.
        keytool.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        assertThat(keytool.waitFor()).isZero();
    }

    /**
     * Reads the certificate the keystore holds under alias runway, with the shared store password.
     */
    static X509Certificate certificate(Path keystore) throws Exception {
        return (X509Certificate) KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray())
                .getCertificate("runway");
    }

    /** A client that trusts the given self-signed certificates, with no TLS session carried over. */
    static HttpClient tls(Path... keystores) throws Exception {
        // Loading with nulls starts an empty in-memory store, then one entry is added per
        // keystore, named by its file name.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        for (Path keystore : keystores) {
            trusted.setCertificateEntry(keystore.getFileName().toString(), certificate(keystore));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(context).build();
    }

    /**
     * Port the relaunched context actually bound, since it was started with port 0.
     */
    static String https() {
        return "https://localhost:" + relaunched.getEnvironment().getProperty("local.server.port");
    }

    @Test
    void a1_setupThenTheRelaunchComesUpActiveAndTheOperatorSignsIn() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String wizard = "http://localhost:" + port;
        // In wizard mode the login page redirects to setup, the setup form asks for a site admin,
        // and the chrome assets load.
        assertThat(send(http, wizard + "/app/login", null).headers().firstValue("Location")).hasValueSatisfying(
                location -> assertThat(location).endsWith("/setup"));
        assertThat(send(http, wizard + "/setup", null).body()).contains("siteAdminUsername");
        assertThat(send(http, wizard + "/__assets/runway-chrome.js", null).statusCode()).isEqualTo(200);
        // Setup creates operator op and site admin admin, with the email fields left empty.
        HttpResponse<String> done = send(http, wizard + "/setup", "username=op&password=Operator-pass-123"
                + "&displayName=Op&recoveryEmail=&siteAdminUsername=admin&siteAdminPassword=Admin-pass-123"
                + "&siteAdminEmail=");
        assertThat(done.statusCode()).isEqualTo(200);
        // The restarting page's inline script, which returns to /app/login, runs under the CSP's nonce.
        java.util.regex.Matcher nonce = java.util.regex.Pattern.compile("<script nonce=\"([^\"]+)\"").matcher(done.body());
        assertThat(nonce.find()).isTrue();
        assertThat(done.headers().firstValue("Content-Security-Policy")).hasValueSatisfying(
                csp -> assertThat(csp).contains("'nonce-" + nonce.group(1) + "'"));
        // Setup asks the mocked restarter to restart, and has written site default and the app
        // master id into application.yml.
        verify(restarter).restart();
        assertThat(EXT.resolve("sites/default/site.yml")).exists();
        assertThat(Files.readString(EXT.resolve("application.yml"))).contains("app-master-id: app-master");

        // The relaunch serves HTTPS on a random port from the generated keystore, plain HTTP
        // redirects on another random port, and ACME files from DATA/acme; app-master-id is not
        // passed, so its value must come from the wizard's application.yml.
        Path keystore = DATA.resolve("keystore.p12");
        keytool(keystore);
        relaunched = new SpringApplicationBuilder(RunwayApplication.class).run("--server.port=0",
                "--runway.storage.external=" + EXT, "--runway.storage.backups=" + DATA.resolve("backups"),
                "--server.ssl.key-store=" + keystore, "--server.ssl.key-store-password=changeit",
                "--server.ssl.key-store-type=PKCS12", "--runway.tls.enabled=true",
                "--runway.tls.redirect-http.enabled=true", "--runway.tls.redirect-http.port=0",
                "--runway.tls.redirect-http.acme-challenges-dir=" + DATA.resolve("acme"),
                "--runway.demo.first-run.id=bakery", "--runway.demo.first-run.master-password=Demo-pass-1234");
        assertThat(relaunched.getEnvironment().getProperty("runway.security.app-master-id")).isEqualTo("app-master");

        // Sign-in over HTTPS carries the first Set-Cookie's name=value and the form's CSRF token;
        // success redirects to /__app.
        HttpClient client = tls(keystore);
        HttpResponse<String> form = send(client, https() + "/app/login", null);
        java.util.regex.Matcher csrf = java.util.regex.Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"")
                .matcher(form.body());
        assertThat(csrf.find()).isTrue();
        HttpResponse<String> signedIn = send(client, https() + "/app/login",
                "username=op&password=Operator-pass-123&_csrf=" + csrf.group(1),
                "Cookie", form.headers().firstValue("Set-Cookie").orElseThrow().split(";", 2)[0]);
        assertThat(signedIn.headers().firstValue("Location")).hasValueSatisfying(
                location -> assertThat(location).endsWith("/__app"));
        // The first-run demo waits for the wizard, then comes with the relaunch.
        assertThat(send(client, https() + "/", null, "Host", "bakery.localhost").body())
                .contains("Fresh bread every morning");
    }

    @Test
    void a8_redirectToHttpsAcmeChallengesAndKeystoreHotReload() throws Exception {
        // The redirect connector was opened on port 0, so its real port is found by name among
        // Jetty's connectors; it stays 0 if none matches.
        int redirectPort = 0;
        for (Connector connector : ((JettyWebServer) ((WebServerApplicationContext) relaunched).getWebServer())
                .getServer().getConnectors()) {
            if ("runway-http-redirect".equals(connector.getName())) {
                redirectPort = ((ServerConnector) connector).getLocalPort();
            }
        }
        String plain = "http://localhost:" + redirectPort;
        HttpClient http = HttpClient.newHttpClient();
        // The 301 keeps path and query and points at the HTTPS port.
        HttpResponse<String> moved = send(http, plain + "/about?x=1", null);
        assertThat(moved.statusCode()).isEqualTo(301);
        assertThat(moved.headers().firstValue("Location")).hasValue(https() + "/about?x=1");
        // A file dropped into the ACME directory is served unchanged under
        // /.well-known/acme-challenge/.
        Files.writeString(Files.createDirectories(DATA.resolve("acme")).resolve("token-1"), "token-1.key");
        assertThat(send(http, plain + "/.well-known/acme-challenge/token-1", null).body()).isEqualTo("token-1.key");

        Path keystore = DATA.resolve("keystore.p12");
        // Copy of the current keystore, kept so its certificate can still be trusted and compared
        // after the live file changes.
        Path first = Files.copy(keystore, DATA.resolve("first.p12"));
        Path renewed = DATA.resolve("renewed.p12");
        keytool(renewed);
        // A file that cannot be loaded leaves the current certificate served.
        byte[] good = Files.readAllBytes(renewed);
        // Half of the renewed file (say 500 of 1,000 bytes) is written to a temp file and moved in
        // atomically, so the watcher only ever sees a whole replacement.
        Files.write(DATA.resolve("keystore.tmp"), java.util.Arrays.copyOf(good, good.length / 2));
        Files.move(DATA.resolve("keystore.tmp"), keystore, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        // during(2s) requires the first certificate to be served for the whole two seconds, not
        // just once.
        await().during(Duration.ofSeconds(2)).atMost(Duration.ofSeconds(5)).until(() -> served(first, renewed)
                .equals(certificate(first).getSerialNumber()));
        // The complete file replaces it the same way; within 15 s the renewed serial must be
        // served, ignoring handshakes that fail while it swaps.
        Files.write(DATA.resolve("keystore.tmp"), good);
        Files.move(DATA.resolve("keystore.tmp"), keystore, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        BigInteger serial = certificate(renewed).getSerialNumber();
        await().atMost(Duration.ofSeconds(15)).ignoreExceptions().until(() -> served(first, renewed).equals(serial));
    }

    /**
     * Trusts both certificates so the handshake succeeds with either, builds a fresh client
     * through tls each call, and answers the serial of the leaf certificate the server presented.
     */
    static BigInteger served(Path... trusted) throws Exception {
        return ((X509Certificate) send(tls(trusted), https() + "/", null).sslSession().orElseThrow()
                .getPeerCertificates()[0]).getSerialNumber();
    }
}
