/*
 * Obtains an OAuth2 access token by posting a client-credentials form to a configured token
 * endpoint and returning the access_token field of its JSON answer. The static endpoint method
 * checks the settings and yields the URI. fetch calls it first, so unusable settings fail before
 * any network traffic. It then builds the form, sends it through one shared HttpClient, and reads
 * the body with parse and text. Failures of validation, transport, a non-2xx status or a missing
 * token all reach the caller as TokenException.
 */
package mx.raldaro.runway.mail;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Fetches an OAuth2 access token with the client-credentials grant, the password SMTP's XOAUTH2
 * sign-in uses. The client authenticates with {@code client_id} and {@code client_secret} in the
 * form body; the token endpoint must be https (plain http only on the loopback host).
 */
@Component
public class OAuth2TokenClient {

    /**
     * The connect timeout is fixed on the shared client when it is built. REQUEST_TIMEOUT is set
     * on each request and bounds the wait for the response. A timeout surfaces as an IOException,
     * which fetch turns into a TokenException.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Shared by every instance; readTree is the only call made on it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** One token request's settings; {@code scope} is optional. */
    public record Request(String tokenUrl, String clientId, String clientSecret, String scope) {
    }

    /** No token could be had: bad settings, an unreachable endpoint, or a refusal. */
    public static class TokenException extends MessagingException {

        public TokenException(String message) {
            super(message);
        }

        public TokenException(String message, Exception cause) {
            super(message, cause);
        }
    }

    /**
     * One client per component, reused for every fetch; it carries only the connect timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();

    /**
     * Checks a request's settings without contacting the endpoint, and returns the endpoint. The
     * secret is only checked for presence, so the stored, encrypted form may be passed.
     *
     * @throws MessagingException naming the first setting that is missing or unusable
     */
    public static URI endpoint(Request request) throws MessagingException {
        String url = request.tokenUrl() == null ? "" : request.tokenUrl().strip();
        if (url.isEmpty()) {
            throw new MessagingException("the OAuth2 token endpoint URL is missing");
        }
        URI uri;
        try {
            // new URI also accepts relative references, so a successful parse does not prove the
            // URL is absolute; the host and scheme checks below do that.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new MessagingException("the OAuth2 token endpoint is not a valid URL");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        if (host == null || host.isBlank() || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                || !(scheme.equals("https") || scheme.equals("http"))) {
            throw new MessagingException("the OAuth2 token endpoint must be an absolute https URL");
        }
        if (scheme.equals("http") && !isLoopback(host)) {
            throw new MessagingException("the OAuth2 token endpoint must use https");
        }
        // Client checks run after the URL checks, so a request missing both the URL and the ID
        // reports only the URL. The ID is stripped later in fetch, but the secret never is: a
        // whitespace-only secret is refused, and a secret with inner or edge spaces is sent as
        // given.
        if (request.clientId() == null || request.clientId().isBlank()) {
            throw new MessagingException("the OAuth2 client ID is missing");
        }
        if (request.clientSecret() == null || request.clientSecret().isBlank()) {
            throw new MessagingException("the OAuth2 client secret is missing");
        }
        return uri;
    }

    private static boolean isLoopback(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        // Matches by text only, without resolving the name: 'localhost', the bracketed IPv6 form
        // that URI.getHost returns, or any host starting with '127.'.
        return h.equals("localhost") || h.equals("[::1]") || h.startsWith("127.");
    }

    /**
     * Requests an access token. {@code request.clientSecret()} must be the plain secret.
     *
     * @throws TokenException when the settings are unusable, the endpoint cannot be reached, or it
     *                        answers without a token
     */
    public String fetch(Request request) throws TokenException {
        URI uri;
        try {
            // Validating again here means callers need not call endpoint first. Its plain
            // MessagingException is rewrapped so that fetch only ever throws TokenException.
            uri = endpoint(request);
        } catch (MessagingException invalid) {
            throw new TokenException("Unusable token endpoint settings: " + invalid.getMessage() + ".");
        }
        // Each value is form-encoded as UTF-8, so a secret like 'a&b=c' is sent as 'a%26b%3Dc' and
        // cannot split the form. The scope parameter is left out entirely when blank.
        String form = "grant_type=client_credentials"
                + "&client_id=" + encode(request.clientId().strip())
                + "&client_secret=" + encode(request.clientSecret())
                + (request.scope() == null || request.scope().isBlank() ? "" : "&scope=" + encode(request.scope().strip()));
        HttpRequest post = HttpRequest.newBuilder(uri)
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        HttpResponse<String> response;
        try {
            // Blocks the calling thread until the whole body is read or a timeout expires.
            response = http.send(post, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new TokenException("The token endpoint could not be reached: " + e + ".", e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new TokenException("Interrupted while waiting for the token endpoint.", e);
        }
        // The body is parsed before the status check so that an error answer can supply error and
        // error_description. For example, a 400 with {"error":"invalid_client"} yields 'The token
        // endpoint answered HTTP 400 (invalid_client).', while a non-JSON body leaves only the
        // status.
        JsonNode body = parse(response.body());
        // Integer division groups statuses by class: 200 through 299 all give 2, so any 2xx counts
        // as success.
        if (response.statusCode() / 100 != 2) {
            String error = text(body, "error");
            String description = text(body, "error_description");
            throw new TokenException("The token endpoint answered HTTP " + response.statusCode()
                    + (error.isEmpty() ? "" : " (" + error + (description.isEmpty() ? "" : ": " + description) + ")")
                    + ".");
        }
        String token = text(body, "access_token");
        if (token.isEmpty()) {
            throw new TokenException("The token endpoint's answer has no access_token.");
        }
        return token;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The JSON body, or null when it is not JSON. */
    private static JsonNode parse(String body) {
        try {
            // Returns null for a null, blank or malformed body. readTree declares no checked
            // exception here, so catching RuntimeException covers its parse failures.
            return body == null || body.isBlank() ? null : MAPPER.readTree(body);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonNode body, String field) {
        JsonNode node = body == null ? null : body.get(field);
        // A missing field, a JSON null and a null body all read as an empty string. Other values
        // go through asString and strip, so callers only need to test isEmpty.
        return node == null || node.isNull() ? "" : node.asString().strip();
    }
}
