/*
 * Answers every request arriving on one named Jetty connector itself. It either serves an ACME
 * HTTP-01 challenge file or redirects to the same host and path on HTTPS, and it never passes such
 * a request on. Requests from any other connector go to the wrapped handler unchanged. The HTTPS
 * port is read from a supplier on each redirect rather than fixed at construction.
 */
package mx.raldaro.runway.web;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.IntSupplier;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles every request on the plain-HTTP connector: ACME HTTP-01 challenge files are served from the challenge
 * directory, everything else is redirected to HTTPS. Requests on other connectors pass to the wrapped handler.
 */
public class HttpToHttpsRedirectHandler extends Handler.Wrapper {

    private static final Logger log = LoggerFactory.getLogger(HttpToHttpsRedirectHandler.class);

    private static final String ACME_PREFIX = "/.well-known/acme-challenge/";

    /** The only accepted shape of a challenge token. */
    private static final Pattern ACME_TOKEN = Pattern.compile("[A-Za-z0-9_-]{1,128}");

    /**
     * Name of the plain-HTTP connector. Only requests arriving on it are handled here.
     */
    private final String connectorName;

    /**
     * Asked on every redirect. A value of 443 is left out of the Location.
     */
    private final IntSupplier httpsPort;

    /**
     * Status sent with each redirect, used as given with no range check.
     */
    private final int redirectStatus;

    /** The directory challenge files are served from. */
    private final Path acmeDir;

    /** Larger challenge files are refused. */
    private static final long MAX_CHALLENGE_BYTES = 65536L;

    public HttpToHttpsRedirectHandler(Handler handler, String connectorName,
                                      IntSupplier httpsPort, int redirectStatus, Path acmeDir) {
        super(handler);
        this.connectorName = Objects.requireNonNull(connectorName, "connectorName");
        this.httpsPort = Objects.requireNonNull(httpsPort, "httpsPort");
        this.redirectStatus = redirectStatus;
        // Kept absolute and normalized, so the containment test in serveAcmeChallenge compares
        // paths of the same form.
        this.acmeDir = acmeDir.toAbsolutePath().normalize();
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // Connector names must match exactly. On a mismatch the wrapped handler's own result is
        // returned.
        if (!connectorName.equals(request.getConnectionMetaData().getConnector().getName())) {
            return super.handle(request, response, callback);
        }

        HttpURI uri = request.getHttpURI();
        // The canonical path is the decoded, normalized path, so the prefix test sees dot segments
        // already resolved.
        String path = uri.getCanonicalPath();
        if (path != null && path.startsWith(ACME_PREFIX)) {
            serveAcmeChallenge(path.substring(ACME_PREFIX.length()), response, callback);
        } else {
            redirect(request, uri, response, callback);
        }
        // Returning true tells Jetty the request was taken, whichever branch answered it.
        return true;
    }

    private void serveAcmeChallenge(String token, Response response, Callback callback) {
        // The pattern admits no slash or dot, so a matching token is a single plain file name.
        // Anything else gets 404.
        if (!ACME_TOKEN.matcher(token).matches()) {
            finish(response, callback, 404);
            return;
        }
        // Normalizing and then testing startsWith keeps the file inside acmeDir, a second check
        // behind the token pattern.
        Path file = acmeDir.resolve(token).normalize();
        if (!file.startsWith(acmeDir) || Files.isSymbolicLink(file) || !Files.isRegularFile(file)) {
            // No listing, no symlink-following out of the challenge directory.
            finish(response, callback, 404);
            return;
        }
        try {
            // The limit is 64 KiB (65536 bytes). The size is read again only for the log line.
            if (Files.size(file) > MAX_CHALLENGE_BYTES) {
                log.warn("refusing over-sized ACME challenge file '{}' ({} bytes)", token, Files.size(file));
                finish(response, callback, 404);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            response.setStatus(200);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/plain;charset=UTF-8");
            response.getHeaders().put(HttpHeader.CACHE_CONTROL, "no-store");
            // The write completes the callback, so no succeeded() call follows in this branch.
            response.write(true, ByteBuffer.wrap(body), callback);
        } catch (Exception fault) {
            log.warn("failed to serve ACME challenge '{}'", token, fault);
            finish(response, callback, 500);
        }
    }

    private void redirect(Request request, HttpURI uri, Response response, Callback callback) {
        // The redirect keeps the Host header's host, drops its port and uses the HTTPS port instead.
        String hostHeader = request.getHeaders().get(HttpHeader.HOST);
        // Without a Host no Location can be built, so the request ends with 400 and no body.
        if (hostHeader == null || hostHeader.isBlank()) {
            finish(response, callback, 400);
            return;
        }
        // Example: "host.test:8080" gives "host.test", and "[::1]:80" gives "[::1]".
        String host = stripPort(hostHeader);

        String pathQuery = uri.getPathQuery();
        // An empty path becomes "/", so the Location always carries a path.
        if (pathQuery == null || pathQuery.isEmpty()) {
            pathQuery = "/";
        }

        // Control characters must not reach the Location header.
        if (host.isBlank() || hasControlChars(host) || hasControlChars(pathQuery)) {
            finish(response, callback, 400);
            return;
        }

        int port = httpsPort.getAsInt();
        String location = "https://" + host + (port == 443 ? "" : ":" + port) + pathQuery;

        response.setStatus(redirectStatus);
        response.getHeaders().put(HttpHeader.LOCATION, location);
        response.getHeaders().put(HttpHeader.CACHE_CONTROL, "public, max-age=3600");
        // The redirect has no body: Content-Length is 0 and the connection is closed afterwards.
        response.getHeaders().put(HttpHeader.CONNECTION, "close");
        response.getHeaders().put(HttpHeader.CONTENT_LENGTH, "0");
        callback.succeeded();
    }

    /**
     * Ends the exchange with a status and an empty body. Every refusal and failure above uses it.
     */
    private static void finish(Response response, Callback callback, int status) {
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_LENGTH, "0");
        callback.succeeded();
    }

    /**
     * The host part of a Host header; a bracketed IPv6 literal keeps its brackets.
     */
    private static String stripPort(String hostHeader) {
        String host = hostHeader.trim();
        // Brackets keep an IPv6 literal's own colons from being read as a port separator. An
        // unclosed bracket returns the trimmed header whole.
        if (host.startsWith("[")) {
            int bracket = host.indexOf(']');
            return bracket >= 0 ? host.substring(0, bracket + 1) : host;
        }
        // For a name or IPv4 host, everything from the first colon on is the port and is dropped.
        int colon = host.indexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    /** Whether {@code value} contains a control character (such as {@code \r\n}). */
    private static boolean hasControlChars(String value) {
        for (int i = 0; i < value.length(); i++) {
            // Covers the range below 0x20, which includes CR and LF, and DEL (0x7f).
            if (value.charAt(i) < 0x20 || value.charAt(i) == 0x7f) {
                return true;
            }
        }
        return false;
    }
}
