/*
 * Stand-in for an OAuth2 token endpoint (a sign-in service such as Microsoft Entra), for trying
 * the platform mail's OAuth2 sign-in by hand. It is not a sign-in service: it answers a
 * client-credentials POST with a freshly generated bearer token and refuses anything else.
 *
 * Run (Java 11+, single-file):   java TokenEndpoint.java [port] [clientId] [clientSecret]
 *   defaults: port 8089, any client id and secret accepted.
 * Listens on the loopback interface only: POST http://localhost:<port>/token
 *   form: grant_type=client_credentials&client_id=..&client_secret=..[&scope=..]
 *   200 {"access_token":"<random>","token_type":"Bearer","expires_in":3600}
 *   400 {"error":"unsupported_grant_type"} / 401 {"error":"invalid_client"} otherwise.
 *
 * In the console (/__app/settings) choose OAuth2 sign-in with token URL http://localhost:8089/token.
 * For the SMTP side use GreenMail's standalone jar (com.icegreen:greenmail-standalone), e.g.
 *   java -Dgreenmail.setup.test.smtp -Dgreenmail.auth.disabled -jar greenmail-standalone-2.1.x.jar
 * Every token is printed, so it can be matched with what the mail server receives.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class TokenEndpoint {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String clientId = args.length > 1 ? args[1] : null;
        String clientSecret = args.length > 2 ? args[2] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", exchange -> handle(exchange, clientId, clientSecret));
        server.start();
        System.out.println("token endpoint: POST http://localhost:" + port + "/token");
    }

    private static void handle(HttpExchange exchange, String clientId, String clientSecret) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"invalid_request\"}");
            return;
        }
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(form.get("grant_type"))) {
            answer(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        if (form.get("client_id") == null || form.get("client_secret") == null
                || clientId != null && !clientId.equals(form.get("client_id"))
                || clientSecret != null && !clientSecret.equals(form.get("client_secret"))) {
            answer(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"unknown client or wrong secret\"}");
            return;
        }
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        System.out.println("issued token " + token + " to " + form.get("client_id") + " scope=" + form.get("scope"));
        answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
