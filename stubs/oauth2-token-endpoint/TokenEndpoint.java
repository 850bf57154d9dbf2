/*
 * Stand-in for an OAuth2 token endpoint (a sign-in service such as Microsoft Entra), for trying
 * the platform mail's OAuth2 sign-in by hand. It answers a client-credentials POST with a freshly
 * generated bearer token and refuses anything else.
 *
 * Run (single-file):   java TokenEndpoint.java [port]      (default port 8089)
 * Listens on the loopback interface only: POST http://localhost:<port>/token
 *   form: grant_type=client_credentials&client_id=..&client_secret=..[&scope=..]
 *   200 {"access_token":"<random>","token_type":"Bearer","expires_in":3600}, else 400 {"error":"invalid_request"}
 *
 * In the console (/__app/settings) choose OAuth2 sign-in with token URL http://localhost:8089/token.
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
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", TokenEndpoint::handle);
        server.start();
        System.out.println("token endpoint: POST http://localhost:" + port + "/token");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Any client_id and client_secret in the form pass unchecked, and an HTTP Basic
        // Authorization header is never read, so a request that sends its credentials there gets
        // 400. An OAuth2 token endpoint authenticates the client and must accept Basic
        // credentials. The scope field is ignored.
        if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
                || form.get("client_id") == null || form.get("client_secret") == null) {
            answer(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        System.out.println("issued token " + token + " to " + form.get("client_id"));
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
