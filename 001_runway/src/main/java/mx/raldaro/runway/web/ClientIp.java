package mx.raldaro.runway.web;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Resolves the <em>client's</em> IP.
 *
 * <p>Reads {@code HttpServletRequest.getRemoteAddr()} directly, and never {@code
 * X-Forwarded-For} or {@code X-Real-IP}: those headers come from the request itself and can be
 * forged by the client.
 */
public final class ClientIp {

  private ClientIp() {}

  /** The client's IP as the container recorded it on the connection. */
  public static String of(HttpServletRequest request) {
    // This is the connection peer as the container reports it. Behind a proxy, that is the proxy
    // unless the container rewrites it.
    return request.getRemoteAddr();
  }
}
